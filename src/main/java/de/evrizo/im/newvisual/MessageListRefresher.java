package de.evrizo.im.newvisual;

import de.evrizo.im.model.Message;

/**
 * Fills the messages list of the activity with the found messages
 *
 */
class MessageListRefresher implements Runnable {

	/** Activity with result of the history search inside */
	SearchInHistoryActivity activity;
	
	/**
	 * @param activity - activity with result of the history search inside 
	 */
	MessageListRefresher(final SearchInHistoryActivity activity) {
		this.activity = activity;
	}
	
	/** Copy temp list with messages to results */
	public void run() {
		// Appends to the adapter without clearing it, so running this twice shows every message
		// twice.
		for (int i = 0; i <= activity.messages.size() - 1; i++) {
			Message message = activity.messages.get(i);
			activity.mlAdapter.add(message);
		}
		activity.mlAdapter.notifyDataSetChanged();
	}
	
}
