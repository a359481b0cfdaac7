package com.telteno.mobile.backend.media.lists;

import java.util.Date;

/**
 * A list (collection) of the content service: its key ("/me/lists/&lt;id&gt;"), name and
 * creation date.
 */
public final class ListInfo {
	private final String key;
	private final String name;
	private final Date created;

	public ListInfo(String key) {
		this(key, null, null);
	}

	public ListInfo(String key, String name, Date created) {
		this.key = key;
		this.name = name;
		this.created = created;
	}

	public final String getKey() {
		return key;
	}

	public final String getName() {
		return name;
	}

	public final Date getCreatedDate() {
		return created;
	}
}
