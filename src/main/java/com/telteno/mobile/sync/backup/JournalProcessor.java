/*
 * Base for reading a server journal page by page through FsioSessionWrapper. reset clears the
 * position and calls requestNext. That call either finishes, by calling onJournalComplete and
 * reporting fetchedCount to the callback, or sends a request built from lastId and maxId.
 * JournalResponseHandler then moves lastId and maxId on and hands each page to onJournalPage. The
 * handler sends no follow-up itself, so the next page is fetched only when requestNext is called
 * again.
 */
package com.telteno.mobile.sync.backup;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.JournalCommand;
import com.telteno.mobile.backend.media.JournalResponse;
import com.telteno.mobile.sync.util.Logger;

import java.util.List;

public abstract class JournalProcessor {

  protected final JournalCallback callback;

  private final FsioSessionWrapper requestor;
  protected Long lastId;
  protected Long maxId;
  protected int totalCount;
  protected final String tag;
  private final List entries;
  int fetchedCount = 0;
  /**
   * Set when a request is sent and cleared by the handler after a successful page. It is kept
   * after a failure, so cancelPending can still reach it.
   */
  JournalCommand pendingRequest;

  public JournalProcessor(List entries, String tag, JournalCallback callback, FsioSessionWrapper requestor) {
    this.entries = entries;
    this.tag = tag;
    this.callback = callback;
    this.requestor = requestor;
  }

  protected void reset() {
    lastId = null;
    maxId = null;
    requestNext();
  }

  protected abstract void onJournalPage(JournalResponse response);

  protected final void requestNext() {
    Logger.debug("FsioJournalProcessorBase", "send next, last: " + lastId + ", max: " + maxId);
    if (hasReachedEnd()) {
      onJournalComplete();
      callback.onBatchDone(fetchedCount);
    } else {
      pendingRequest = createRequest(lastId, maxId);
      requestor.sendRequest(pendingRequest, new JournalResponseHandler(this));
    }
  }

  protected void onJournalComplete() {
    Logger.debug("FsioJournalProcessorBase", "All journal entries fetched. New journal MAX: " + maxId);
  }

  protected final boolean hasReachedEnd() {
    // A null lastId means not started. The end is reached when lastId is negative or lastId + 1 >=
    // maxId. For example, lastId 99 and maxId 100 ends the run. A journal answered without
    // journal_max leaves maxId null and ends after its first page.
    return lastId != null && (maxId == null || lastId + 1 >= maxId || lastId < 0);
  }

  protected JournalCommand createRequest(Long lastId, Long maxId) {
    return new JournalCommand(lastId, maxId, true, entries, entries);
  }

  protected boolean isSingleFetch() {
    return false;
  }

  public void cancelPending() {
    if (pendingRequest != null) {
      requestor.cancelRequest(pendingRequest);
    }
  }
}
