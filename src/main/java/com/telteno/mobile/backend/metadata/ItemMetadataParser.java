package com.telteno.mobile.backend.metadata;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.request.BaseRequest;
import com.telteno.mobile.backend.media.request.BaseResponse;
import com.telteno.mobile.backend.media.request.BatchResult;
import com.telteno.mobile.sync.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses one batch entry into a single ContentMedia.
 */
public class ItemMetadataParser extends BaseResponse {

    private static final String TAG = ItemMetadataParser.class.getSimpleName();

    /**
     * Constructor.
     *
     * @param request Server request.
     * @param response JSON encoded server response.
     */
    public ItemMetadataParser(BaseRequest request, JSONObject response) throws JSONException {
        super(request, response);
    }

    /**
     * Checks if the response contains file item info, and if so parses it and sets the item into result.
     *
     * @param batchResult Partial batch result.
     * @throws JSONException if the item body is missing or malformed.
     */
    @Override
    protected final void parseBody(BatchResult batchResult) throws JSONException {
        if (batchResult.isSuccessful()) {
            ContentMedia item = null;
            String result = batchResult.getBody();

            if (result == null) {
                throw new JSONException("missing item body");
            }

            JSONObject o = new JSONObject(result);
            // A folder's own info takes priority; otherwise the first listed item is used and any
            // others are ignored.
            JSONObject folder = o.optJSONObject("folder_info");
            if (folder == null) {
                JSONArray items = o.getJSONArray("items");
                if (items != null && items.length() > 0) {
                    folder = items.getJSONObject(0);
                } else {
                    Logger.d(TAG, "missing items");
                    folder = null;
                }
            }

            if (folder != null) {
                item = MetadataUtil.parseItem(folder);
            }

            // The item may also be null when parseItem meets an unexpected category.
            batchResult.setItem(item);
        }
    }
}
