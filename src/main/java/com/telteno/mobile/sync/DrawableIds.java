/*
 * Fixed integer ids for drawable resources, one public constant per name. The names run in
 * character-code order, and the values rise by one down the list from 0x7f020000 to 0x7f0200fc.
 * Because the values follow the name order, related names with numeric or shared suffixes do not
 * always sit at fixed distances from each other. The groups below show where such distances hold
 * and where they break.
 */
package com.telteno.mobile.sync;

public final class DrawableIds {
  public static final int action_item_background_selector = 0x7f020000;
  /**
   * The five action menu selectors use the same five suffixes, in the same order, as the icon
   * pairs further down (download, favorite, more, offline, share).
   */
  public static final int actionmenu_download_selector = 0x7f020001;
  public static final int actionmenu_favorite_selector = 0x7f020002;
  public static final int actionmenu_more_selector = 0x7f020003;
  public static final int actionmenu_offline_selector = 0x7f020004;
  public static final int actionmenu_share_selector = 0x7f020005;
  public static final int backup = 0x7f020006;
  public static final int backup_device_phone = 0x7f020007;
  public static final int backup_device_tablet = 0x7f020008;
  public static final int button_background_selector = 0x7f020009;
  /**
   * The plain, checked and selector checkbox ids are consecutive (0x7f02000a to 0x7f02000c)
   * because the shorter name sorts first.
   */
  public static final int checkbox = 0x7f02000a;
  public static final int checkbox_checked = 0x7f02000b;
  public static final int checkbox_selector = 0x7f02000c;
  public static final int connection_lost = 0x7f02000d;
  public static final int contacts = 0x7f02000e;
  public static final int editfield_background_selector = 0x7f02000f;
  public static final int edittext_style = 0x7f020010;
  /**
   * The nine fullscreen file status ids span 0x7f020011 to 0x7f020019, and each "_working" variant
   * sits one above its base state.
   */
  public static final int filestatus_fullscreen_cloud = 0x7f020011;
  public static final int filestatus_fullscreen_dropbox = 0x7f020012;
  public static final int filestatus_fullscreen_facebook = 0x7f020013;
  public static final int filestatus_fullscreen_favorite = 0x7f020014;
  public static final int filestatus_fullscreen_favorite_working = 0x7f020015;
  public static final int filestatus_fullscreen_offline = 0x7f020016;
  public static final int filestatus_fullscreen_offline_working = 0x7f020017;
  public static final int filestatus_fullscreen_picasa = 0x7f020018;
  public static final int filestatus_fullscreen_shared = 0x7f020019;
  /**
   * The grid set repeats the fullscreen suffixes in the same order, so each grid id is exactly
   * nine above its fullscreen partner; for example, filestatus_fullscreen_cloud 0x7f020011 plus 9
   * gives filestatus_grid_cloud 0x7f02001a.
   */
  public static final int filestatus_grid_cloud = 0x7f02001a;
  public static final int filestatus_grid_dropbox = 0x7f02001b;
  public static final int filestatus_grid_facebook = 0x7f02001c;
  public static final int filestatus_grid_favorite = 0x7f02001d;
  public static final int filestatus_grid_favorite_working = 0x7f02001e;
  public static final int filestatus_grid_offline = 0x7f02001f;
  public static final int filestatus_grid_offline_working = 0x7f020020;
  public static final int filestatus_grid_picasa = 0x7f020021;
  public static final int filestatus_grid_shared = 0x7f020022;
  public static final int footer_branding = 0x7f020023;
  public static final int fullscreen_progress = 0x7f020024;
  public static final int grid_checkbox_selector = 0x7f020025;
  public static final int header_sidebar = 0x7f020026;
  /**
   * After close, each action menu icon is followed by its "_disabled" variant, so a disabled id is
   * one above its enabled id; for example, download 0x7f020028 and download_disabled 0x7f020029.
   */
  public static final int ic_actionmenu_close = 0x7f020027;
  public static final int ic_actionmenu_download = 0x7f020028;
  public static final int ic_actionmenu_download_disabled = 0x7f020029;
  public static final int ic_actionmenu_favorite = 0x7f02002a;
  public static final int ic_actionmenu_favorite_disabled = 0x7f02002b;
  public static final int ic_actionmenu_more = 0x7f02002c;
  public static final int ic_actionmenu_more_disabled = 0x7f02002d;
  public static final int ic_actionmenu_offline = 0x7f02002e;
  public static final int ic_actionmenu_offline_disabled = 0x7f02002f;
  public static final int ic_actionmenu_share = 0x7f020030;
  public static final int ic_actionmenu_share_disabled = 0x7f020031;
  /**
   * The backup category suffixes differ from the icon_ and sidebar_ sets: ic_backup_document is
   * singular while icon_documents and sidebar_documents are plural, so these ids cannot be found
   * by swapping only the prefix.
   */
  public static final int ic_backup_audio = 0x7f020032;
  public static final int ic_backup_contacts = 0x7f020033;
  public static final int ic_backup_document = 0x7f020034;
  public static final int ic_backup_image = 0x7f020035;
  public static final int ic_backup_messages = 0x7f020036;
  public static final int ic_backup_other = 0x7f020037;
  public static final int ic_backup_video = 0x7f020038;
  public static final int ic_bigicons = 0x7f020039;
  public static final int ic_error = 0x7f02003a;
  public static final int ic_filter_popup = 0x7f02003b;
  public static final int ic_filter_status_favorite = 0x7f02003c;
  public static final int ic_filter_status_offline = 0x7f02003d;
  public static final int ic_filter_status_shared = 0x7f02003e;
  public static final int ic_filter_status_trashed = 0x7f02003f;
  public static final int ic_filterbar_close = 0x7f020040;
  public static final int ic_filterbar_close_invert = 0x7f020041;
  public static final int ic_filterbar_magnifier = 0x7f020042;
  public static final int ic_footer_diagnostics = 0x7f020043;
  public static final int ic_footer_recording = 0x7f020044;
  public static final int ic_fullscreen_action_pause = 0x7f020045;
  public static final int ic_fullscreen_action_play = 0x7f020046;
  public static final int ic_fullscreen_bigplay = 0x7f020047;
  /**
   * The fullscreen and grid file type sets have no fixed offset, because the grid set adds entries
   * such as collection, favorite, the folder variants and the overlays. Compressed differs by 0x14
   * (0x7f020048 to 0x7f02005c), but word differs by 0x2e (0x7f020058 to 0x7f020086).
   */
  public static final int ic_fullscreen_filetype_compressed = 0x7f020048;
  public static final int ic_fullscreen_filetype_documents = 0x7f020049;
  public static final int ic_fullscreen_filetype_email = 0x7f02004a;
  public static final int ic_fullscreen_filetype_error = 0x7f02004b;
  public static final int ic_fullscreen_filetype_excel = 0x7f02004c;
  public static final int ic_fullscreen_filetype_images = 0x7f02004d;
  public static final int ic_fullscreen_filetype_music = 0x7f02004e;
  public static final int ic_fullscreen_filetype_other = 0x7f02004f;
  public static final int ic_fullscreen_filetype_pdf = 0x7f020050;
  public static final int ic_fullscreen_filetype_playlist = 0x7f020051;
  public static final int ic_fullscreen_filetype_powerpoint = 0x7f020052;
  public static final int ic_fullscreen_filetype_presentation = 0x7f020053;
  public static final int ic_fullscreen_filetype_spreadsheet = 0x7f020054;
  public static final int ic_fullscreen_filetype_system = 0x7f020055;
  public static final int ic_fullscreen_filetype_videos = 0x7f020056;
  public static final int ic_fullscreen_filetype_web = 0x7f020057;
  public static final int ic_fullscreen_filetype_word = 0x7f020058;
  public static final int ic_fullscreen_status_shared = 0x7f020059;
  public static final int ic_fullscreen_status_trashed = 0x7f02005a;
  public static final int ic_grid_filetype_collection = 0x7f02005b;
  public static final int ic_grid_filetype_compressed = 0x7f02005c;
  public static final int ic_grid_filetype_documents = 0x7f02005d;
  public static final int ic_grid_filetype_email = 0x7f02005e;
  public static final int ic_grid_filetype_error = 0x7f02005f;
  public static final int ic_grid_filetype_excel = 0x7f020060;
  public static final int ic_grid_filetype_favorite = 0x7f020061;
  public static final int ic_grid_filetype_folder = 0x7f020062;
  /**
   * The trailing underscores are part of the names as declared, and they affect sort order. For
   * example, windows__ (0x7f020073) comes before windows_computer_ (0x7f020074) because '_' sorts
   * before 'c'.
   */
  public static final int ic_grid_filetype_folder_android_mobile_ = 0x7f020063;
  public static final int ic_grid_filetype_folder_android_tablet_ = 0x7f020064;
  public static final int ic_grid_filetype_folder_any_device = 0x7f020065;
  public static final int ic_grid_filetype_folder_blackberry_mobile_ = 0x7f020066;
  public static final int ic_grid_filetype_folder_cloud__ = 0x7f020067;
  public static final int ic_grid_filetype_folder_dropbox__ = 0x7f020068;
  public static final int ic_grid_filetype_folder_facebook__ = 0x7f020069;
  public static final int ic_grid_filetype_folder_google_picasa__ = 0x7f02006a;
  public static final int ic_grid_filetype_folder_ios_mobile_ = 0x7f02006b;
  public static final int ic_grid_filetype_folder_ios_tablet_ = 0x7f02006c;
  public static final int ic_grid_filetype_folder_mac__ = 0x7f02006d;
  public static final int ic_grid_filetype_folder_mac_computer_ = 0x7f02006e;
  public static final int ic_grid_filetype_folder_mac_laptop_ = 0x7f02006f;
  public static final int ic_grid_filetype_folder_tv_ = 0x7f020070;
  public static final int ic_grid_filetype_folder_uploads = 0x7f020071;
  public static final int ic_grid_filetype_folder_web__ = 0x7f020072;
  public static final int ic_grid_filetype_folder_windows__ = 0x7f020073;
  public static final int ic_grid_filetype_folder_windows_computer_ = 0x7f020074;
  public static final int ic_grid_filetype_folder_windows_laptop_ = 0x7f020075;
  public static final int ic_grid_filetype_folder_windows_mobile_ = 0x7f020076;
  public static final int ic_grid_filetype_images = 0x7f020077;
  public static final int ic_grid_filetype_music = 0x7f020078;
  public static final int ic_grid_filetype_music_overlay = 0x7f020079;
  public static final int ic_grid_filetype_offline = 0x7f02007a;
  public static final int ic_grid_filetype_other = 0x7f02007b;
  public static final int ic_grid_filetype_pdf = 0x7f02007c;
  public static final int ic_grid_filetype_playlist = 0x7f02007d;
  public static final int ic_grid_filetype_powerpoint = 0x7f02007e;
  public static final int ic_grid_filetype_presentation = 0x7f02007f;
  public static final int ic_grid_filetype_shared = 0x7f020080;
  public static final int ic_grid_filetype_spreadsheet = 0x7f020081;
  public static final int ic_grid_filetype_system = 0x7f020082;
  public static final int ic_grid_filetype_videos = 0x7f020083;
  public static final int ic_grid_filetype_videos_overlay = 0x7f020084;
  public static final int ic_grid_filetype_web = 0x7f020085;
  public static final int ic_grid_filetype_word = 0x7f020086;
  public static final int ic_grid_home = 0x7f020087;
  public static final int ic_grid_overlay_media = 0x7f020088;
  public static final int ic_grid_path_separator = 0x7f020089;
  /**
   * Combined states such as favorite plus offline have ids of their own and are not formed by
   * mixing the single status ids that follow.
   */
  public static final int ic_grid_status_favorite_offline = 0x7f02008a;
  public static final int ic_grid_status_favorite_shared = 0x7f02008b;
  public static final int ic_grid_status_favorite_trashed = 0x7f02008c;
  public static final int ic_grid_status_offline = 0x7f02008d;
  public static final int ic_grid_status_shared = 0x7f02008e;
  public static final int ic_grid_status_trashed = 0x7f02008f;
  /**
   * The header actions icon also has a disabled variant one above it, followed by separate overlay
   * and selector ids.
   */
  public static final int ic_header_actions = 0x7f020090;
  public static final int ic_header_actions_disabled = 0x7f020091;
  public static final int ic_header_actions_overlay = 0x7f020092;
  public static final int ic_header_actions_selector = 0x7f020093;
  public static final int ic_header_add = 0x7f020094;
  public static final int ic_header_more = 0x7f020095;
  public static final int ic_help_actions = 0x7f020096;
  public static final int ic_help_add = 0x7f020097;
  public static final int ic_help_sidebar = 0x7f020098;
  public static final int ic_menu_about = 0x7f020099;
  public static final int ic_menu_account = 0x7f02009a;
  public static final int ic_menu_download = 0x7f02009b;
  public static final int ic_menu_flat = 0x7f02009c;
  public static final int ic_menu_folders = 0x7f02009d;
  public static final int ic_menu_help = 0x7f02009e;
  public static final int ic_menu_refresh = 0x7f02009f;
  public static final int ic_menu_settings = 0x7f0200a0;
  public static final int ic_menu_upload = 0x7f0200a1;
  public static final int ic_navigation_next = 0x7f0200a2;
  public static final int ic_navigation_up = 0x7f0200a3;
  public static final int ic_notification = 0x7f0200a4;
  public static final int ic_sidebar_favorite = 0x7f0200a5;
  public static final int ic_sidebar_filetype_collection = 0x7f0200a6;
  /**
   * The sidebar folder set lacks the uploads entry that the grid folder set has, so the offset
   * between matching names changes partway. Android_mobile_ is 0x44 apart (0x7f020063 to
   * 0x7f0200a7) up to tv_, but web__ is only 0x43 apart (0x7f020072 to 0x7f0200b5).
   */
  public static final int ic_sidebar_filetype_folder_android_mobile_ = 0x7f0200a7;
  public static final int ic_sidebar_filetype_folder_android_tablet_ = 0x7f0200a8;
  public static final int ic_sidebar_filetype_folder_any_device = 0x7f0200a9;
  public static final int ic_sidebar_filetype_folder_blackberry_mobile_ = 0x7f0200aa;
  public static final int ic_sidebar_filetype_folder_cloud__ = 0x7f0200ab;
  public static final int ic_sidebar_filetype_folder_dropbox__ = 0x7f0200ac;
  public static final int ic_sidebar_filetype_folder_facebook__ = 0x7f0200ad;
  public static final int ic_sidebar_filetype_folder_google_picasa__ = 0x7f0200ae;
  public static final int ic_sidebar_filetype_folder_ios_mobile_ = 0x7f0200af;
  public static final int ic_sidebar_filetype_folder_ios_tablet_ = 0x7f0200b0;
  public static final int ic_sidebar_filetype_folder_mac__ = 0x7f0200b1;
  public static final int ic_sidebar_filetype_folder_mac_computer_ = 0x7f0200b2;
  public static final int ic_sidebar_filetype_folder_mac_laptop_ = 0x7f0200b3;
  public static final int ic_sidebar_filetype_folder_tv_ = 0x7f0200b4;
  public static final int ic_sidebar_filetype_folder_web__ = 0x7f0200b5;
  public static final int ic_sidebar_filetype_folder_windows__ = 0x7f0200b6;
  public static final int ic_sidebar_filetype_folder_windows_computer_ = 0x7f0200b7;
  public static final int ic_sidebar_filetype_folder_windows_laptop_ = 0x7f0200b8;
  public static final int ic_sidebar_filetype_folder_windows_mobile_ = 0x7f0200b9;
  public static final int ic_sidebar_offline = 0x7f0200ba;
  public static final int ic_sidebar_share = 0x7f0200bb;
  public static final int ic_smallicons = 0x7f0200bc;
  public static final int ic_status_dialog_triangle = 0x7f0200bd;
  public static final int ic_warning = 0x7f0200be;
  public static final int icon = 0x7f0200bf;
  /**
   * The icon_ names start with "ico" and so sort after every "ic_" name, because '_' sorts before
   * 'o'; this places them after ic_warning.
   */
  public static final int icon_android = 0x7f0200c0;
  public static final int icon_contacts = 0x7f0200c1;
  public static final int icon_documents = 0x7f0200c2;
  public static final int icon_iphone = 0x7f0200c3;
  public static final int icon_messages = 0x7f0200c4;
  public static final int icon_music = 0x7f0200c5;
  public static final int icon_other = 0x7f0200c6;
  public static final int icon_pictures = 0x7f0200c7;
  public static final int icon_video = 0x7f0200c8;
  public static final int log_button = 0x7f0200c9;
  public static final int messages = 0x7f0200ca;
  public static final int no_results = 0x7f0200cb;
  public static final int product_name = 0x7f0200cc;
  /**
   * The quota levels sort as text, so quota10 (0x7f0200ce) falls between quota1 (0x7f0200cd) and
   * quota2 (0x7f0200cf). An id for level n therefore cannot be computed from quota1 by adding n
   * minus 1, since quota1 plus one gives quota10.
   */
  public static final int quota1 = 0x7f0200cd;
  public static final int quota10 = 0x7f0200ce;
  public static final int quota2 = 0x7f0200cf;
  public static final int quota3 = 0x7f0200d0;
  public static final int quota4 = 0x7f0200d1;
  public static final int quota5 = 0x7f0200d2;
  public static final int quota6 = 0x7f0200d3;
  public static final int quota7 = 0x7f0200d4;
  public static final int quota8 = 0x7f0200d5;
  public static final int quota9 = 0x7f0200d6;
  /**
   * Each broken and offline quota id has a "_black" variant exactly one above it, and both pairs
   * come after quota9 because '9' sorts before '_'.
   */
  public static final int quota_broken = 0x7f0200d7;
  public static final int quota_broken_black = 0x7f0200d8;
  public static final int quota_offline = 0x7f0200d9;
  public static final int quota_offline_black = 0x7f0200da;
  public static final int search_bar_background_selector = 0x7f0200db;
  public static final int search_edit_field_background_selector = 0x7f0200dc;
  public static final int seekbar_background = 0x7f0200dd;
  public static final int seekbar_thumb_shape = 0x7f0200de;
  public static final int selected_item_frame = 0x7f0200df;
  /**
   * The sidebar ids mix category images with background selectors and layout pieces in one
   * alphabetical run, so their positions say nothing about how they are grouped.
   */
  public static final int sidebar_about = 0x7f0200e0;
  public static final int sidebar_allfiles = 0x7f0200e1;
  public static final int sidebar_background = 0x7f0200e2;
  public static final int sidebar_check = 0x7f0200e3;
  public static final int sidebar_collapse = 0x7f0200e4;
  public static final int sidebar_contacts = 0x7f0200e5;
  public static final int sidebar_devices = 0x7f0200e6;
  public static final int sidebar_documents = 0x7f0200e7;
  public static final int sidebar_expand = 0x7f0200e8;
  public static final int sidebar_ext = 0x7f0200e9;
  public static final int sidebar_help = 0x7f0200ea;
  public static final int sidebar_item_active_background_selector = 0x7f0200eb;
  public static final int sidebar_item_background_selector = 0x7f0200ec;
  public static final int sidebar_messages = 0x7f0200ed;
  public static final int sidebar_music = 0x7f0200ee;
  public static final int sidebar_other = 0x7f0200ef;
  public static final int sidebar_pictures = 0x7f0200f0;
  public static final int sidebar_product_name = 0x7f0200f1;
  public static final int sidebar_settings = 0x7f0200f2;
  public static final int sidebar_spacer = 0x7f0200f3;
  public static final int sidebar_sync = 0x7f0200f4;
  public static final int sidebar_user = 0x7f0200f5;
  public static final int sidebar_video = 0x7f0200f6;
  public static final int splash_bg = 0x7f0200f7;
  public static final int splash_bottom = 0x7f0200f8;
  public static final int splash_top = 0x7f0200f9;
  public static final int status_cloud_background_selector = 0x7f0200fa;
  public static final int toast_shape = 0x7f0200fb;
  public static final int up_background_selector = 0x7f0200fc;
}
