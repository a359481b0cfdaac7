/*
 * One sign-in method of an identity provider, built from its JSON entry or restored from a Parcel.
 */
package com.telteno.mobile.backend.oneid;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One way of signing in at an identity provider: its id, type (e.g. "proxy") and login page URL.
 */
public final class ProviderMethod implements Parcelable {
	public static final Parcelable.Creator<ProviderMethod> CREATOR = new Parcelable.Creator<ProviderMethod>() {
		@Override
		public ProviderMethod createFromParcel(Parcel in) {
			// Reads in the order writeToParcel writes id, type, url; arguments evaluate left to
			// right, so the two orders must match.
			return new ProviderMethod(in.readString(), in.readString(), in.readString());
		}

		@Override
		public ProviderMethod[] newArray(int size) {
			return new ProviderMethod[size];
		}
	};

	private final String id;
	private final String type;
	private final String url;

	ProviderMethod(String id, String type, String url) {
		this.id = id;
		this.type = type;
		this.url = url;
	}

	ProviderMethod(JSONObject json) {
		// optString yields "" for a missing key, so fields built from JSON are never null.
		this(json.optString("id"), json.optString("type"), json.optString("url"));
	}

	public final String getId() {
		return id;
	}

	public final String getType() {
		return type;
	}

	public final String getUrl() {
		return url;
	}

	@Override
	public final int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(type);
		out.writeString(url);
	}
}
