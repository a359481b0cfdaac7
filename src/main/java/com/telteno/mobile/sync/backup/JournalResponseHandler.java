/*
 * Listener for one journal request that writes the result back into its JournalProcessor. A
 * successful page adds its items to fetchedCount, sets maxId from the first response's
 * journal_max, advances lastId and passes the page to onJournalPage. A failure is reported to the
 * callback as an SmsException carrying a readable error message.
 */
package com.telteno.mobile.sync.backup;

import com.telteno.mobile.backend.media.JournalCommand;
import com.telteno.mobile.backend.media.JournalResponse;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.sms.SmsException;
import com.telteno.mobile.sync.util.Logger;

import java.util.List;

final class JournalResponseHandler implements RequestListener {
  final JournalProcessor owner;
  
  JournalResponseHandler(JournalProcessor owner) {
    this.owner= owner;
  }

  @Override
  public final void onRequestDone(BackendRequest request) {
    if (request.isSuccessful()) {
      final JournalResponse response = ((JournalCommand) request).getResult();
      Long maxJournalId = response.getMaxJournalId();
      if (maxJournalId != null && maxJournalId < 0) {
          Logger.info("FsioJournalProcessorBase", "empty journal received, all done");
      }

      int total = response.getTotal();
      final List items = response.getItems();
      owner.fetchedCount += items.size();
      Long journalMax = response.getJournalMax();

      if (owner.maxId == null) {
        owner.maxId = journalMax;
        // In single-fetch mode the first response only fixes maxId; lastId, pendingRequest and
        // onJournalPage are left untouched.
        if (owner.isSingleFetch()) {
          return;
        }
      }

      if (!items.isEmpty()) { // check if list is empty
        // A negative id stored here also ends the run, because hasReachedEnd treats a lastId below
        // zero as finished.
        owner.lastId = maxJournalId;

        if (total > 0) {
          Logger.info("FsioJournalProcessorBase", "total in response: " + total);
          if (owner.totalCount == 0) {
            Logger.info("FsioJournalProcessorBase", "total in whole journal: " + total);
            owner.totalCount = total;
          }
        }
      } else {
        // An empty page sets lastId to maxId, which ends the run when maxId is set: with maxId
        // 100, lastId becomes 100, and 101 >= 100.
        owner.lastId = owner.maxId;
      }
      owner.pendingRequest = null;
      owner.onJournalPage(response);
    } else {
      Logger.warning("FsioJournalProcessorBase", "Failure: " + request.getFailure());
      owner.callback.onError(new SmsException(ErrorMessages.getErrorMessage(SyncApplication.getAppContext(),
          request.getFailure())));
    }
  }
}
