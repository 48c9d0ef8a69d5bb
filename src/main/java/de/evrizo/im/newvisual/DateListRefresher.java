package de.evrizo.im.newvisual;

import de.evrizo.im.history.HistoryDate;

/**
 * Fills the dates list of the activity with the found occurrences
 *
 */
class DateListRefresher implements Runnable {

	/** Activity with result of the history search inside */
	SearchInHistoryActivity activity;
	
	/**
	 * @param activity - activity with result of the history search inside 
	 */
	DateListRefresher(final SearchInHistoryActivity activity) {
		this.activity = activity;
	}
	
	/** Copy temp list with dates to results */
	public void run() {
		// Appends to the adapter without clearing it. An empty occurances list shows the "Nothing
		// found" block.
		for (int i = 0; i <= activity.occurances.size() - 1; i++) {
			HistoryDate date = activity.occurances.get(i);
			activity.mDateAdapter.add(date);
		}
		activity.mDateAdapter.notifyDataSetChanged();
		activity.actualiseVisibilityBySearchResults(activity.occurances.isEmpty());
	}
	
}
