/*
 * Shows the stored messages of one conversation in a chat-style list and lets the user copy,
 * clear, export or download more of that history. onCreate resolves the conversation and starts a
 * background loader; the loaders fetch messages off the UI thread and post Runnables to
 * IMplusApp.mHandler, which fill the adapter and set the layer visibility. Further pages load
 * lazily: when the adapter renders lastAddedMessage, getViewCalledFor fetches the next database
 * page bounded by dateFrom. The background threads and the UI tasks share messages,
 * messagesFromDB, dateFrom, lastAddedMessage and countRecordsInDB. A download from the IM service
 * goes through HistoryDownloader, whose listener reloads the whole list on success.
 */
package de.evrizo.im.newvisual;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.history.HistoryDownloadListener;
import de.evrizo.im.history.HistoryDownloader;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.ChatMessageAdapterListener;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.ThreadWithStatusCode;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.HistoryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

/**
 * History of the specified dialog
 * 
 */

public class HistoryActivity extends IMplusActivity implements ChatMessageAdapterListener {

	/**
	 * Number of stored messages for this conversation; while the loaded list is shorter, the
	 * loading placeholder is shown and more pages are fetched, and the email and SD exports only
	 * run when it is above zero.
	 */
	private int countRecordsInDB;

	// downloading history from IM service
	private HistoryDownloadListener historyListener = new HistoryDownloadListener() {

		// Runs on the downloader's side and hands the work to the UI handler, because it touches
		// the adapter. It resets dateFrom to Long.MAX_VALUE so the next database read starts again
		// from the newest end, empties the list and recounts, since the download may have added
		// records. The wait dialog opened by loadHistory is closed later by
		// HistoryAdapterUIThreadLoader.
		@Override
		public void historyLoadSuccessful(char transport, String login, String dialogKey) {
			Logger.d("Dialog history " + dialogKey + " transport" + transport + " for " + login + " was loaded");
			IMplusApp.mHandler.post(new Runnable() {
				@Override
				public void run() {
					dateFrom = Long.MAX_VALUE;
					if (null != mlAdapter) {
						mlAdapter.clear();
					}
					countRecordsInDB = MessageManager.getInstance().countMessagesInDB(cle, dialog);
					startHistoryLoader();
				}
			});
		}

		// On failure the list shown is left as it was; only the wait dialog is closed and a short
		// toast appears at the bottom.
		@Override
		public void historyLoadFailed(char transport, String login, String dialogKey) {
			Logger.d("Dialog history " + dialogKey + " transport" + transport + " for " + login + " failed to load");
			IMplusApp.mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						progressDialog.cancel();
						progressDialog.dismiss();
					} catch (Throwable e) {
						/*
						 * Just to be sure that dialog won't kill the application
						 */
					}
					// The toast returned by the helper is kept in shownToast and passed back in on
					// the next call.
					shownToast = Informer.showNormalToast(HistoryActivity.this, shownToast,
							getString(R.string.history_load_failed), Toast.LENGTH_SHORT, Gravity.BOTTOM, 0, 0);
				}
			});
		}
	};

	// whether history is empty, used for layers visibility configuration
	private boolean historyIsEmpty = true;

	// Opened conversation
	private ContactListElement cle = null;

	// Opened dialog
	private DialogContent dialog;

	// Chat View for displaying history
	private ListView chatView = null;

	// View which is shown when history is empty
	private TextView emptyView = null;

	// Load history button view
	private Button loadHistoryButtonView = null;

	// Last date of the message loaded from DB - timestamp, date
	private long dateFrom = Long.MAX_VALUE;

	// List of messages which should be inserted in ChatView
	private LinkedList<Message> messages;
	/**
	 * Page fetched by the next-part loader thread and read afterwards by HistoryAdapterDBLoader on
	 * the UI thread.
	 */
	private LinkedList<Message> messagesFromDB;
	/**
	 * Topmost message loaded so far; rendering it through getViewCalledFor starts the next page.
	 * It is null while a page is being fetched, so repeated renders of the same row start no
	 * second load.
	 */
	private Message lastAddedMessage;

	// Adapter which is used for displaying of the messages
	private ChatMessageAdapter mlAdapter;

	// Placeholder shown at the top of the chat view while more history can be loaded
	private Message msgHistoryLoading = null;

	// Progress dialog for showing a message while loading history
	private SafeProgressDialog progressDialog;

	/**
	 * Last toast shown by the failure callback.
	 */
	private Toast shownToast;

	/**
	 * The TargetApi annotation lets invalidateOptionsMenu be called behind this wrapper; it is
	 * only called for the tablet UI, and it makes onPrepareOptionsMenu run again so the menu
	 * follows historyIsEmpty.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void invalidateOptionsMenuAPI11() {
		invalidateOptionsMenu();
	}

	/**
	 * Resolves the conversation from the extras: a DIALOG_ID is looked up first and its owner
	 * contact taken from the contact list; otherwise a cleKey gives the contact and its dialog.
	 * The title uses the topic for a conference and the contact name otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView, which is the point where it takes effect on
		// the inflated layout.
		ThemeUtils.onActivityCreateSetTheme(this);

		Bundle bun = null;
		if (null != getIntent()) {
			bun = getIntent().getExtras();
		}

		cle = null;
		String dialogTitle = "";
		if (null != bun) {
			if (bun.containsKey("DIALOG_ID")) {
				dialog = DialogManager.getDialogByKey(bun.getString("DIALOG_ID"));
				if (null != dialog) {
					String cleKey = dialog.getCleOwnerDialog();
					if (cleKey != null && IMplusApp.getContactList().containsKey(cleKey)) {
						cle = IMplusApp.getContactList().get(cleKey);
					}
					if (cle != null) {
						dialogTitle = dialog.isConference() ? dialog.getTopic() : cle.getName();
					}
				}
			} else if (bun.containsKey("cleKey")) {
				cle = IMplusApp.getContactList().getElement(bun.getString("cleKey"));
				if (cle != null) {
					dialogTitle = cle.getName();
					dialog = DialogManager.getDialog(cle.getKey(), null);
				}
			}
		}

		// Both the contact and the dialog are needed by every loader and menu action, so without
		// them the activity ends; the return stops before any view is inflated.
		if (cle == null || dialog == null) {
			Informer.buildToast(getString(R.string.history), getString(R.string.history_is_empty),
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setContentView(de.evrizo.impluslite.R.layout.history);

		Toolbar toolbar = (Toolbar) findViewById(de.evrizo.impluslite.R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(getString(R.string._message_history) + " " + dialogTitle);

		// search box is not used in history view
		findViewById(de.evrizo.impluslite.R.id.search_box).setVisibility(View.GONE);

		// Placeholder row whose text is the loading string; it is inserted at the top while more
		// records remain and removed before each new page is put in.
		msgHistoryLoading = new Message(
				"msgId",
				(byte) 2,
				"cleKey",
				"lgn",
				'?',
				"name",
				getString(R.string.loading_message_history),
				Long.MAX_VALUE,
				true,
				true
		);

		// The wait dialog stays up until HistoryAdapterUIThreadLoader has filled the list.
		showWaitDialog();

		// Creating chat message adapter
		mlAdapter = new ChatMessageAdapter(this, 0, new ArrayList<Message>());

		// Setting to the adapter the cle which is used for obtaining
		// avatars for user messages
		mlAdapter.updateCle(cle);
		// The adapter reports each rendered message through getViewCalledFor, which drives the
		// lazy paging.
		mlAdapter.setCallback(this);

		// Initializing chat view
		chatView = (ListView) findViewById(de.evrizo.impluslite.R.id.chat_view);
		chatView.setAdapter(mlAdapter);

		// layers
		emptyView = (TextView) findViewById(de.evrizo.impluslite.R.id.empty_history_notyf);

		loadHistoryButtonView = (Button) findViewById(de.evrizo.impluslite.R.id.load_history);

		// The download button appears only when the history service is not disabled and the
		// account's transport is connected; in every other case it is hidden.
		if (!SettingsManager.isHistoryServiceDisabled()) {
			if (getLoadAndSearchVisibility()) {
				loadHistoryButtonView.setVisibility(View.VISIBLE);
			} else {
				loadHistoryButtonView.setVisibility(View.GONE);
			}
		} else {
			loadHistoryButtonView.setVisibility(View.GONE);
		}
		// A click opens the button's own context menu (registered below), which lists the time
		// intervals handled by onContextItemSelected.
		loadHistoryButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// It opens context menu with selection of
				// time interval
				loadHistoryButtonView.showContextMenu();
			}
		});

		actualizeLayersVisibility();

		// Counted on the UI thread before the first page loads; the loaders compare against it to
		// decide whether more pages exist.
		countRecordsInDB = MessageManager.getInstance().countMessagesInDB(cle, dialog);

		Logger.d("Creating HistoryActivity, msgCntInDB: " + countRecordsInDB + ", cle: " + cle + ", dialog: " + dialog);

		messages = null;

		if (messages != null && messages.size() > 0) {
			if (null != mlAdapter) {
				IMplusApp.mHandler.post(new HistoryAdapterUIThreadLoader());
			}
		} else {
			// Loads the first page on a background thread.
			startHistoryLoader();
		}

		// Both views share onCreateContextMenu, which tells them apart by the view passed in.
		registerForContextMenu(chatView);
		registerForContextMenu(loadHistoryButtonView);
	}

	/**
	 * Any exception, including one from a missing descriptor, gives false, so the download and
	 * search entries stay hidden.
	 */
	private boolean getLoadAndSearchVisibility() {
		try {
			return IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin()).isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Each call builds a new dialog and replaces the reference, so the later cancel and dismiss
	 * act on the one shown most recently. It can be cancelled by the user.
	 */
	private void showWaitDialog() {
		progressDialog = new SafeProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading_message_history));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	/**
	 * Loads history on a background thread and posts it to the UI thread
	 */
	private void startHistoryLoader() {
		// Fills messages from the dialog held in memory when saving history is disabled, and
		// otherwise with one database page chosen by dateFrom, then posts
		// HistoryAdapterUIThreadLoader.
		final Thread container = new Thread("history-loader") {
			@Override
			public void run() {
				// The dialog is looked up again through DialogManager so the current message
				// vector is read.
				if (!SettingsManager.isSaveHistoryEnabled()) {
					messages = new LinkedList<Message>();
					Vector<Message> msgs = null;
					if (cle != null) {
						DialogContent DC = DialogManager.getDialog(cle.getKey(), dialog.getDialogKey());
						if (null != DC) {
							msgs = DC.getMessages();
						}
					} else {
						DialogContent DC = DialogManager.getDialogByKey(dialog.getDialogKey());
						if (null != DC) {
							msgs = DC.getMessages();
						}
					}
					if (msgs != null) {
						// Inserting each element at index 0 reverses the order: a vector [a, b, c]
						// becomes [c, b, a]. HistoryAdapterUIThreadLoader adds from the end back
						// to the start, so the screen shows a, b, c again.
						for (int i = 0; i < msgs.size(); i++) {
							messages.add(0, msgs.get(i));
						}
					}
				} else {
					messages = MessageManager.getInstance().getMessagesFromDB(cle, dialog, dateFrom);
				}

				if (messages != null && !messages.isEmpty()) {
					// dateFrom takes the date of the list's last element, the message shown
					// topmost, so the next page query continues from there.
					dateFrom = messages.getLast().getDate();
					Logger.d("getMessagesFromDB() returns not empty list, cnt: " + messages.size());
				} else {
					Logger.d("getMessagesFromDB() returns empty list for cle: " + cle + ", dlg: " + dialog
							+ ", dateFrom: " + dateFrom);
				}

				// mlAdapter is null once onDestroy has run, so a result that arrives late is
				// dropped.
				if (messages != null && null != mlAdapter) {
					IMplusApp.mHandler.post(new HistoryAdapterUIThreadLoader());
				}
			}
		};
		container.start();
	}

	/**
	 * Actualizes visibility of layers
	 */
	public void actualizeLayersVisibility() {
		// Empty history shows only the notice and, if the service is enabled, the download button
		// depending on connection; otherwise the chat and message layouts are shown. The dates
		// layout is hidden in both branches.
		if (historyIsEmpty) {
			emptyView.setVisibility(View.VISIBLE);
			if (!SettingsManager.isHistoryServiceDisabled()) {
				if (getLoadAndSearchVisibility()) {
					loadHistoryButtonView.setVisibility(View.VISIBLE);
				} else {
					loadHistoryButtonView.setVisibility(View.GONE);
				}
			}
			findViewById(de.evrizo.impluslite.R.id.chat_layout).setVisibility(View.GONE);
			findViewById(de.evrizo.impluslite.R.id.dates_layout).setVisibility(View.GONE);
			findViewById(de.evrizo.impluslite.R.id.messages_layout).setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			// The button's visibility is left alone when the history service is disabled, because
			// onCreate has already hidden it.
			if (!SettingsManager.isHistoryServiceDisabled()) {
				loadHistoryButtonView.setVisibility(View.GONE);
			}
			findViewById(de.evrizo.impluslite.R.id.chat_layout).setVisibility(View.VISIBLE);
			findViewById(de.evrizo.impluslite.R.id.dates_layout).setVisibility(View.GONE);
			findViewById(de.evrizo.impluslite.R.id.messages_layout).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		/*
		 * Clearing data
		 */
		messages = null;
		// Detaching the contact and dropping the adapter makes the loader threads and posted
		// tasks, which check mlAdapter and messages for null, skip their work after the activity
		// is gone.
		if (mlAdapter != null) {
			mlAdapter.updateCle(null);
			mlAdapter = null;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Long-pressing a chat row offers the copy items 10, 13 and 12; a press on a position
		// outside the adapter gives no menu.
		if (v == chatView) {
			AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Message message = null;
			if (mlAdapter != null && adapterInfo.position >= 0 && adapterInfo.position < mlAdapter.getCount()) {
				message = mlAdapter.getItem(adapterInfo.position);
			}
			/*
			 * Creating context menu
			 */
			if (message == null) {
				return;
			}

			menu.add(0, 10, 0, R.string.copy_message);
			menu.add(0, 13, 0, R.string.copy_as_quote);
			menu.add(0, 12, 0, R.string.copy_all_chat);

			// The header comes from the sender's contact: a message of type 0 shows the contact's
			// avatar and name, any other type the transport's avatar and descriptor name.
			if (null != IMplusApp.getContactList() && null != message.getKey()) {
				ContactListElement cle = IMplusApp.getContactList().get(message.getKey());
				if (null != cle) {
					if (message.getType() == 0) {
						menu.setHeaderIcon(AvatarManager.getAvatarForContact(cle));
						menu.setHeaderTitle(message.getName());
					} else {
						TransportDescriptor td = IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn());
						menu.setHeaderIcon(AvatarManager.getAvatarForTransport(td));
						if (null != td) {
							menu.setHeaderTitle(td.getTransportDescriptorName());
						}
					}
				}
			}
		} else {
			// The button's menu: item IDs 0 to 5 are passed unchanged to loadHistory as the
			// interval.
			menu.setHeaderTitle("Load history for");
			menu.add(0, 0, 0, R.string.load_history_today);
			menu.add(0, 1, 0, R.string.load_history_yesterday);
			menu.add(0, 2, 0, R.string.load_history_week);
			menu.add(0, 3, 0, R.string.load_history_month);
			menu.add(0, 4, 0, R.string.load_history_3months);
			menu.add(0, 5, 0, R.string.load_history_all);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (null == mlAdapter) {
			return false;
		}

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// Only chat rows carry an AdapterContextMenuInfo; the copy items (IDs 10 and above) need
		// its position, so without it the selection is refused.
		if (menuInfo == null && item.getItemId() >= 10) {
			return false;
		}

		switch (item.getItemId()) {
		case 10:
			UIUtils.copyMessageFromChatToClipboard(menuInfo.position, mlAdapter, this);
			break;
		case 11:
			UIUtils.copyBlockFromChatToClipboard(menuInfo.position, mlAdapter, this);
			break;
		case 12:
			UIUtils.copyAllChatToClipboard(mlAdapter, this);
			break;
		case 13:
			UIUtils.copyToClipboard(UIUtils.quoteMessageFromChat(menuInfo.position, mlAdapter), this);
			break;
		case 0:
			loadHistory(0);
			break;
		case 1:
			loadHistory(1);
			break;
		case 2:
			loadHistory(2);
			break;
		case 3:
			loadHistory(3);
			break;
		case 4:
			loadHistory(4);
			break;
		case 5:
			loadHistory(5);
			break;
		}

		// Any other ID is still reported as handled.
		return true;
	}

	/**
	 * Checks the account before downloading: if saving is off for the account, the user is only
	 * offered to enable it; if the load conditions were never accepted, a notice asks first;
	 * otherwise the wait dialog opens and HistoryDownloader runs with historyListener, which
	 * reloads or shows a toast when done.
	 */
	private void loadHistory(final int interval) {
		final TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin());
		// A missing descriptor is only logged and nothing is loaded.
		if(trDesc == null){
			Logger.d("Strange situation. Opened history for account which is not exist.");
		}else
		if (!trDesc.getBool("savehistory")) {
			new SafeAlertDialog.Builder(this, "Save history dialog")
			.setMessage(IMplusApp.getInstance().getResources().getString(R.string.history_disabled_dialog_text))
			.setPositiveButton(R.string.enable_history, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Enables saving for this account; no download is started from this
							// dialog.
							IMplusApp.getTransport().enableHistoryForAccount(trDesc.getTrID(), trDesc.getLogin());
							UIUtils.safeDialogCancel(dialog);
						}
					})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							UIUtils.safeDialogCancel(dialog);
						}
					}).show();
		} else {
			if (!SettingsManager.getBooleanProperty("history_load_conditions_accepted")) {
				new SafeAlertDialog.Builder(this, "Save history dialog")
						.setMessage(IMplusApp.getInstance().getResources().getString(R.string.load_history_dialog_text))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										UIUtils.safeDialogCancel(dialog);
										showWaitDialog();
										// The click parameter named dialog hides the field, so the
										// conversation is reached through
										// HistoryActivity.this.dialog.
										HistoryDownloader.loadDialogHistory(HistoryActivity.this.dialog, interval, historyListener);
									}
								})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										UIUtils.safeDialogCancel(dialog);
									}
								})
						.setNeutralButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Stores the acceptance so later requests skip this notice
										// and go straight to the download below.
										SettingsManager.setBooleanProperty("history_load_conditions_accepted", true);
										UIUtils.safeDialogCancel(dialog);
										showWaitDialog();
										HistoryDownloader.loadDialogHistory(HistoryActivity.this.dialog, interval, historyListener);
									}
								}).show();
			} else {
				showWaitDialog();
				HistoryDownloader.loadDialogHistory(dialog, interval, historyListener);
			}
		}
	}

	/**
	 * Adds the email, SD export and clear items in that order, then the download and search items
	 * only when the service is enabled and the account is connected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, 1, 0, R.string._send_history_by_email).setIcon(de.evrizo.impluslite.R.drawable.export_history_btn);
		menu.add(0, 2, 0, R.string.export_to_SD_menu).setIcon(de.evrizo.impluslite.R.drawable.export_history_btn);
		menu.add(0, 0, 0, R.string.clear_history).setIcon(de.evrizo.impluslite.R.drawable.clear_history_btn);
		if (!SettingsManager.isHistoryServiceDisabled()) {
			if (getLoadAndSearchVisibility()) {
				menu.add(0, 3, 0, R.string.load_history_menu).setIcon(de.evrizo.impluslite.R.drawable.history_load_btn);
				menu.add(0, 4, 0, R.string.search_in_history).setIcon(de.evrizo.impluslite.R.drawable.search_btn);
			}
		}
		return (true);
	}

	/**
	 * Shows the email, SD and clear items only when there is history to act on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (historyIsEmpty) {
			setOptionsMenuVisibility(menu, false);
		}
		if (!historyIsEmpty) {
			setOptionsMenuVisibility(menu, true);
		}
		return true;
	}

	private void setOptionsMenuVisibility(Menu menu, boolean visible) {
		setMenuitemVisibility(menu, 0, visible);
		setMenuitemVisibility(menu, 1, visible);
		setMenuitemVisibility(menu, 2, visible);
	}

	/**
	 * Menu.getItem takes a position rather than an item ID, so this relies on the email, SD and
	 * clear items being the first three in the menu.
	 */
	private void setMenuitemVisibility(Menu menu, int id, boolean visible) {
		MenuItem menuItem = menu.getItem(id);
		if (menuItem != null) {
			menuItem.setVisible(visible);
		}
	}

	/**
	 * Handled items return false, except clear history, which returns true; unknown items go to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
				case android.R.id.home:
					finish();
					return false;

				// After confirmation the stored messages are cleared asynchronously and the
				// dialog's in-memory vector is emptied as well, so the chat window does not show
				// them again; the activity then closes instead of showing a stale list.
				case 0: // clear history
				new SafeAlertDialog.Builder(this, "Clear history")
						.setMessage(R.string._shure_clear_history)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface di, int which) {
										DialogContent dialog = HistoryActivity.this.dialog;
										if (dialog != null) {
											MessageManager.getInstance().clearMessagesASync(cle, dialog);
											Vector<Message> msgs = dialog.getMessages();
											msgs.clear();
										}
										finish();
									}
								})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface di, int which) {
										// nothing
									}
								}).show();
				return (true);
			case 1: // export history to email
				if (countRecordsInDB > 0) {
					try {
						// The whole exported history goes as plain text in EXTRA_TEXT through a
						// chooser; with no app to take it an info alert is shown instead.
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra("android.intent.extra.TEXT",
								MessageManager.getInstance().exportAllMessagesFromDB(cle, dialog));
						startActivity(Intent.createChooser(sendIntent, getString(R.string.export_history_intent_chooser_title)));
					} catch (ActivityNotFoundException e) {
						IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null);
						Logger.d("Activity not found: can't send history");
					}
				}
				break;
			case 2: // Export history to SD
				if (countRecordsInDB > 0) {
					final HistoryManager hm = new HistoryManager();
					// The export runs on the thread returned here; null means it could not start.
					final ThreadWithStatusCode t = hm.exportHistoryToSD(cle, dialog, true);
					if (t != null) {
						// Waiting is done on a separate thread so join does not block the UI; an
						// interrupt is ignored and the status is read anyway.
						new Thread("history-export-wait") {
							@Override
							public void run() {
								try {
									t.join();
								} catch (InterruptedException e) {
								}
								final int resultCode = t.getStatusCode();
								IMplusApp.mHandler.post(new Runnable() {
									@Override
									public void run() {
										// Status 0 reports the saved path, 1 an unmounted or
										// USB-shared card, 3 a directory that could not be
										// created, and any other value a general failure.
										switch (resultCode) {
											case 0:
												hm.showAlert(IMplusApp.getInstance().getString(R.string.export_to_SD_stored, hm.getLastSavedPath()));
												break;
											case 1:
												hm.showToast(IMplusApp.getInstance().getString(R.string.sd_card_unmounted_or_usb_connected));
												break;
											case 3:
												hm.showToast(IMplusApp.getInstance().getString(R.string.history_dir_not_created, HistoryManager.HISTORY_DIR_PATH));
												break;
											default:
												hm.showToast(IMplusApp.getInstance().getString(R.string.unable_to_save_history_sd));
												break;
										}
									}
								});
							}
						}.start();
					} else
						hm.showToast(IMplusApp.getInstance().getString(R.string.unable_to_save_history_sd));
				}
				break;
			// Opens the same interval menu as the download button.
			case 3:
				loadHistoryButtonView.showContextMenu();
				break;
			case 4:
				// Passes the dialog key under DIALOG_ID, the same extra this activity reads in
				// onCreate.
				Intent searchInHistoryIntent = new Intent(this, SearchInHistoryActivity.class);
				searchInHistoryIntent.putExtra("DIALOG_ID", dialog.getDialogKey());
				startActivity(searchInHistoryIntent);
				break;
			default:
				return (super.onOptionsItemSelected(item));
		}
		return false;
	}

	/**
	 * Called when adapter executes getView() method
	 */
	@Override
	public void getViewCalledFor(Message message) {
		// Fires only when the rendered message is the armed lastAddedMessage and fewer messages
		// are loaded than the database holds; with a count of 120 and 50 loaded a page is fetched,
		// while at 120 loaded none is.
		if (message != null && messages != null && !messages.isEmpty() && message == lastAddedMessage) {
			if (messages.size() < countRecordsInDB) {
				// Clearing the marker under the activity lock before the thread starts means
				// renders of the same row during the fetch start no second load;
				// HistoryAdapterDBLoader sets it again.
				synchronized (this) {
					lastAddedMessage = null;
				}
				final Thread container = new Thread("history-loader-next-part") {
					@Override
					public void run() {
						// The query is bounded by dateFrom, which then moves to the date of the
						// page's last element for the following page.
						messagesFromDB = MessageManager.getInstance().getMessagesFromDB(cle, dialog, dateFrom);
						if (messagesFromDB != null && !messagesFromDB.isEmpty()) {
							dateFrom = messagesFromDB.getLast().getDate();
						}

						if (null != mlAdapter) {
							IMplusApp.mHandler.post(new HistoryAdapterDBLoader());
						}
					}
				};
				container.start();
			}
		}
	}

	/**
	 * This class loads messages from DB to the ListView
	 */

	private final class HistoryAdapterDBLoader implements Runnable {
		/**
		 * Runs on the UI thread and puts a fetched page above the rows already shown. The empty
		 * notice is hidden directly, without actualizeLayersVisibility.
		 */
		public void run() {
			if (historyIsEmpty) {
				findViewById(de.evrizo.impluslite.R.id.empty_history_notyf).setVisibility(View.GONE);
				historyIsEmpty = false;
			}

			if (messagesFromDB != null && !messagesFromDB.isEmpty()) {
				if (mlAdapter != null && messages != null) {
					// The placeholder is removed first so the new rows go directly above the
					// loaded ones; it is put back at the top afterwards if records remain.
					mlAdapter.remove(msgHistoryLoading);
					for (int i = 0; i < messagesFromDB.size(); i++) {
						Message message = messagesFromDB.get(i);
						// Adding message to start of the list on the screen
						messages.addFirst(message);
						// Each element goes to position 0, so a page [p, q, r] ends up as r, q, p
						// above the old rows, and messages gets r at its front.
						mlAdapter.insert(message, 0);
					}
					// add separator at the very beginning of history by
					// analogy with
					// chat window
					if (messages.size() > 0 && !mlAdapter.getItem(0).isDateOnlyMessage()) {
						// A date separator is added at the top unless the first row already is a
						// date-only row, as in the chat window.
						mlAdapter.insertDateSeparator(messages.get(0).getDate(), 0);
					}
					if (messages.size() > 0 && messages.size() < countRecordsInDB) {
						mlAdapter.insert(msgHistoryLoading, 0);
					}
					mlAdapter.notifyDataSetChanged();
					// Selecting the position equal to the page size keeps the view near the rows
					// shown before instead of jumping to the newly inserted top.
					chatView.setSelection(messagesFromDB.size());
					// Setting lastAddedMessage in a later handler task means the next page cannot
					// start until this task has finished; the page's last element is the row now
					// topmost.
					IMplusApp.mHandler.post(new Runnable() {
						@Override
						public void run() {
							synchronized (HistoryActivity.this) {
								if (!(messages == null || messages.isEmpty())) {
									lastAddedMessage = messagesFromDB.getLast();
								}
							}
							if (IMplusApp.isTabletUI()) invalidateOptionsMenuAPI11();
						}
					});
				}
			}
		}
	}

	/**
	 * This class loads messages from message manger to the ListView
	 */

	private final class HistoryAdapterUIThreadLoader implements Runnable {
		/**
		 * Runs on the UI thread after the first load or a reload: it appends the list from its end
		 * back to its start, so the last element becomes the top row, sets historyIsEmpty and the
		 * layers, closes the wait dialog and scrolls to the bottom.
		 */
		public void run() {
			if (messages != null) {
				if (mlAdapter != null) {
					for (int i = messages.size() - 1; i >= 0; i--) {
						Message msg = messages.get(i);
						mlAdapter.add(msg);
					}
					// The placeholder goes on top only when some rows loaded and the database
					// holds more than were loaded.
					if (messages.size() > 0 && messages.size() < countRecordsInDB) {
						mlAdapter.insert(msgHistoryLoading, 0);
					}
					historyIsEmpty = messages.isEmpty();
					mlAdapter.notifyDataSetChanged();
					actualizeLayersVisibility();
				}
			}
			// Errors from closing the dialog are caught so they cannot end the app.
			try {
				progressDialog.cancel();
				progressDialog.dismiss();
			} catch (Throwable e) {
				/*
				 * Just to be sure that dialog won't kill the application
				 */
			}
			synchronized (HistoryActivity.this) {
				if (messages != null && !messages.isEmpty()) {
					/*
					 * Scrolling the chat window to the end
					 */
					int lastElementPosition = mlAdapter.getCount() - 1;
					// Scrolls to the last row, the bottom of the conversation, and sets
					// lastAddedMessage to the list's last element, the top row, so scrolling up to
					// it loads the next page.
					chatView.setSelection(lastElementPosition);
					chatView.requestFocus(lastElementPosition);
					lastAddedMessage = messages.getLast();
				}
			}
			// On the tablet UI the options menu is rebuilt so its items follow the new
			// historyIsEmpty value.
			if (IMplusApp.isTabletUI()) invalidateOptionsMenuAPI11();
		}
	}

}
