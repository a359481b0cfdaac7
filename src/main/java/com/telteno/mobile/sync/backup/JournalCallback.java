package com.telteno.mobile.sync.backup;

/**
 * Receives progress and outcome from a journal run. onBatchDone ends a successful run, and onError
 * a failed one.
 */
public interface JournalCallback {
  /**
   * Reports progress of the update.
   *
   * @param firstId ID of the first journal entry in the update
   * @param totalCount Total number of items in the update
   */
  public abstract void onProgress(int firstId, int totalCount);

  /**
   * Indicates the update failed.
   *
   * @param e Update failure details
   */
  public abstract void onError(Exception e);

  /**
   * Indicates all journal entries have been fetched.
   *
   * @param totalFetched Number of journal entries fetched
   */
  public abstract void onBatchDone(int totalFetched);
}
