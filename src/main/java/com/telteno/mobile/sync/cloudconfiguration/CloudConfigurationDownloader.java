/*
 * Requests a fixed configuration file from the backend for the current operator and turns the
 * reply into a CloudConfigurationResult for the listener. startDownload builds the request from
 * the operator id, the file path and the stored account identifier, then sends it with this object
 * as callback. onRequestDone maps the response to a result. The identifier from the response is
 * saved back to the application only for FileFound and FileNotModified, so the next request
 * carries it.
 */
package com.telteno.mobile.sync.cloudconfiguration;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.CloudConfigRequest;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import org.json.JSONObject;

public class CloudConfigurationDownloader
    implements
        RequestListener
{
    private static final String       TAG            = CloudConfigurationDownloader.class.getSimpleName();

    private FsioSessionWrapper        backend        = null;
    private CloudConfigurationListener listener       = null;
    private CloudConfigRequest 		  request        = null;

    /**
     * Constructor.
     * 
     * @param backend
     *            - The backend the request is sent through
     * @param listener
     *            - Listener for getting notified about the
     *            incoming events 
     */
    public CloudConfigurationDownloader(FsioSessionWrapper backend,
    		CloudConfigurationListener listener)
    {
        this.backend = backend;
        this.listener = listener;
    }

    /**
     * Request to Download can_config_1.json file from server
     */
    public final void startDownload()
    {
    	 String feature = "files/can_config_1.json";
         // With no backend, no request is sent and the listener receives no call.
         if (backend != null) {
        	 String operatorId = SyncSettings.getOperatorId();
    		 SyncApplication theApp = (SyncApplication)SyncApplication.getAppContext();
    		 String prevIdentifier = theApp.getAccountIdentifier();
             Logger.debug(TAG, "requesting config for operator : " + operatorId);
             
             request = new CloudConfigRequest(operatorId, feature, prevIdentifier);             
             backend.sendRequest(request, this);
         }
    }

	@Override
	public final void onRequestDone(BackendRequest response) {
		// The cast relies on the response being the CloudConfigRequest sent from startDownload.
		CloudConfigRequest configRequest = (CloudConfigRequest) response;

		String identifier = configRequest.getIdentifier();
		// Without a listener the response is dropped, though the request field is still cleared
		// below.
		if (listener != null) {
			JSONObject config = null;
			if (response.isSuccessful()) {
				config = configRequest.getConfigFile().getJson();
				// The listener is notified before the new identifier is stored in the application.
				listener.onDownloadComplete(
						CloudConfigurationResult.FileFound, config);
				SyncApplication theApp = (SyncApplication) SyncApplication
						.getAppContext();
				theApp.setAccountIdentifier(identifier);
			} else {

				// Failures are checked in this order: not modified, not found, malformed, then
				// ServiceError. A failure with no service response at all is reported as
				// NoNetworkConnection.
				if (configRequest.hasServiceResponse()) {
					// Operator config service responded with this result
					if (configRequest.isNotModified()) {
						listener
								.onDownloadComplete(
										CloudConfigurationResult.FileNotModified,
										null);
						SyncApplication theApp = (SyncApplication) SyncApplication
								.getAppContext();
						theApp.setAccountIdentifier(identifier);
					} else if (configRequest.isNotFound()) {
						listener
								.onDownloadComplete(
										CloudConfigurationResult.FileNotFound,
										null);
					} else if (configRequest.isMalformed()) {
						listener.onDownloadComplete(
								CloudConfigurationResult.MalformedFile, null);
					} else {
						listener.onDownloadComplete(
								CloudConfigurationResult.ServiceError, null);
					}
				} else {
					listener
							.onDownloadComplete(
									CloudConfigurationResult.NoNetworkConnection,
									null);
				}
			}
		}
        // A later startDownload creates a fresh request.
        request = null;
	}	
}
