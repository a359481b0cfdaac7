/*
 * Holds one page of journal items parsed from backend JSON, with the server's total and
 * journal_max, and tracks the highest journal id among the parsed items.
 */
package com.telteno.mobile.backend.media;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JournalResponse {

    private final List items;

    private final int total;

    private final Long journalMax;

    private Long maxJournalId;

    /**
     * Empty response: items is null, not an empty list, and maxJournalId is -1.
     */
    public JournalResponse() {
        maxJournalId = -1l;
        total = 0;
        journalMax = 0l;
        items = null;

    }
    @SuppressWarnings("unchecked")
    public JournalResponse(final JSONObject json) throws JSONException {
        maxJournalId = -1l;
        total = json.getInt("total");
        if (json.has("journal_max")) {
            journalMax = json.getLong("journal_max");
        } else {
            journalMax = null;
        }
        final int count = json.getInt("count");
        items = new ArrayList<JournalEntry>(count);

        JSONArray itemsJson = json.getJSONArray("items");
        for (int i = 0; i < itemsJson.length(); i++) {
            JSONObject object = itemsJson.getJSONObject(i);
            JournalEntry entry = new JournalEntry(object);
            items.add(entry);
            maxJournalId = Math.max(maxJournalId,
                    entry.journalId.longValue());
        }
    }

    public final List getItems() {
        return items;
    }

    public final int getTotal() {
        return total;
    }

    public final Long getJournalMax() {
        return journalMax;
    }

    public final Long getMaxJournalId() {
        return maxJournalId;
    }
}
