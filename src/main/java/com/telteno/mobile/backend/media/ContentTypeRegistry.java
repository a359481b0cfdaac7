/*
 * Resolves a ContentType from a MIME type, a file name or extension, a ContentType constant name,
 * or an object type of items and journal entries. At class load, the static block below turns the
 * two tables into three lookup maps and two ordered lists. After that, every method only reads
 * them or hands out copies. Unknown input yields null from fromMimeType, NONE from forName and
 * FILE_UNKNOWN from the other lookups.
 */
package com.telteno.mobile.backend.media;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Maps file extensions, MIME types and the services' object type names to {@link ContentType}s.
 */
public final class ContentTypeRegistry {
	/**
	 * Extension, MIME type and content type of each known kind of file.
	 */
	private static final Object[][] FILE_TYPES = {
		{ "jpg", "image/jpeg", ContentType.MEDIA_IMAGE },
		{ "jpeg", "image/jpeg", ContentType.MEDIA_IMAGE },
		{ "png", "image/png", ContentType.MEDIA_IMAGE },
		{ "gif", "image/gif", ContentType.MEDIA_IMAGE },
		{ "bmp", "image/bmp", ContentType.MEDIA_IMAGE },
		{ "webp", "image/webp", ContentType.MEDIA_IMAGE },
		{ "mp4", "video/mp4", ContentType.MEDIA_VIDEO },
		{ "m4v", "video/x-m4v", ContentType.MEDIA_VIDEO },
		{ "3gp", "video/3gpp", ContentType.MEDIA_VIDEO },
		{ "mov", "video/quicktime", ContentType.MEDIA_VIDEO },
		{ "avi", "video/x-msvideo", ContentType.MEDIA_VIDEO },
		{ "mkv", "video/x-matroska", ContentType.MEDIA_VIDEO },
		{ "webm", "video/webm", ContentType.MEDIA_VIDEO },
		{ "wmv", "video/x-ms-wmv", ContentType.MEDIA_VIDEO },
		{ "mp3", "audio/mpeg", ContentType.MEDIA_AUDIO },
		{ "m4a", "audio/mp4", ContentType.MEDIA_AUDIO },
		{ "aac", "audio/aac", ContentType.MEDIA_AUDIO },
		{ "ogg", "audio/ogg", ContentType.MEDIA_AUDIO },
		{ "wav", "audio/x-wav", ContentType.MEDIA_AUDIO },
		{ "flac", "audio/flac", ContentType.MEDIA_AUDIO },
		{ "amr", "audio/amr", ContentType.MEDIA_AUDIO },
		{ "wma", "audio/x-ms-wma", ContentType.MEDIA_AUDIO },
		{ "m3u", "audio/x-mpegurl", ContentType.MEDIA_PLAYLIST },
		{ "pls", "audio/x-scpls", ContentType.MEDIA_PLAYLIST },
		{ "xls", "application/vnd.ms-excel", ContentType.FILE_EXCEL },
		{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ContentType.FILE_EXCEL },
		{ "ods", "application/vnd.oasis.opendocument.spreadsheet", ContentType.FILE_SPREADSHEET },
		{ "csv", "text/csv", ContentType.FILE_SPREADSHEET },
		{ "ppt", "application/vnd.ms-powerpoint", ContentType.FILE_POWERPOINT },
		{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", ContentType.FILE_POWERPOINT },
		{ "odp", "application/vnd.oasis.opendocument.presentation", ContentType.FILE_PRESENTATION },
		{ "doc", "application/msword", ContentType.FILE_WORD },
		{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", ContentType.FILE_WORD },
		{ "odt", "application/vnd.oasis.opendocument.text", ContentType.FILE_DOCUMENT },
		{ "rtf", "application/rtf", ContentType.FILE_DOCUMENT },
		{ "txt", "text/plain", ContentType.FILE_DOCUMENT },
		{ "pdf", "application/pdf", ContentType.FILE_PDF },
		{ "html", "text/html", ContentType.FILE_WEB },
		{ "htm", "text/html", ContentType.FILE_WEB },
		{ "zip", "application/zip", ContentType.FILE_ARCHIVE },
		{ "rar", "application/x-rar-compressed", ContentType.FILE_ARCHIVE },
		{ "7z", "application/x-7z-compressed", ContentType.FILE_ARCHIVE },
		{ "gz", "application/gzip", ContentType.FILE_ARCHIVE },
		{ "tar", "application/x-tar", ContentType.FILE_ARCHIVE },
		{ "eml", "message/rfc822", ContentType.FILE_EMAIL },
		{ "apk", "application/vnd.android.package-archive", ContentType.FILE_SYSTEM },
	};

	/**
	 * Object types of items and journal entries that name no file kind.
	 */
	private static final Object[][] OBJECT_TYPES = {
		{ "image", ContentType.MEDIA_IMAGE },
		{ "video", ContentType.MEDIA_VIDEO },
		{ "audio", ContentType.MEDIA_AUDIO },
		{ "playlist", ContentType.MEDIA_PLAYLIST },
		{ "document", ContentType.FILE_DOCUMENT },
		{ "folder", ContentType.FOLDER },
		{ "device", ContentType.DEVICE },
		{ "list", ContentType.FSIO_LIST },
		{ "contact", ContentType.CONTACTS },
		{ "message.text", ContentType.SMS },
	};

	/**
	 * These raw maps go from extension, from lower-case MIME type and from object type to
	 * ContentType. The static block fills them, which works because FILE_TYPES and OBJECT_TYPES
	 * are declared above it and static initializers run in text order.
	 */
	private static final Map BY_EXTENSION = new HashMap();
	private static final Map BY_MIME_TYPE = new HashMap();
	private static final Map BY_OBJECT_TYPE = new HashMap();
	private static final List EXTENSIONS = new ArrayList();
	private static final List MIME_TYPES = new ArrayList();

	static {
		for (int i = 0; i < FILE_TYPES.length; i++) {
			// No extension appears twice in the table, so each row adds one map entry and one list
			// element.
			BY_EXTENSION.put(FILE_TYPES[i][0], FILE_TYPES[i][2]);
			EXTENSIONS.add(FILE_TYPES[i][0]);
			// For each MIME type the first row wins: "image/jpeg" from the jpg and jpeg rows, and
			// "text/html" from html and htm, each enter the map and MIME_TYPES once.
			if (!BY_MIME_TYPE.containsKey(FILE_TYPES[i][1])) {
				BY_MIME_TYPE.put(FILE_TYPES[i][1], FILE_TYPES[i][2]);
				MIME_TYPES.add(FILE_TYPES[i][1]);
			}
		}
		for (int i = 0; i < OBJECT_TYPES.length; i++) {
			BY_OBJECT_TYPE.put(OBJECT_TYPES[i][0], OBJECT_TYPES[i][1]);
		}
	}

	private ContentTypeRegistry() {
	}

	/**
	 * @return the type of a MIME type, or null when it is unknown
	 */
	public static ContentType fromMimeType(String mimeType) {
		// A null MIME type counts as unknown rather than as an error.
		if (mimeType == null) {
			return null;
		}
		// Keys are stored lower case, so "IMAGE/PNG" finds MEDIA_IMAGE.
		return (ContentType) BY_MIME_TYPE.get(mimeType.toLowerCase(Locale.US));
	}

	/**
	 * @return the type of an item's object type or a journal entry's type; FILE_UNKNOWN for any
	 *         other file
	 */
	public static ContentType fromObjectType(String objectType) {
		// Object types are matched exactly, without case folding; a null or unlisted one falls
		// through to FILE_UNKNOWN.
		ContentType type = objectType == null ? null : (ContentType) BY_OBJECT_TYPE.get(objectType);
		return type != null ? type : ContentType.FILE_UNKNOWN;
	}

	/**
	 * @param name a MIME type ("image/png"), a file name ("a.png") or an extension ("png")
	 * @return its type, FILE_UNKNOWN when it is unknown
	 */
	public static ContentType getContentType(String name) {
		ContentType type = null;
		if (name != null) {
			String lower = name.toLowerCase(Locale.US);
			// Only a slash after the first character makes the text a MIME candidate, so "/a.png"
			// goes straight to the extension lookup.
			if (lower.indexOf('/') > 0) {
				type = fromMimeType(lower);
			}
			// A MIME miss still tries the extension: "photos/a.png" has a slash at index 6, is no
			// known MIME type, and resolves by "png".
			if (type == null) {
				// The extension is the text after the last dot, or the whole text when there is no
				// dot, because lastIndexOf gives -1 and the substring then starts at 0. So
				// "Backup.TAR.GZ" becomes "gz", "png" stays "png", and "a." becomes an empty
				// string that matches nothing.
				type = (ContentType) BY_EXTENSION.get(lower.substring(lower.lastIndexOf('.') + 1));
			}
		}
		return type != null ? type : ContentType.FILE_UNKNOWN;
	}

	public static ContentType getContentType(File file) {
		// Only the file's name counts, not its path or contents.
		return getContentType(file.getName());
	}

	/**
	 * @param name the name of a {@link ContentType} constant, e.g. "MEDIA_VIDEO"
	 * @return that type, NONE for an empty or unknown name
	 */
	public static ContentType forName(String name) {
		// valueOf throws IllegalArgumentException for an unknown or empty name and
		// NullPointerException for null; both are RuntimeExceptions and map to NONE. Names are
		// case-sensitive, so "media_video" gives NONE.
		try {
			return ContentType.valueOf(name);
		} catch (RuntimeException e) {
			return ContentType.NONE;
		}
	}

	/**
	 * @return the names {@link #forName} knows
	 */
	public static List getTypeNames() {
		// One name per constant, in the enum's declaration order.
		List names = new ArrayList();
		ContentType[] types = ContentType.values();
		for (int i = 0; i < types.length; i++) {
			names.add(types[i].name());
		}
		return names;
	}

	/**
	 * Returns copies, so callers can change the returned lists without touching the registry's
	 * own.
	 */
	public static List getFileExtensions() {
		return new ArrayList(EXTENSIONS);
	}

	public static List getMimeTypes() {
		return new ArrayList(MIME_TYPES);
	}
}
