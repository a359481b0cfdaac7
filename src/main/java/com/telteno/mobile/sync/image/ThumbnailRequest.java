/*
 * One download of one file for one media item and size, shared by any number of callers. Each
 * caller is held as a pair of request id and listener, and a cancelled caller keeps its id with a
 * null listener. Data is written to a ".tmp" path, and finish renames it to the final cache path
 * and hands the result to ThumbnailCache. Equality by item key and size lets the retriever merge
 * duplicate requests.
 */
package com.telteno.mobile.sync.image;

import android.net.Uri;
import android.util.Pair;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.FileDownloadRequest;
import com.telteno.mobile.backend.media.PreviewSize;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.ProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

class ThumbnailRequest implements ProgressListener {
	private final Uri originalUri;
	FileDownloadRequest httpRequest;
	/**
	 * Pairs of Long request id and ThumbnailListener; the second value is null once that id is
	 * detached.
	 */
	protected final List listeners;
	protected final ContentMedia item;
	protected final PreviewSize size;
	protected final Uri tempUri;

	public ThumbnailRequest(Uri originalUri, ContentMedia item, PreviewSize size, long requestId,
			ThumbnailListener listener) {
		this.listeners = new ArrayList();
		this.originalUri = originalUri;
		// Download target; only a successful rename in finish makes the file visible under the
		// final name.
		this.tempUri = Uri.parse(this.originalUri.getPath() + ".tmp");
		this.item = item;
		this.size = size;
		this.listeners.add(new Pair(requestId, listener));
	}

	@Override
	public final void onProgress(long absoluteProgress, long maxProgress) {
		int progress = 0;
		// A maximum below 1 means the total is unknown, reported as -1. Otherwise 512 of 2048
		// bytes gives 25.
		if (maxProgress < 1L) {
			progress = -1;
		} else {
			progress = (int) (100L * absoluteProgress / maxProgress);
		}
		final Iterator iterator = this.listeners.iterator();
		while (iterator.hasNext()) {
			Pair listener = (Pair) iterator.next();
			if (listener.second == null) {
				continue;
			}
			((ThumbnailListener) listener.second).onProgress(progress);
		}
	}

	public final File getTempFile() {
		return new File(tempUri.getPath());
	}

	/**
	 * Returns false if any live listener rejects the item; with no live listeners it returns true.
	 */
	public final boolean allListenersAccept(final ContentMedia contentMedia) {
		final Iterator<Pair> iterator = (Iterator<Pair>) this.listeners.iterator();
		while (iterator.hasNext()) {
			final Pair pair = iterator.next();
			if (pair.second != null && !((ThumbnailListener) pair.second).isValid(contentMedia)) {
				return false;
			}
		}
		return true;
	}

	public final boolean hasListener(final Long n) {
		for (final Pair pair : (List<Pair>) this.listeners) {
			if (pair.first.equals(n)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The id stays findable by hasListener, but its listener stops getting callbacks. Only the
	 * first pair with that id is replaced.
	 */
	public final void detachListener(final Long obj) {
		for (final Pair pair : (List<Pair>) this.listeners) {
			if (pair.first.equals(obj)) {
				// The loop breaks right after changing the list, since continuing the for-each
				// over a modified ArrayList would throw ConcurrentModificationException.
				this.listeners.remove(pair);
				this.listeners.add(new Pair(obj, null));
				break;
			}
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || this.getClass() != o.getClass()) {
			return false;
		}
		final ThumbnailRequest thumbnailRequest = (ThumbnailRequest) o;
		// Sizes compare by value: items read at different times hold their own PreviewSize objects.
		return this.item.uniqueKey.equals(thumbnailRequest.item.uniqueKey)
				&& ((this.size == null && thumbnailRequest.size == null)
						|| (this.size != null && thumbnailRequest.size != null && this.size.toKey().equals(thumbnailRequest.size.toKey())));
	}

	public final void addListener(final Long n, final ThumbnailListener thumbnailListener) {
		this.listeners.add(new Pair(n, thumbnailListener));
	}

	public final void addListeners(final List c) {
		this.listeners.addAll(c);
	}

	/**
	 * Consistent with equals: equal requests share the same size key, or both have no size and the
	 * same item key, so their hashes match.
	 */
	@Override
	public int hashCode() {
		if (this.size != null) {
			return this.size.toKey().hashCode();
		}
		return this.item.uniqueKey.hashCode();
	}

	public final void finish(final ThumbnailCache thumbnailCache, boolean b) {
		final File file = new File(this.originalUri.getPath());
		final File file2 = new File(this.tempUri.getPath());
		// A failed rename deletes the temporary file and turns the outcome into a failure, so the
		// cache then deletes the final path and reports null to listeners.
		final boolean renameTo = file2.renameTo(file);
		if (!renameTo) {
			Logger.error("TAG", "Renaming finished file failed.");
			file2.delete();
			b = false;
		}
		// The set means a listener attached under several ids is notified only once.
		final HashSet<ThumbnailListener> hashSet = new HashSet<ThumbnailListener>();
		for (final Pair pair : (List<Pair>) this.listeners) {
			if (pair.second == null) {
				continue;
			}
			hashSet.add((ThumbnailListener) pair.second);
		}
		thumbnailCache.onDownloadComplete(this.item, this.size, file, b, hashSet);
	}

}
