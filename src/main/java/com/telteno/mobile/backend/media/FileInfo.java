/*
 * Holds per-file media details, mainly audio tags used for display titles, plus a type that
 * ContentMedia.setFileInfo may copy onto the item. All fields are references or boxed values, so
 * absent values stay null.
 */
package com.telteno.mobile.backend.media;

import java.io.Serializable;

public final class FileInfo implements Serializable {

	public FileInfo(Long fileId, String album, String artist, String genre,
					Integer trackNumber, Double duration, Boolean available, String location, String trackTitle, Long sizeBytes) {

		this.fileId = fileId;
		this.album = album;
		this.artist = artist;
		this.genre = genre;
		this.trackNumber = trackNumber;
		this.duration = duration;
		this.available = available;
		this.location = location;
		this.trackTitle = trackTitle;
		this.sizeBytes = sizeBytes;
	}

	/**
	 * Leaves every field null, type included.
	 */
	public FileInfo() {
	}

	public ContentType type;

	public Long fileId;

	public String album;
	public String artist;
	public String trackTitle;
	public String genre;
	public Integer trackNumber;
	public Double duration;
	public Boolean available;
	public String location;

	public Long sizeBytes;

}
