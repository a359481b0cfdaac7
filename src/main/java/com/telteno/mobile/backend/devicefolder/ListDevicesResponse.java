/*
 * Parses one page of the device list: the page count, the overall total and the items, each turned
 * into a DeviceFolder by the device folder parser. A failure on any item is logged and rethrown as
 * a JSONException, so one bad entry fails the whole page.
 */
package com.telteno.mobile.backend.devicefolder;

import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ListDevicesResponse {
    private int itemCount;
    private List items;
    private int total;

    public ListDevicesResponse(JSONObject json) throws JSONException {
        // count is required but only sizes the list; the number of items parsed is the array's
        // length.
        final int count = json.getInt("count");
        this.total = json.optInt("total");
        // With no items array, getItems returns null.
        JSONArray ja_items = json.optJSONArray("items");
        if (ja_items != null) {
        	this.itemCount=ja_items.length();
        	try {
				this.items = parseItems(ja_items, count);
			} catch (Exception e) {
				Logger.e("FsioListDevicesByIdResponse","ERR: "+e.getMessage());
				throw new JSONException(e.getMessage());
			}
        }
    }

    public final List getItems() {
        return this.items;
    }

    public final int getTotal() {
        return this.total;
    }

    private static List parseItems(JSONArray jsonArray, int count) throws JSONException {
        List ret = new ArrayList(count);
        final int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            DeviceFolder fc = DeviceFolderParser.parseDeviceFolder(jsonArray.getJSONObject(i));
            ret.add(fc);
        }
        return ret;
    }
}
