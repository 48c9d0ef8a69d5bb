/*
 * Lets the user search one dialog's history by phrase, then browse the matching dates and the
 * messages of a chosen date. Typing three or more characters, or pressing Enter, schedules
 * mUpdateHistoryListTask on IMplusApp.mHandler, which asks HistoryDownloader for the dates that
 * contain the phrase. Answers come back through historyListener, and each callback posts its view
 * work to the same handler and closes the progress dialog opened by showWaitDialog. Picking a
 * date, or getting exactly one date back, loads that date's messages into the chat list. The
 * occurances and messages lists are package-private so DateListRefresher and MessageListRefresher
 * can copy them into the adapters.
 */
package de.evrizo.im.newvisual;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.history.HistoryDate;
import de.evrizo.im.history.HistoryDownloadListener;
import de.evrizo.im.history.HistoryDownloader;
import de.evrizo.im.history.HistorySearchDateAdapter;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.DialogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * An activity for searching in conversation history
 * 
 */
public class SearchInHistoryActivity extends IMplusActivity {

	/**
	 * Result of the last message search; cleared and refilled in the message callback, while
	 * mlAdapter itself is cleared earlier, in loadHistoryForDate.
	 */
	ArrayList<Message> messages = new ArrayList<Message>();
	HistorySearchDateAdapter mDateAdapter;
	ChatMessageAdapter mlAdapter;
	/** Current search phrase entered in history lookup */
	private String phraze;

	/**
	 * Contact owning the dialog; stays null when there is no dialog or the owner is not in the
	 * contact list, and is handed as-is to mlAdapter.updateCle.
	 */
	private ContactListElement cle;

	/**
	 * Resolved from the DIALOG_ID extra and may stay null; it is passed to every HistoryDownloader
	 * request, and its ID filters incoming date results.
	 */
	private DialogContent dialog;

	/**
	 * Sorted dates of the last search that found more than one date; it stays empty when zero or
	 * one date comes back.
	 */
	LinkedList<HistoryDate> occurances = new LinkedList<HistoryDate>();

	private ListView chatView;

	private ListView datesView;

	private EditText historySearchBox;
	/**
	 * Kept so onResume can remove the previous watcher before adding a new one; otherwise every
	 * resume would stack another watcher and searches would be scheduled several times.
	 */
	private TextWatcher searchWatcher;

	/** Toast for fast notifying*/
	private Toast shownToast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeUtils.onActivityCreateSetTheme(this);
		final Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
		String dialogTitle = "";
		// Without a DIALOG_ID extra, dialog and cle stay null and the title gets an empty suffix.
		if (extras != null && extras.containsKey("DIALOG_ID")) {
			dialog = DialogManager.getDialogByKey(extras.getString("DIALOG_ID"));
			if (dialog != null) {
				final String ownerDialog = dialog.getCleOwnerDialog();
				if (ownerDialog != null && IMplusApp.getContactList().containsKey(ownerDialog)) {
					cle = IMplusApp.getContactList().get(ownerDialog);
				}
				if (cle != null) {
					// Conferences are titled by their topic, other dialogs by the contact's name.
					dialogTitle = dialog.isConference() ? dialog.getTopic() : cle.getName();
				}
			}

		}
		setContentView(de.evrizo.impluslite.R.layout.history);
		setTitle(getString(R.string._message_history) + " " + dialogTitle);

		// dates list
		historySearchBox = ((EditText)findViewById(de.evrizo.impluslite.R.id.history_filter)); 
		historySearchBox.requestFocus();

		// Starts empty; entries are added only by the date callback or DateListRefresher.
		mDateAdapter = new HistorySearchDateAdapter(this, 0, new ArrayList<HistoryDate>());
		datesView = ((ListView)findViewById(de.evrizo.impluslite.R.id.dates_view));

		datesView.setAdapter(mDateAdapter); 

		// a click on a date loads the messages of that date
		datesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				final HistoryDate historyDate = mDateAdapter.getItem(position);
				// The phrase comes from the stored HistoryDate, not from the search box, so the
				// loaded messages match the search that found this date even if the box was edited
				// since.
				loadHistoryForDate(historyDate.getStartTime(), historyDate.getEndTime(), historyDate.getPhrase());

			}
		});


		// messages list
		mlAdapter = new ChatMessageAdapter(this, 0, new ArrayList<Message>());
		mlAdapter.updateCle(cle);
		chatView = (ListView)findViewById(de.evrizo.impluslite.R.id.chat_view);
		chatView.setAdapter(mlAdapter);
		// Initial state shows the messages layout and hides the dates layout, the empty-history
		// notice and the load panel.
		findViewById(de.evrizo.impluslite.R.id.empty_history_notyf).setVisibility(View.GONE);
		findViewById(de.evrizo.impluslite.R.id.load_history).setVisibility(View.GONE);
		findViewById(de.evrizo.impluslite.R.id.chat_layout).setVisibility(View.VISIBLE);
		findViewById(de.evrizo.impluslite.R.id.dates_layout).setVisibility(View.GONE);
		findViewById(de.evrizo.impluslite.R.id.messages_layout).setVisibility(View.VISIBLE);
	}	

	/**
	 * Attaches the listeners that start the search from the search field
	 */
	@Override
	protected void onResume() {
		super.onResume();

		historySearchBox.removeTextChangedListener(searchWatcher);
		historySearchBox.addTextChangedListener(searchWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				// Debounce: each edit of three or more characters that differs from the last
				// searched phrase cancels the pending task and reposts it one second later. Typing
				// "hel", "hell", "hello" quickly runs a single search for "hello". Dropping below
				// three characters cancels any pending search; phraze only changes when the task
				// actually runs.
				if (!StringUtils.equals(phraze, s.toString()) && s.length() >= 3) {
					IMplusApp.mHandler.removeCallbacks(mUpdateHistoryListTask);
					IMplusApp.mHandler.postDelayed(mUpdateHistoryListTask, 1000);
				} else if (s.length() < 3) {
					IMplusApp.mHandler.removeCallbacks(mUpdateHistoryListTask);
				}
			}

			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}
		});

		historySearchBox.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {

				boolean eventConsumed = false;
				boolean shiftPressed = false;

				// shift check
				if (IMplusApp.isTabletUI()) {

					if (event.isShiftPressed()) {
						shiftPressed = true;
					}
					
					if (safeCheckIsCtrlPressedAPI11(event)) {
						shiftPressed = true;
					}
					
				}

				// A plain Enter on key down removes any pending debounced run and posts the task
				// at once, so the search does not run twice.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER: {
							if (!shiftPressed) {
								IMplusApp.mHandler.removeCallbacks(mUpdateHistoryListTask);
								IMplusApp.mHandler.post(mUpdateHistoryListTask);
								eventConsumed = true;
							}
							break;
						}
					}
				}
				// Returning false for every other key leaves it to the EditText.
				return eventConsumed;
			}

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			private boolean safeCheckIsCtrlPressedAPI11(final KeyEvent event) {
				boolean result = false;
				try {
					if (event.isCtrlPressed()) {
						result = true;
					}
				} catch (Exception ex) {
					result = false;
				}
				return result;
			}
		}); 
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedState) {
		super.onRestoreInstanceState(savedState); 
		if (savedState != null) {
			if (savedState.getBoolean("SearchFieldShown")) {
				historySearchBox.setSelection(historySearchBox.length());
				historySearchBox.requestFocus();
				phraze = savedState.getString("SearchString");
				mlAdapter.setSearchPhraze(phraze);
				mlAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {	
		// These two keys are the ones onRestoreInstanceState reads back.
		outState.putBoolean("SearchFieldShown", historySearchBox.isShown());
		outState.putString("SearchString", phraze);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Depending on the search performed was there any hit(date) for search phrase or not
	 * alter state of "Nothing found" block 
	 */
	final void actualiseVisibilityBySearchResults(final boolean empty) {
		// Called with true when the search found no date: hides the dates list and shows
		// empty_view. With false, it does the reverse. DateListRefresher calls it too.
		if (empty) {
			datesView.setVisibility(View.GONE);
			findViewById(de.evrizo.impluslite.R.id.empty_view).setVisibility(View.VISIBLE);
		} else {
			datesView.setVisibility(View.VISIBLE);
			findViewById(de.evrizo.impluslite.R.id.empty_view).setVisibility(View.GONE);
		}
	}

	/** Task for history list updating */
	private Runnable mUpdateHistoryListTask = new Runnable() {
		// Stores the box text as phraze, which the watcher compares against. A non-empty phrase
		// opens the wait dialog, clears old dates and starts the asynchronous date search. An
		// empty phrase only clears the dates. Any exception closes a shown progress dialog.
		public void run() {
			try {
				phraze = historySearchBox.getText().toString();
				// Searching for dates when search string occurs
				if (StringUtils.isNotEmpty(phraze)) {
					showWaitDialog();
					mDateAdapter.clear();
					// The answer arrives later in
					// historyListener.historySearchDatesReceivedSuccessful.
					HistoryDownloader.searchInDialogHistory(dialog, 5, phraze, historyListener);
				}  else {
					mDateAdapter.clear();
				}
			} catch (Exception ex) {
				if (progressDialog != null) progressDialog.dismiss();
			}
		}
	};

	/**
	 * Loading history for selected date
	 * @param start - date of history beginning to load 
	 * @param end - date to be the end of load history dialog
	 * @param requestedPhrase - phrase to search for
	 */
	private void loadHistoryForDate(final long start, final long end, final String requestedPhrase) {

		// Opens the wait dialog and clears the shown messages before the request; the result
		// arrives in historySearchMessagesWithPhraseLoadSuccessful.
		showWaitDialog();
		mlAdapter.clear();
		HistoryDownloader.loadHistoryForDateAndSearchString(dialog, start, end, requestedPhrase, historyListener);

	}

	/** Listening history manager calls */
	private HistoryDownloadListener historyListener = new HistoryDownloadListener() {

		@Override
		public void historyLoadFailed(char transport, String contactName, String dialogId) {
			Logger.d("Dialog history "+dialogId+" transport"+transport+" for "+contactName+" failed to load");
			// All view work in these callbacks is posted to IMplusApp.mHandler instead of being
			// done in the callback itself.
			IMplusApp.mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Errors from closing the dialog are swallowed so the failure toast still
					// appears; shownToast is replaced by the toast Informer returns.
					try {
						progressDialog.cancel();
						progressDialog.dismiss();
					} catch (Throwable t) {

					}
					shownToast = Informer.showNormalToast(SearchInHistoryActivity.this, shownToast, getString(R.string.history_load_failed), Toast.LENGTH_SHORT, Gravity.BOTTOM, 0, 0); 
				}
			});
		}

		@Override
		public void historySearchMessagesWithPhraseLoadSuccessful(char transport, String contactName, String dialogId, final List<Message> historyMessages, final String phrase) {
			Logger.d("Dialog history "+dialogId+" transport "+transport+" for "+contactName+" for search were loaded");
			IMplusApp.mHandler.post(new Runnable() {

				@Override
				public void run() {

					mlAdapter.setSearchPhraze(phrase);

					messages.clear();

					int firstEntryIndex = 0;
					int index = 0;

					if (historyMessages != null && mlAdapter != null) {

						// Matching is case-insensitive, and the loop overwrites firstEntryIndex on
						// every hit, so it ends on the last matching message. Hits at 2 and 7
						// leave 7; a single hit at 0, or no hit, leaves 0.
						for (index = 0; index <= historyMessages.size() - 1; index++) {
							Message message = historyMessages.get(index);
							if (message.getText().toLowerCase().contains(phrase.toLowerCase())) {
								firstEntryIndex = index;
							}
							messages.add(message);
							mlAdapter.add(message);
						}

					}

					mlAdapter.notifyDataSetChanged();

					try {
						progressDialog.cancel();
						progressDialog.dismiss();
					} catch (Throwable t) {

					}

					// A nonzero hit index selects the row above it, so a hit at 7 selects row 6.
					// Otherwise the last row (getCount() - 1) is selected. Focus then returns to
					// the search box.
					synchronized (SearchInHistoryActivity.this) {
						if (historyMessages != null && !historyMessages.isEmpty()) {
							index = mlAdapter.getCount() - 1;
							// set selection just above the last hit or to bottom of list
							chatView.setSelection(firstEntryIndex != 0 ? firstEntryIndex - 1 : index);
							chatView.requestFocus(index);
							historySearchBox.requestFocus();
						}
					}

					// Switches to the messages layout and hides the keyboard.
					showMessages();
				}
			});
		}

		@Override
		public void historySearchDatesReceivedSuccessful(char transport, String contactName, String dialogId, final List<HistoryDate> dates) {

			// Only results for the current dialog are shown; results for any other dialog just
			// close the progress dialog.
			if (dialog != null && StringUtils.equals(dialog.getDialogID(), dialogId)) {

				Logger.d("Dates for " + dialogId+" transport" + transport + " for " + contactName + " were loaded");
				IMplusApp.mHandler.post(new Runnable() {

					@Override
					public void run() {
						try {
							progressDialog.cancel();
							progressDialog.dismiss();
						} catch (Throwable t) {

						}

						// Cleared on every result, while mDateAdapter was already cleared when the
						// search started.
						occurances.clear();

						if (dates.isEmpty()) {
							actualiseVisibilityBySearchResults(true);
						} else {
							actualiseVisibilityBySearchResults(false);
							// A single date skips the list and loads its messages directly. The
							// dates layout shown below stays visible until the message callback
							// switches to messages.
							if (dates.size() == 1) {
								HistoryDate historyDate = dates.get(0);
								loadHistoryForDate(historyDate.getStartTime(), historyDate.getEndTime(), historyDate.getPhrase());
							} else {

								// Sorts by start time, oldest first. Equal start times yield -1 in
								// both directions, and a null element compares as 0.
								Collections.sort(dates, new Comparator<HistoryDate>() {

									@Override
									public int compare(final HistoryDate lhs, final HistoryDate rhs) {
										int result = 0;
										if ((lhs != null) && (rhs != null)) {
											if (lhs.getStartTime() > rhs.getStartTime()) {
												result = 1;
											} else {
												result = -1;
											}
										}
										return result;
									}

								});

								int index = 0;
								// Each date goes both into occurances and into the adapter,
								// followed by a single notifyDataSetChanged.
								for (index = 0; index <= dates.size() - 1; index++) {
									HistoryDate date = dates.get(index);

									occurances.add(date);
									mDateAdapter.add(date);
								}
								mDateAdapter.notifyDataSetChanged();
							}
						}

						showDates();						
					}
				});
			} else {
				// The text "null" is used only for the log line when no dialog is set.
				String currentDialogID = dialog != null ? dialog.getDialogID() : "null";
				Logger.d("Loaded history for "+dialogId+ " current dialog is "+currentDialogID);
				IMplusApp.mHandler.post(new Runnable() {

					@Override
					public void run() {
						try {
							progressDialog.cancel();
							progressDialog.dismiss();
						} catch (Throwable t) {

						}
					}
				});
			}
		}

	};

	/** Progress dialog, that should be shown during history load process */ 
	private SafeProgressDialog progressDialog; 
	
	/** Show wait dialog  */
	private void showWaitDialog() { 		
		// Each call dismisses any previous dialog, then creates a new one and replaces the
		// reference.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Cancelable, so the user can close it early; the callbacks later cancel and dismiss it
		// inside try blocks that ignore errors.
		progressDialog = new SafeProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading_message_history));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	} 

	/** When back button pressed while messages are shown, returns to the dates list */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Back while the messages layout is visible returns to the dates and consumes the key;
		// otherwise the default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (findViewById(de.evrizo.impluslite.R.id.messages_layout).isShown()) {
				showDates();
				return true;
			}
		} 
		return super.onKeyDown(keyCode, msg);
	}
	
	/** Shows dates list and hides messages list */
	private void showDates() {
		findViewById(de.evrizo.impluslite.R.id.dates_layout).setVisibility(View.VISIBLE);
		findViewById(de.evrizo.impluslite.R.id.messages_layout).setVisibility(View.GONE);
	}
	
	/** Shows messages list and hides other elements */
	private void showMessages() {
		findViewById(de.evrizo.impluslite.R.id.dates_layout).setVisibility(View.GONE);
		findViewById(de.evrizo.impluslite.R.id.messages_layout).setVisibility(View.VISIBLE);
		hideKeyboard();
	}
	
	/**
     * Focuses the given view and shows the keyboard after a short delay.
     */
    public void showKeyboard(final View textViewToShow) {
        // Waits 100 ms, then focuses the view and toggles the soft input with SHOW_FORCED; a
        // missing InputMethodManager is skipped.
        IMplusApp.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                textViewToShow.requestFocus();
                final InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (manager != null) {
                    manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        }, 100);
    }
    
    /**
     * Hides keyboard opened for entering search phrase
     */
    private void hideKeyboard() {
    	
    	// With no focused view there is no window token to use, so nothing is hidden.
    	final View view = getCurrentFocus();
    	
    	if (view != null) {
    	    final InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	    manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	}   
    	
    }
	
}
