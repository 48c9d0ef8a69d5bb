/*
 * Receives the outcomes of history requests. Every method has an empty body, so a subclass
 * overrides only the callbacks it needs, and each call names the transport, login and dialog.
 */
package de.evrizo.im.history;

import de.evrizo.im.model.Message;

import java.util.List;

public class HistoryDownloadListener {

    public void historyLoadSuccessful(char tr, String lgn, String dialogId) {

    }

    public void historyLoadFailed(char tr, String lgn, String dialogId) {

    }

    public void historySearchDatesReceivedSuccessful(
            char tr,
            String lgn,
            String dialogId,
            List<HistoryDate> dates) {

    }

    public void historySearchMessagesWithPhraseLoadSuccessful(
            char tr,
            String lgn,
            String dialogId,
            List<Message> messages,
            String phrase) {

    }
}
