package com.telteno.mobile.backend.media.request;

import com.telteno.mobile.backend.media.ServiceType;
import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.backend.request.RequestArgs;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A batch: its jobs go in one <code>POST v2/batch/jobs/</code> as
 * <code>{"jobs":[{"method","url","headers","body","label"},...]}</code> and the answer holds
 * their results in the same order (see {@link BaseResponse}).
 */
public class BaseRequest extends com.telteno.mobile.backend.media.BaseRequest {
	private final BaseBatchRequest jobs;
	protected BaseResponse response;

	/**
	 * A batch of the content service.
	 */
	public BaseRequest(BaseBatchRequest jobs) {
		this(jobs, ServiceType.CONTENT, "batch", "jobs", "");
	}

	public BaseRequest(BaseBatchRequest jobs, ServiceType serviceType, String service, String user, String resource) {
		this(true, jobs, serviceType, service, user, resource);
	}

	public BaseRequest(boolean runsInBackground, BaseBatchRequest jobs, ServiceType serviceType, String service,
			String user, String resource) {
		super(runsInBackground, HttpMethod.POST, serviceType, service, user, resource);
		this.jobs = jobs;
	}

	/**
	 * @return true: the jobs go to the batch endpoint, which answers each in turn
	 */
	protected boolean usesBatchEndpoint() {
		return true;
	}

	public final int getRequestCount() {
		return jobs.size();
	}

	public final ApiRequest getRequest(int index) {
		return jobs.get(index);
	}

	@Override
	protected final String getBody(RequestArgs args) {
		JSONArray list = new JSONArray();
		for (int i = 0; i < jobs.size(); i++) {
			list.put(jobs.get(i).toJson());
		}
		JSONObject body = new JSONObject();
		try {
			body.put("jobs", list);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return body.toString();
	}

	@Override
	protected void parseResponse(JSONObject json) throws JSONException, IOException {
		response = new BaseResponse(this, json);
	}
}
