/*
 * Enumerates item kinds, each with a fixed numeric code, and fromCode maps a code back by scanning
 * all values.
 */
package com.telteno.mobile.backend.media;

public enum ContentType {

	NONE				(0),
	FILE_UNKNOWN		(1),
	MEDIA_IMAGE			(2),
	MEDIA_VIDEO			(3),
	MEDIA_AUDIO			(4),
	MEDIA_PLAYLIST		(5),
    FILE_EXCEL          (6),
    FILE_SPREADSHEET    (7),
    FILE_POWERPOINT     (8),
    FILE_PRESENTATION   (9),
    FILE_WORD           (10),
    FILE_DOCUMENT       (11),
    FILE_PDF            (12),
    FILE_WEB            (13),
    FILE_ARCHIVE        (14),
    FILE_EMAIL          (15),
    FILE_SYSTEM         (16),
    FOLDER              (17),
    SMS                 (18),
    DEVICE             	(19),
    CONTACTS            (20),
    FSIO_LIST			(21);


	private int code_;

	ContentType(int code) {
		this.code_ = code;
	}

	public final int getCode() {
		return code_;
	}

	/**
	 * Returns null for a code with no constant, e.g. 22.
	 */
	public static ContentType fromCode(int code) {

		for (ContentType type : ContentType.values()) {
			if (type.code_ == code)
				return type;
		}
		return null;
	}

	/**
	 * Only five types count as documents; FILE_SPREADSHEET and FILE_PRESENTATION do not.
	 */
	public static boolean isDocument(ContentType type) {
		return type == FILE_DOCUMENT ||
				type == FILE_EXCEL ||
				type == FILE_WORD ||
				type == FILE_PDF ||
				type == FILE_POWERPOINT;
	}
}
