package com.telteno.mobile.backend.metadata;

/**
 * Pairs an item key with its full user-metadata JSON for UpdateMetadataRequest.
 */
public final class MetadataUpdateEntry {

    protected final String key;
    protected final String json;

    /**
     * Constructor.
     *
     * @param key Object key.
     * @param json     JSON encoded user metadata.
     */
    MetadataUpdateEntry(String key, String json) {
        this.key = key;
        this.json = json;
    }
}
