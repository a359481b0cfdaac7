package com.telteno.mobile.backend.media.lists;

/**
 * An item's place in a list: the list's key, the key of the list item
 * ("&lt;list key&gt;/items/&lt;number&gt;") and its rank.
 */
public final class ListRelation {
	private final String listKey;
	private final String itemKey;
	private final long rank;

	public ListRelation(String listKey, String itemKey, long rank) {
		this.listKey = listKey;
		this.itemKey = itemKey;
		this.rank = rank;
	}

	public final String getListKey() {
		return listKey;
	}

	public final long getRank() {
		return rank;
	}

	/**
	 * @return the key of the list item
	 */
	public final String getPath() {
		return itemKey;
	}
}
