/*
 * Builds a batch of GET calls that fetch item metadata, one per key, each to the key's content
 * path with one shared set of query parameters. The fields parameter selects which item and
 * folder_info properties the server returns, and its value depends on whether streams and download
 * URLs were asked for. The single-key constructor lets the caller ask for either, while the list
 * constructor asks for neither. Constructors must set both flags before calling createRequests,
 * since that method reads them to pick the fields.
 */
package com.telteno.mobile.backend.metadata;

import android.net.Uri;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.request.ApiRequest;
import com.telteno.mobile.backend.media.request.BaseBatchRequest;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public final class MetadataRequest extends BaseBatchRequest {

    /**
     * Comma-separated field selection naming the basic item properties: key, name, description,
     * upload date and item types.
     */
    public static final String DEFAULT_FIELDS = new String(
            "items.key," +
            "items.name," +
            "items.description," +
            "items.server_created_date," +
            "items.item_types");

    /**
     * Fixed at construction; createRequests reads them once to shape the shared query, so every
     * request in a batch asks for the same fields.
     */
    private final boolean withStreams, withDownloadUrl;

    /**
     * Constructor.
     *
     * @param key Object key.
     */
    public MetadataRequest(String key, boolean getStreams, boolean getDownloadUrl) {
        // Set before createRequests, which reads both; assigning them afterwards would leave the
        // default false in effect and drop the streams and download URL fields.
        this.withStreams = getStreams;
        this.withDownloadUrl = getDownloadUrl;
        List<String> keys = new ArrayList<String>(1);
        keys.add(key);
        createRequests(keys);
    }

    /**
     * Constructor.
     *
     * @param directories  List of item keys.
     */
    public MetadataRequest(List directories) {
        // Batches built from a list never ask for streams or download URLs, so callers that need
        // those must use the single-key constructor.
        this.withStreams = false;
        this.withDownloadUrl = false;
        createRequests(directories);
    }

    @SuppressWarnings("unchecked")
    private void createRequests(List values) {

        // One header map and one parameter list are shared by every request in the batch.
        HashMap<String, String> headers = new HashMap<String, String>(1);
        headers.put("content-length", "0");

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Sent with the literal value "True" on every request, whatever the flags.
        params.add(new BasicNameValuePair("exclude_contents", "True"));
        params.add(new BasicNameValuePair("include_relations", "True"));
        String requestFields = null;

        // The two lists are identical except that the streams variant ends with items.streams,
        // which MetadataUtil.parseItem hands to StreamDetails.parseStreams.
        if(withStreams) {
            requestFields = new String(
                    "items.name," +
                    "items.key," +
                    "items.object_category," +
                    "items.object_type," +
                    "items.client_created_date," +
                    "items.server_created_date," +
                    "items.client_modified_date," +
                    "items.timeline_date," +
                    "items.user_metadata," +
                    "items.shared," +
                    "items.size," +
                    "items.version_id," +
                    "items.mime_type," +
                    "items.appearance," +
                    "items.list_relations," +
                    "items.previews.format," +
                    "items.previews.width," +
                    "items.previews.height," +
                    "items.previews.bitrate," +
                    "items.previews.method," +
                    "items.worker_statuses.file_type_status," +
                    "items.worker_statuses.metadata_status," +
                    "items.worker_statuses.thumbnail_status," +
                    "items.worker_statuses.transcoding_video_status," +
                    "items.worker_statuses.transcoding_audio_status," +
                    "items.worker_statuses.av_result," +
                    "items.metadata.year," +
                    "items.metadata.album," +
                    "items.metadata.artist," +
                    "items.metadata.author," +
                    "items.metadata.page_count," +
                    "items.metadata.duration," +
                    "items.metadata.drm," +
                    "items.metadata.dimension," +
                    "items.metadata.title," +
                    "folder_info.name," +
                    "folder_info.key," +
                    "folder_info.object_category," +
                    "folder_info.object_type," +
                    "folder_info.server_created_date," +
                    "folder_info.user_metadata," +
                    "folder_info.shared," +
                    "items.streams");
        } else {
            requestFields = new String(
                    "items.name," +
                    "items.key," +
                    "items.object_category," +
                    "items.object_type," +
                    "items.client_created_date," +
                    "items.server_created_date," +
                    "items.client_modified_date," +
                    "items.timeline_date," +
                    "items.user_metadata," +
                    "items.shared," +
                    "items.size," +
                    "items.version_id," +
                    "items.mime_type," +
                    "items.appearance," +
                    "items.list_relations," +
                    "items.previews.format," +
                    "items.previews.width," +
                    "items.previews.height," +
                    "items.previews.bitrate," +
                    "items.previews.method," +
                    "items.worker_statuses.file_type_status," +
                    "items.worker_statuses.metadata_status," +
                    "items.worker_statuses.thumbnail_status," +
                    "items.worker_statuses.transcoding_video_status," +
                    "items.worker_statuses.transcoding_audio_status," +
                    "items.worker_statuses.av_result," +
                    "items.metadata.year," +
                    "items.metadata.album," +
                    "items.metadata.artist," +
                    "items.metadata.author," +
                    "items.metadata.page_count," +
                    "items.metadata.duration," +
                    "items.metadata.drm," +
                    "items.metadata.dimension," +
                    "items.metadata.title," +
                    "folder_info.name," +
                    "folder_info.key," +
                    "folder_info.object_category," +
                    "folder_info.object_type," +
                    "folder_info.server_created_date," +
                    "folder_info.user_metadata," +
                    "folder_info.shared");
        }

        // Appended after either base list; e.g. without streams the value ends
        // "...,folder_info.shared,items.download_url,items.external_metadata".
        if(withDownloadUrl) {
            requestFields = requestFields + ",items.download_url";
            requestFields = requestFields + ",items.external_metadata";
        }

        // Added once, so the same field list goes into every key's URL.
        params.add(new BasicNameValuePair("fields", requestFields));

        for (Object o : values) {
            String key = (String) o;
            try {
                // An invalid key fails this assertion and throws, aborting the whole batch rather
                // than skipping the key.
                Assert.assertTrue(ContentMedia.isValidPath(key));
                // Slashes are kept so the path mirrors the key; e.g. "/Photos/a b.jpg" becomes
                // "/v2/content/Photos/a%20b.jpg" before it is passed to buildUrl with the shared
                // parameters.
                String url = buildUrl("/v2/content" + Uri.encode(key, "/"), params);
                // GET calls carry no body, so null is passed.
                ApiRequest req = new ApiRequest(null, headers, "GET", "md", url);
                req.setKey(key);
                requests.add(req);

            } catch (JSONException e) {
                Logger.e("FsioMetadataOperationProvider", "request encoding failed: " + e);
                // Assert.fail throws, so an encoding error stops construction instead of leaving
                // the batch short.
                Assert.fail("request  encoding failed.");
            }
        }
    }
}
