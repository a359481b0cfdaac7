/*
 * Builds a POST that creates a device folder from a name, an optional key, a folder type, an
 * optional data folder and metadata, then reads the new folder's key and data folder from the
 * response. The JSON body is built once in the constructor, and getBody returns it unchanged.
 * addQueryParams asks for the directory to be created and for only the key and data_folder fields
 * to come back. getFolderInfo is null until parseResponse has run.
 */
package com.telteno.mobile.backend.devicefolder;

import com.telteno.mobile.backend.media.BaseRequest;
import com.telteno.mobile.backend.media.ServiceType;
import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.backend.request.RequestArgs;

import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class CreateDeviceFolderRequest extends BaseRequest {
    private DeviceFolderRef folderInfo;

    private final String body;

    public CreateDeviceFolderRequest(String key, String name, FolderType type, String data_folder, DeviceFolderMetadata metadata) {
        super(HttpMethod.POST, ServiceType.CONTENT, "content", "me", "devices");
        JSONObject jsonArgs = new JSONObject();

        // A null metadata falls back to the no-argument metadata, which fills in this device's
        // platform, category and model.
        if (metadata == null)
            metadata = new DeviceFolderMetadata();
        JSONObject jsonMetadata = metadata.getJson();

        try {
            jsonArgs.put("name", name);
            if (key != null) jsonArgs.put("id", key);
            // The type is sent lower-cased, so a null type goes out as "physical".
            if (type==null) {
               type=FolderType.physical;
            }
            jsonArgs.put("type", type.name().toLowerCase(Locale.US));
            jsonArgs.put("metadata", jsonMetadata);
            // An empty data folder is left out, just as a null one is.
            if (data_folder != null) {
                if (data_folder.length() > 0) 
                	jsonArgs.put("data_folder", data_folder);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        body = jsonArgs.toString();
    }

    @Override
    protected final String getBody(RequestArgs args) {
        return this.body;
    }

    @Override
    protected final List addQueryParams(RequestArgs args) {
        List nvps = super.addQueryParams(args);
        nvps.add(new BasicNameValuePair("create_dir", "True"));
        nvps.add(new BasicNameValuePair("fields", "key,data_folder"));
        return nvps;
    }

    @Override
    protected final String getUrl(RequestArgs args) {
        return args.getValue(serviceType.getValue()) + "v2/" + this.service + '/' + this.user + '/' + resource;
    }

    @Override
    protected final void parseResponse(JSONObject jo) throws JSONException {
        this.folderInfo = new DeviceFolderRef(jo);
    }

    public final DeviceFolderRef getFolderInfo() {
        return this.folderInfo;
    }
}
