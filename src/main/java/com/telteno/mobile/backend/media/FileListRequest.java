/*
 * Builds a GET request for the "me" files listing of the content service, recursive and sorted by
 * server modification date newest first, asking only for count, total and each item's key and
 * modification date. Once the reply arrives, parseResponse hands the JSON to SearchResponse and
 * keeps its key-to-date map, its first non-empty date and its total. The getters return those
 * values, and null or zero before a reply.
 */
package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.backend.request.RequestArgs;

import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileListRequest extends BaseRequest {
    private final String limit;

    private final String offset;

    private final String modifiedAfter;

    private int total;

    private Map modifiedDates;
    private String lastModified;

    /**
     * Sends empty strings for limit, offset and server_modified_after, because addQueryParams adds
     * all three pairs whatever their values.
     */
    public FileListRequest() {
        super(false, HttpMethod.GET, ServiceType.CONTENT,
                "content", "me", "files/");
        modifiedAfter = "";
        limit = "";
        offset = "";
    }

    /**
     * Pages through files changed after modificationTime, 100 at a time, so offset_ 200 sends
     * limit=100 and offset=200. The null check runs after the fields are set.
     */
    public FileListRequest(final String modificationTime, final int offset_) {
        super(false, HttpMethod.GET, ServiceType.CONTENT,
                "content", "me", "files/");
        modifiedAfter = modificationTime;
        limit = String.valueOf(100);
        offset = String.valueOf(offset_);
        Assert.assertNotNull(modificationTime);
    }

    @Override
    protected final List addQueryParams(RequestArgs arg) {
        // Appends to the list the base class builds, so the base parameters come first.
        List list = super.addQueryParams(arg);
        list.add(new BasicNameValuePair("limit", limit));
        list.add(new BasicNameValuePair("offset", offset));
        list.add(new BasicNameValuePair("server_modified_after",
                modifiedAfter));
        list.add(new BasicNameValuePair("fields",
                "count,total,items.key,items.server_modified_date"));
        list.add(new BasicNameValuePair("sort",
                "server_modified_date:dsc"));
        list.add(new BasicNameValuePair("recursive", "true"));
        return list;
    }

    public final Map getModifiedDates() {
        return modifiedDates;
    }

    public final String getLastModified() {
        return lastModified;
    }

    public final int getTotal() {
        return total;
    }

    @Override
    protected final void parseResponse(JSONObject json) throws JSONException {
        SearchResponse resp = new SearchResponse(json);
        modifiedDates = resp.getModifiedDates();
        lastModified = resp.getLastModified();
        total = resp.getTotal();
    }
}
