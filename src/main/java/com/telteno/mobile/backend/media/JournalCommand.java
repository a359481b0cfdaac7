/*
 * Fetches one page of the content journal with a GET. The query parameters come from the journal
 * id bounds, the type and relation filters, the page size and a long field list. The JSON body is
 * parsed into a JournalResponse, and the response's Date header is kept. Callers read getResult
 * and getServerDate after execution, and useSmallPageSize only takes effect if it is called before
 * the query parameters are built.
 */
package com.telteno.mobile.backend.media;

import android.text.TextUtils;

import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.backend.request.RequestArgs;
import com.telteno.mobile.backend.metadata.MetadataRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class JournalCommand extends BaseRequest {

	private static final String ITEM_FIELDS = "items.name,items.key,items.object_category,items.object_type,items.client_created_date," +
		"items.server_created_date,items.client_modified_date,items.timeline_date,items.user_metadata,items.shared,items.size,items.version_id," +
		"items.mime_type,items.appearance,items.list_relations,items.previews.format,items.previews.width,items.previews.height,items.previews.bitrate," +
		"items.previews.method,items.worker_statuses.file_type_status,items.worker_statuses.metadata_status,items.worker_statuses.thumbnail_status," +
		"items.worker_statuses.transcoding_video_status,items.worker_statuses.transcoding_audio_status,items.worker_statuses.av_result," +
		"items.metadata.year,items.metadata.album,items.metadata.artist,items.metadata.author,items.metadata.page_count," +
		"items.metadata.duration,items.metadata.drm,items.metadata.dimension,items.metadata.title," +
		"folder_info.name,folder_info.key,folder_info.object_category,folder_info.object_type,folder_info.server_created_date,folder_info.user_metadata,folder_info.shared";
	/**
	 * Rewrites every items.* field to items.related_file.*, so items.name becomes
	 * items.related_file.name; folder_info.* entries are left as they are here.
	 */
	private static final String FILE_RELATION_FIELDS = ITEM_FIELDS.replace("items.", "items.related_file.");
	/**
	 * Then turns the remaining folder_info.* entries into items.related_folder.*, so
	 * folder_info.key becomes items.related_folder.key. As a result, this one string carries both
	 * the file and the folder relation fields.
	 */
	private static final String FOLDER_RELATION_FIELDS = FILE_RELATION_FIELDS.replace("folder_info.", "items.related_folder.");
	private static final String CONTACT_FIELD = "items.related_contact";
	private static final String MESSAGE_FIELD = "items.related_message";
	private static final String LIST_RELATION_FIELDS = MetadataRequest.DEFAULT_FIELDS.replace("items.", "items.related_list.");
	/**
	 * Each device_info.* field becomes items.related_device.*, so device_info.type becomes
	 * items.related_device.type.
	 */
	private static final String DEVICE_RELATION_FIELDS = "device_info.name,device_info.key,device_info.type,device_info.metadata,device_info.data_folder".replace("device_info.", "items.related_device.");
	/**
	 * The full fields parameter: the journal entry fields, followed by the file, folder, contact,
	 * message, list and device relation fields, all separated by commas.
	 */
	private static final String JOURNAL_FIELDS = "total,journal_max,count,items.journal_id,items.operation,items.type,items.key,items.old_key," +
		FOLDER_RELATION_FIELDS + "," +
		CONTACT_FIELD + "," +
		MESSAGE_FIELD + "," +
		LIST_RELATION_FIELDS + "," +
		DEVICE_RELATION_FIELDS;

	private final Long journalIdGt;
	private final Long journalIdLt;
	private final boolean initialSync;
	private List types;
	private List relatedObjects;
	private JournalResponse result;
	/**
	 * The page size sent as limit: 200, unless useSmallPageSize lowers it to 50.
	 */
	private int limit = 200;
	private String serverDate;

	public JournalCommand() { // by default, start getting from the beginning of journal
		super(HttpMethod.GET, ServiceType.CONTENT, "content", "journal", "me");
		journalIdGt = 0L;
		journalIdLt = 0L;
		initialSync = false;

	}

	/**
	 * A null jIdGt or jIdLt leaves that bound out of the query. The types and relatedObjects lists
	 * are joined with commas, and only when they are non-empty.
	 */
	public JournalCommand(final Long jIdGt, final Long jIdLt, final boolean initialSync, final List types, final List relatedObjects) {
		super(false, HttpMethod.GET, ServiceType.CONTENT, "content", "me", "journal");
		journalIdGt = jIdGt;
		journalIdLt = jIdLt;
		this.initialSync = initialSync;
		this.types = types;
		this.relatedObjects = relatedObjects;
	}

	@Override
	protected final List buildQueryParams (final RequestArgs args) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("limit", Integer.toString(limit)));
		// initial_sync is added only when the flag is true; it is never sent as false.
		if (initialSync) {
			params.add(new BasicNameValuePair("initial_sync", BaseRequest.booleanToString(true)));
		}
		// The default constructor sets both bounds to 0, so that form sends both journal_id_gt and
		// journal_id_lt as 0.
		if (journalIdGt != null) {
			params.add(new BasicNameValuePair("journal_id_gt", Long.toString(journalIdGt)));
		}
		if (journalIdLt != null) {
			params.add(new BasicNameValuePair("journal_id_lt", Long.toString(journalIdLt)));
		}
		if (types != null && !types.isEmpty()) {
			params.add(new BasicNameValuePair("types", TextUtils.join(",", types)));
		}
		if (relatedObjects != null && !relatedObjects.isEmpty()) {
			params.add(new BasicNameValuePair("related_objects", TextUtils.join(",", relatedObjects)));
			// Asking for related objects also turns on include_relations.
			params.add(new BasicNameValuePair("include_relations", BaseRequest.booleanToString(true)));
		}
		params.add(new BasicNameValuePair("fields", JOURNAL_FIELDS));
		return params;
	}

	@Override
	protected final void parseResponse(final JSONObject json) throws JSONException {
		result = new JournalResponse(json);
	}

	public final JournalResponse getResult() {
		return result;
	}

	@Override
	protected final boolean isGzipEnabled() {
		return true;
	}

	public final String getServerDate() {
		return serverDate;
	}

	public final void useSmallPageSize() {
		limit = 50;
	}

	@Override
	protected final void parseResponse(HttpURLConnection connection) throws IOException {
		super.parseResponse(connection);
		// Read after the base parse and kept so the caller can get the server's Date header; it is
		// null when the header is absent.
		serverDate = connection.getHeaderField("Date");
	}
}
