/*
 * Turns one item object from a content-service metadata reply into a ContentMedia, or null when
 * the item is neither a file nor a folder. parseItem reads the basic fields, dates, optional file
 * info, previews, worker statuses, sharing flag, list relations, download URL and appearance and
 * fills the item with them; isStatusOk decides whether one worker status still counts as pending.
 * Required fields that are absent make parseItem throw JSONException, while optional ones fall
 * back to defaults.
 */
package com.telteno.mobile.backend.metadata;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.ContentTypeRegistry;
import com.telteno.mobile.backend.media.DateParser;
import com.telteno.mobile.backend.media.FileInfo;
import com.telteno.mobile.backend.media.PreviewSize;
import com.telteno.mobile.backend.media.Visibility;
import com.telteno.mobile.backend.media.lists.ListRelation;
import com.telteno.mobile.sync.image.ThumbnailCacheUtil;
import com.telteno.mobile.sync.stream.StreamDetails;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.ScreenLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MetadataUtil {


    /**
     * Processes the given JSON object and creates a ContentMedia instance.
     *
     * @param obj JSON describing an item.
     * @return ContentMedia instance, or null if the item is neither a file nor a folder.
     * @throws JSONException if a required field is missing.
     */
    public static ContentMedia parseItem(JSONObject obj) throws JSONException {
        final String tag = "MetadataUtil";
        ContentMedia item = null;

        // key, object_category and object_type are required and throw JSONException when absent;
        // name and mime_type fall back to the empty string.
        String name = obj.optString("name");
        String key = obj.getString("key");
        String objectCategory = obj.getString("object_category");
        String objectType = obj.getString("object_type");
        String mimeType = obj.optString("mime_type");

        // Any other category is logged and yields null.
        if (objectCategory.equals("file") || objectCategory.equals("folder")) {
            String created = obj.optString("client_created_date");
            String modified = obj.optString("client_modified_date");
            // server_created_date is required for files and folders and throws when missing.
            String uploaded = obj.getString("server_created_date");

            // Timeline date
            String timeStamp = obj.optString("timeline_date", null);

            // size and version_id default to 0 when the server omits them.
            long size =  obj.optLong("size");

            long versionId =  obj.optLong("version_id");

            Date createdDate = (created != null) ? DateParser.parse(uploaded) : null;
            Date modifiedDate = DateParser.parse(modified);
            // When timeline_date is absent the timeline date falls back to client_created_date.
            Date timelineDate = (timeStamp == null )? DateParser.parse(created) : DateParser.parse(timeStamp);



            // get starred info from user metadata
            String userMetadata = obj.optString("user_metadata", null);

            // file information
            JSONObject metadataJSON = obj.optJSONObject("metadata");
            FileInfo metadata = null;

            // Numeric and boolean fields are boxed and left null when absent, so FileInfo can tell
            // a missing value from 0 or false; strings use null the same way.
            if (metadataJSON != null) {
                Long year = (metadataJSON.has("year")) ? metadataJSON.getLong("year") : null;
                String album = metadataJSON.optString("album", null);
                String artist = metadataJSON.optString("artist", null);
                String author = metadataJSON.optString("author", null);
                Integer page_count = (metadataJSON.has("page_count")) ? metadataJSON.getInt("page_count") : null;
                Double duration = (metadataJSON.has("duration")) ? metadataJSON.getDouble("duration") : null;
                String dimension = metadataJSON.optString("dimension", null);
                String title = metadataJSON.optString("title", null);
                Boolean drmProtected = (metadataJSON.has("drm")) ? metadataJSON.getBoolean("drm") : null;
                metadata = new FileInfo(year, album, artist, author, page_count, duration,
                        drmProtected, dimension, title, size);
            }

            JSONArray previewsJSON = obj.optJSONArray("previews");
            // A missing previews array gives a zero-length array, so the loop is skipped and
            // thumbnail selection receives no candidates.
            int count = (previewsJSON != null) ? previewsJSON.length() : 0;
            PreviewSize[] previews = new PreviewSize[count];
            for (int i = 0; i < count; i++)  {
                JSONObject p = previewsJSON.getJSONObject(i);
                // Each preview must name a format; width and height default to 0 and method to the
                // empty string.
                String format = p.getString("format");
                int width = p.optInt("width", 0);
                int height = p.optInt("height", 0);
                String method = p.optString("method");
                PreviewSize thumbnailInfo = new PreviewSize(format, width, height, method);
                previews[i] = thumbnailInfo;
            }

            JSONObject statuses = obj.optJSONObject("worker_statuses");

            // These defaults mean an item with no worker_statuses counts as fully processed and
            // clean.
            boolean fetchCompleted = true;
            int averror = 0;

            if (statuses != null) {
                String av_result = statuses.optString("av_result", null);
                if (av_result != null) {

                    // Any of these three verdicts sets averror to 1, which is later passed to
                    // setPosition; other or missing verdicts leave 0.
                    if (av_result.equals("infected") || av_result.equals("spyware") || av_result.equals("unwanted")) {
                        // flag the item as malicious
                        averror = 1;
                    }
                }
                // One pending status is enough to mark the item incomplete; e.g. thumbnail_status
                // "pending" with the rest "done" gives fetchState 0. A status of "error" only logs
                // and still counts as finished.
                fetchCompleted = isStatusOk(statuses, "file_type_status")
                        && isStatusOk(statuses, "metadata_status")
                        && isStatusOk(statuses, "thumbnail_status")
                        && isStatusOk(statuses, "transcoding_video_status")
                        && isStatusOk(statuses, "transcoding_audio_status");
            }

            // The MIME type is tried first, and the object type only when the MIME type is not
            // recognised.
            ContentType type = ContentTypeRegistry.fromMimeType(mimeType);
            if (type == null) {
                type = ContentTypeRegistry.fromObjectType(objectType);
            }

            boolean shared = obj.optBoolean("shared", false);
            String [] stringArray =null;
            // The shared flag is passed on as a one-element string array, "1" when shared and "0"
            // otherwise, including when the field is absent.
            if(shared){
                stringArray = new String[]{"1"};
            }else{
               stringArray = new String[]{"0"};
            }
            item = new ContentMedia(key, name, timelineDate, modifiedDate,
                    createdDate, null, stringArray, null,
                    type, null,	null, size, versionId);
            item.setPosition(averror);
            item.fetchState = fetchCompleted ? 1 : 0;
            item.setUserMetadata(userMetadata);
            item.setFileInfo(metadata);
            item.streamUrls = StreamDetails.parseStreams(obj.optJSONArray("streams"));
            // Two thumbnails are picked from the same previews: one for the screen's column width
            // and one for a 2048 target.
            item.setPreviews(
                    ThumbnailCacheUtil.selectBestThumbnail(previews, ScreenLayout.getColumnWidth()),
                    ThumbnailCacheUtil.selectBestThumbnail(previews, 2048));

            JSONArray listInfoArray = obj.optJSONArray("list_relations");
            if (listInfoArray != null) {
                int listCount = listInfoArray.length();
                List<ListRelation> listInfo = new ArrayList<ListRelation>(listCount);
                int relationCount = 0;
                // Keys and ranks are paired by index; e.g. keys [a, b, c] with ranks [10, 20] give
                // relations (a,10) and (b,20), while c is logged and skipped. Relations from every
                // list go into one flat list.
                for(int i = 0; i < listCount; ++i) {
                    JSONObject entry = listInfoArray.getJSONObject(i);
                    String listKey = entry.getString("key");
                    JSONArray itemKeysArr = entry.getJSONArray("item_keys");
                    JSONArray itemRanksArr = entry.getJSONArray("ranks");
                    relationCount = itemKeysArr.length();
                    for (int j = 0; j < relationCount; j++) {
                        if(j < itemRanksArr.length()) {
                            String filekey = itemKeysArr.getString(j);
                            long rank = itemRanksArr.getLong(j);
                            ListRelation relation = new ListRelation(listKey, filekey, rank);
                            listInfo.add(relation);
                        } else {
                            Logger.d("FsioListUtil", "FSIO list info in file metadata not valid");
                        }
                    }
                }
                item.thumbnailUrls = listInfo;
            } else {
                item.thumbnailUrls = null;
            }

            // optString returns the empty string when download_url is absent, never null, which
            // DownloadUrlCallback treats as a failure.
            item.downloadUrl = obj.optString("download_url");
            String appearance = obj.optString("appearance");
            // An empty or missing appearance counts as visible; any other value is mapped through
            // Visibility.fromValue.
            if(appearance != null && appearance.length() > 0) {
                item.setVisibility(Visibility.fromValue(appearance));
            } else {
                item.setVisibility(Visibility.VISIBLE);
            }
        } else {
            Logger.d(tag, "unexpected type: " + objectCategory);
        }

        return item;
    }

    /**
     * Returns true (OK) if the given status is not pending.
     * @param statuses worker statuses of an item
     * @param name name of the status to check
     * @return false if the status is pending, true otherwise
     */
    private static boolean isStatusOk(JSONObject statuses, String name) {
        // optString returns the empty string for a missing status, so an absent status counts as
        // OK; only "pending" returns false.
        String value = statuses.optString(name);
        boolean res = true;
        if(value != null) {
            if (value.equals("pending")) {
                res = false;
            } else if (value.equals("error")) {
                // Errors are logged but do not hold back fetchState, since the result stays true.
                Logger.e("MetadataUtil", name + " reports error");
            }
        }
        return res;
    }
}
