/*
 * Shows the user's open chats and conference dialogs in a list with collapsible group rows, and
 * handles their context and options menus. Each onStart builds a new ChatsAdapter over one shared
 * ChatsListAdapterData, and onStop detaches and drops it. Listeners on the transport, preferences
 * and MessageManager are added in onResume and removed in onPause. Most of their events call
 * reinit to rebuild the rows, while status changes only post a redraw through IMplusApp.mHandler.
 * The scroll position is kept in static fields between onPause and the next onResume, and the
 * static instance lets other screens invalidate the list.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ChatsListAdapterData;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.listeners.ChatsStateListener;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.ConferenceStore;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.adapters.ChatsAdapter;
import de.evrizo.impluslite.R;

import org.apache.commons.lang.ArrayUtils;

/**
 * The gesture callbacks at the end of the class exist only so this fragment can be handed to the
 * GestureDetector built in onActivityCreated; all of them do nothing or return false.
 */
public class ChatsFragment extends BaseListFragment implements GestureDetector.OnGestureListener, AdapterView.OnItemClickListener {
	private ChatsAdapter adapter;
	private ListView expListView;
	/**
	 * Static, so the saved first visible row and its pixel offset outlive this fragment object;
	 * onPause writes both and initChatList(true) reads them back.
	 */
	private static int listFirstVisiblePosition;
	private static int listGetTop;
	/**
	 * Set by each constructor call, so it refers to the most recently constructed fragment;
	 * notifyInvalidateDataForChatsAdapter reaches the adapter through it.
	 */
	private static ChatsFragment instance;

	/**
	 * Created once per fragment and passed to every adapter made in onStart, so the list data
	 * outlives the adapters across stop and start.
	 */
	private ChatsListAdapterData adapterData = new ChatsListAdapterData();

	/**
	 * setHasOptionsMenu makes the host call onCreateOptionsMenu, onPrepareOptionsMenu and
	 * onOptionsItemSelected here.
	 */
	public ChatsFragment() {
		instance = this;
        setHasOptionsMenu(true);
	}

	/**
	 * Status changes and successful connections only change how existing rows look, so they post
	 * notifyDataSetChanged; the other events change which dialogs exist or what they show, so they
	 * call reinit to rebuild the adapter.
	 */
	private NetListener netListener = new NetListener() {
		@Override
		public void transportDisconnected(char transport, String reason) {
			Logger.d("ChatsFragment Disconnected");
			reinit();
		}

		@Override
		public void roomCreated(String name, long id) {
			reinit();
		}

		@Override
		public void messageReceived(Message msg, char transport, String userFrom, String userTo, boolean open) {
			reinit();
		}

		@Override
		public void contactDeleted(char transport, String cleId, String nickname) {
			reinit();
		}

		@Override
		public void statusChanged(TransportDescriptor td, String payload, byte newStatus, String cleId, String nickname, boolean nicknameFromServer) {
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public void connectionFailed(char transportReceiver, String cleId, String reason, boolean repeatable, int reactionCode,
				String errString) {
			reinit();
		}

		@Override
		public void connectionSuccessful(char transportReceiver, String cleId, byte newStatus) {
			IMplusApp.mHandler.post(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public void elementLeft(ContactListElement cle, String dialogID, boolean this_account, long transport) {
			reinit();
		}

		@Override
		public void elementJoined(ContactListElement cle, String dialogID, boolean added_this_one, long transport) {
			reinit();
		}

		@Override
		public void chatTopicChanged(String dialogID, String newTopic) {
			reinit();
		}
	};

	/**
	 * Does nothing while adapter is null, that is before onStart or after onStop, so events
	 * arriving then are dropped. Exceptions are logged and not thrown, so a failed rebuild never
	 * escapes a listener callback.
	 */
	public void reinit() {
		try {
			if (adapter != null)
				adapter.reinitAdapter();
		} catch (Exception ex) {
			Logger.e("Reinit chat list exception", ex);

		}
	}

    /**
     * With restorePosition true it scrolls back to the row and offset saved by onPause, for
     * example row 12 with offset -30 puts row 12 thirty pixels above the list's top padding. A
     * failure in setSelectionFromTop is only logged.
     */
    public void initChatList(boolean restorePosition) {
		UIUtils.tuneListViewDividers(expListView);

        if (restorePosition) {
            try {
                expListView.setSelectionFromTop(listFirstVisiblePosition, listGetTop);
            } catch (Exception e) {
                Logger.e("ChatsFragment->reinit->setSelectionFromTop", e);
            }
        }

	}

	/**
	 * Posts the redraw to IMplusApp.mHandler instead of running it at once, so it runs after the
	 * caller's current work on that handler.
	 */
	public void refresh() {
		IMplusApp.mHandler.post(new Runnable() {

			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contactsLayout = inflater.inflate(R.layout.ver4_chats_activity, container, false);
		return contactsLayout;
	}

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// Themed inflater, used below for the empty-list content.
		LayoutInflater inflater = ThemeUtils.getInflater(getActivity());
		expListView = getListView();
		expListView.setOnItemClickListener(this);
		// Rows moved to the scrap heap free their drawing cache, so recycled views do not hold old
		// bitmaps.
		expListView.setRecyclerListener(new AbsListView.RecyclerListener() {
			public void onMovedToScrapHeap(View view) {
				if (null != view)
					view.destroyDrawingCache();
			}
		});

		UIUtils.tuneListViewDividers(expListView);
		registerForContextMenu(expListView);
		// The layout must give the list an empty view that contains R.id.customempty; the
		// chats-specific empty content is added into it.
		LinearLayout emptyView = (LinearLayout) getListView().getEmptyView().findViewById(R.id.customempty);
		ViewGroup contactsEmptyLayout = (ViewGroup) inflater.inflate(R.layout.ver4_chats_empty, null);
		emptyView.addView(contactsEmptyLayout);

		// Only the phone layout with a live MainActivity gets swipe support. One detector is
		// attached to both the fragment root and the list so a swipe on either reaches the tab
		// handling, and any Throwable while attaching is only logged.
		if (!IMplusApp.isTabletUI() && MainActivity.getInstance() != null) {
			//add tab swipe and slide support
			GestureDetector gd = new GestureDetector(this);
			try {
				MainActivity.getInstance().addTabGestureListener(this, getView(), gd);
				MainActivity.getInstance().addTabGestureListener(this, expListView, gd);
			} catch (Throwable e) {
				Logger.e("Exception while add listeners at Chats tab");
			}
		}

	}

    @Override
    public void onStart() {
        super.onStart();

		LayoutInflater inflater = ThemeUtils.getInflater(getActivity());

		// A new adapter on every start, over the same adapterData; onStop undoes this.
		adapter = new ChatsAdapter(adapterData, inflater);
		setListAdapter(adapter);
    }

    @Override
    public void onStop() {
        super.onStop();

		// The list is told its data is invalid before the adapter is detached and emptied. Setting
		// adapter to null afterwards turns reinit, refresh and notifyInvalidateDataForChatsAdapter
		// into no-ops until the next onStart.
		if (adapter != null) {
			adapter.notifyDataSetInvalidated();
			setListAdapter(null);
			adapter.removeAdata();
			adapter = null;
		}
    }

    @Override
	public void onResume() {
		super.onResume();
		// While the app is exiting, no rebuild happens and no listeners are registered.
		if (ExitApplicationProcessor.getInstance().isExitState()) {
			// the application is exiting, nothing to refresh
			return;
		}

		// The rows are rebuilt before the listeners go on and before the saved position is
		// restored, so the restore scrolls over current content.
		reinit();
		registerListeners();
        initChatList(true);
    }

	@Override
	public void onPause() {
		super.onPause();

		// Without a list the saved position falls back to the top.
		if (null == expListView){
			listFirstVisiblePosition = 0;
			listGetTop = 0;            
		}else {
			listFirstVisiblePosition = expListView.getFirstVisiblePosition();
			View firstRow = expListView.getChildAt(0);
			// The offset is the first child's top minus the list's top padding, for example top
			// -22 with padding 8 gives -30, the value setSelectionFromTop needs to scroll back to
			// the same spot.
			listGetTop = (firstRow == null) ? 0 : (firstRow.getTop() - expListView.getPaddingTop());
		}

		if (!IMplusApp.isTabletUI())
			AccountsFragment.reInvalide = true;

		// Matches registerListeners in onResume, so no callback reaches this fragment while it is
		// paused.
		unregisterListeners();
	}

	/**
	 * adapter.getChild returns null for group rows, which get the chats_group_context menu
	 * instead. Items this method does not touch keep the visibility set in the menu XML.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (menuInfo == null || getActivity() == null) {
			return;
		}
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		MenuInflater inflater = getActivity().getMenuInflater();

		final DialogContent dialogCnt = adapter.getChild(info.position);

		if (null != dialogCnt) {
			inflater.inflate(R.menu.chats_context, menu);
			// For a conference, history is hidden when it has no users and Leave is shown only
			// when it is continueable. Hide is turned on only when the transport supports
			// continuous conferences or the conference is persistent. The one-to-one actions are
			// hidden.
			if (dialogCnt.isConference()) {
				if (dialogCnt.getUsers().size() == 0) {
					menu.findItem(R.id.chatsMenuContextHistoryInChats).setVisible(false);
				}
				menu.findItem(R.id.chatsMenuContextUserInfo).setVisible(false);
				menu.findItem(R.id.chatsMenuContextCloseDialog).setVisible(false);
				menu.findItem(R.id.chatsMenuContextParticipants).setVisible(true);
                if (dialogCnt.isContinueable()) {
	                menu.findItem(R.id.chatsMenuContextLeaveGroupChat).setVisible(true);
                } else {
	                menu.findItem(R.id.chatsMenuContextLeaveGroupChat).setVisible(false);
                }
				if (TransportDescriptor.isServiceSupportContinousConference(dialogCnt.getTransport()) || (dialogCnt.isPersistent())) {
					menu.findItem(R.id.chatsMenuContextHide).setVisible(true);
				}
				menu.findItem(R.id.chatsMenuContextBlockContact).setVisible(false);
				menu.findItem(R.id.chatsMenuContextUnblockContact).setVisible(false);
				menu.findItem(R.id.chatsMenuContextCallSkype).setVisible(false);
			} else {
				menu.findItem(R.id.chatsMenuContextUserInfo).setVisible(true);
				menu.findItem(R.id.chatsMenuContextCloseDialog).setVisible(true);
				menu.findItem(R.id.chatsMenuContextParticipants).setVisible(false);
				menu.findItem(R.id.chatsMenuContextLeaveGroupChat).setVisible(false);
				menu.findItem(R.id.chatsMenuContextHide).setVisible(false);
				String login = dialogCnt.getDialogUser();
				ContactListElement cle = null;
				// A dialog with no user login, or one not found in the contact list, leaves block,
				// unblock and call at their XML defaults.
				if (login != null) {
					cle = IMplusApp.getContactList().getElement(login);
				}

				if (cle != null) {
					// Contacts from the contact list get neither block nor unblock; any other
					// contact gets exactly one of the two, chosen by its current blocked state.
					if (cle.isFromCL()) {
						menu.findItem(R.id.chatsMenuContextBlockContact).setVisible(false);
						menu.findItem(R.id.chatsMenuContextUnblockContact).setVisible(false);
					} else {
						menu.findItem(R.id.chatsMenuContextBlockContact).setVisible(!cle.isBlocked());
						menu.findItem(R.id.chatsMenuContextUnblockContact).setVisible(cle.isBlocked());
					}

					// The call item is hidden for any transport other than 'K', and also for a 'K'
					// contact whose status is 6.
					if (cle.getTransport() != 'K') {
						menu.findItem(R.id.chatsMenuContextCallSkype).setVisible(false);
					} else if (cle.getStatus() == 6) {
						menu.findItem(R.id.chatsMenuContextCallSkype).setVisible(false);
					}
				}
			}
			// Mark-all-as-read is offered only when the long-pressed dialog itself has unread
			// messages, although the action marks every dialog.
			if (dialogCnt.getNewMessageCount() > 0) {
				menu.findItem(R.id.chatsMenuMarkAllChatsAsRead).setVisible(true);
			}
			menu.setHeaderIcon(ResourceManager.getTransportIconByStatus(dialogCnt.getTransport(), 1));
			menu.setHeaderTitle(dialogCnt.getTopic());
		} else {
			inflater.inflate(R.menu.chats_group_context, menu);
		}
	}

	/**
	 * Returns false when the adapter is gone or the item has no menu info. For a chat row, handled
	 * cases return true, while mark-all-as-read and unknown items go to super. A group row is
	 * handled by the second switch.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		if (adapter == null)
			return false;
		if (item != null && item.getMenuInfo() != null) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (info == null)
				return false;
			final DialogContent dialogCnt = adapter.getChild(info.position);
			if (dialogCnt != null) {
				final String login = dialogCnt.getDialogUser();

				ContactListElement clElem = null;
				if (login != null)
					clElem = IMplusApp.getContactList().getElement(login);
				Intent i;
				switch (item.getItemId()) {
					case R.id.chatsMenuMarkAllChatsAsRead:
						MessageManager.getInstance().markAsReadForAllDialogs();
						refresh();
						Informer.getInformer().clearMessageNotifications();
						return super.onContextItemSelected(item);
					case R.id.chatsMenuContextBlockContact:
						if (clElem != null) {
							final ContactListElement cle = clElem;
							// Blocking happens only after the confirmation dialog's button is
							// pressed. The chats list is then invalidated, and on tablets the open
							// ChatFragment too, so its messages are redrawn.
							final DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									MessageManager.getInstance().blockContact(cle);
									ChatsFragment.notifyInvalidateDataForChatsAdapter();
									if (IMplusApp.isTabletUI()) {
										//we need to refresh ChatFragment to refresh message
										final ChatFragment chatFragment = ChatFragment.getInstance();
										if (chatFragment != null) {
											chatFragment.notifyInvalidateDataForMessageAdapter();
										}
									}
								}
							};
							// The result of showing the confirmation is returned as is; without a
							// contact element the case breaks and returns true.
							return ContactsFragment.showBlockContactDialog(clElem, getActivity(), o);
						}
						break;
					case R.id.chatsMenuContextUnblockContact:
						if (clElem != null) {
							ContactsFragment.unBlockContact(clElem);
							notifyInvalidateDataForChatsAdapter();
							if (IMplusApp.isTabletUI()) {
								//we need to refresh ChatFragment to refresh message
								final ChatFragment chatFragment = ChatFragment.getInstance();
								if (chatFragment != null) {
									chatFragment.notifyInvalidateDataForMessageAdapter();
								}
							}
						}
						break;
					case R.id.chatsMenuContextHistoryInChats:
						i = new Intent(getActivity(), HistoryActivity.class);
						i.putExtra("DIALOG_ID", dialogCnt.getDialogKey());
						i.putExtra("startfromvcl", true);
						startActivity(i);
						break;
					case R.id.chatsMenuContextUserInfo:
						// The contact list is checked for the login first, so contact info opens
						// only for a known contact.
						if (IMplusApp.getContactList().containsKey(login))
							IMplusActivity.showContactInfo(getActivity(), IMplusApp.getContactList().get(login));
						break;
					case R.id.chatsMenuContextHide:
						// The closeconferencealert setting decides whether a confirmation comes
						// first; the dialog is shown only while the activity is not finishing.
						if (needShowAlert()) {
							final Dialog d = createHideConferenceDialog(dialogCnt);
							if (!getActivity().isFinishing())
								d.show();
						} else {
							hideConference(dialogCnt);
						}
						break;
					case R.id.chatsMenuContextCloseDialog:
						// Closing a dialog that still has unread messages asks for a yes or no
						// first; with none unread it closes at once.
						if (dialogCnt.getNewMessageCount() > 0) {
							new SafeAlertDialog.Builder(getActivity(), "Close dialog not read")
									.setMessage(de.evrizo.R.string.warning_close_dialog_not_read)
									.setPositiveButton(de.evrizo.R.string.yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											closeDialog(dialogCnt);
										}
									})
									.setNegativeButton(de.evrizo.R.string.no, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											UIUtils.safeDialogCancel(dialog);
										}
									}).show();
						} else {
							closeDialog(dialogCnt);
                        }
						break;
					case R.id.chatsMenuContextParticipants:
						// Tablets show the participants in a dialog; phones start
						// ConferenceUsersActivity with the dialog key under DIALOG_ID.
						if (IMplusApp.isTabletUI()) {
							ConferenceUsersActivity.showDialog(getActivity(), dialogCnt);
						} else {
							final Intent usersIntent = new Intent(getActivity(), ConferenceUsersActivity.class);
							usersIntent.putExtra("DIALOG_ID", dialogCnt.getDialogKey());
							usersIntent.putExtra("startfromvcl", true);
							startActivity(usersIntent);
						}
						break;
					case R.id.chatsMenuContextLeaveGroupChat:

						// The leaveconferencedialogshow setting, true by default, decides between
						// a confirmation dialog and leaving at once, followed by a rebuild.
						if (SettingsManager.getBooleanProperty("leaveconferencedialogshow", true)) {
							final Dialog d = IMplusActivity.createLeaveConferenceDialog(getActivity(), dialogCnt);
							if (!getActivity().isFinishing())
								d.show();
						} else {
							dialogCnt.leaveConference();
							reinit();
						}
						break;

					default:
						return super.onContextItemSelected(item);
				}
				return true;
			} else {
				// Group rows: export returns true after the break, while open-all and close-all
				// return true at once.
				switch (item.getItemId()) {
					case R.id.menuExportHistory:
						ExportChatsHistoryActivity.show(getActivity());
						break;
					case R.id.menuChatsGroupOpenAll:
						adapter.setAllGroupsOpened(true);
						return true;
					case R.id.menuChatsGroupCloseAll:
						adapter.setAllGroupsOpened(false);
						return true;
					default:
						return super.onContextItemSelected(item);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Static so other screens can call it; it does nothing when no fragment was ever built or the
	 * last one has no adapter.
	 */
	public static void notifyInvalidateDataForChatsAdapter() {
		if (instance != null && instance.adapter != null) {
			instance.adapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * Redraws rows without rebuilding the data; a no-op without an adapter.
	 */
	private void notifyDataSetChanged() {
		if (this.adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private boolean needShowAlert() {
		return SettingsManager.getBooleanProperty("closeconferencealert", true);
	}

	/**
	 * A chat row opens that dialog, and a group row toggles open or closed. An index of -1 from
	 * getDelimiterIndexByPosition means no group was found and the click is ignored.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final DialogContent dialogContent = adapter.getChild(position);

        if (dialogContent != null) {
	        openChatDialog(dialogContent);
        } else {
	        final int delimiterPos = adapter.getDelimiterIndexByPosition(position);
	        if (delimiterPos == -1) {
		        Logger.d("onItemClick - Can't found group in position" + position);
		        return;
	        }

	        final boolean groupOpened = adapter.delimiter_isOpened(delimiterPos);

	        // Change opened state for current small group
	        adapter.delimiter_setOpened(delimiterPos, !groupOpened);

            // For other groups - scroll list to show group title.
            if (!groupOpened) {
                final int chatsInGroup = adapter.getChatAmount(delimiterPos);
                if (position + chatsInGroup > expListView.getLastVisiblePosition()) {
                    expListView.setSelectionFromTop(position, 0);
                }
            }
        }
	}

	/**
	 * Called from onResume; unregisterListeners in onPause removes the same three objects.
	 */
	private void registerListeners() {
		IMplusApp.getTransport().addNetListener(netListener);
		Preferences.addPreferencesListener(prefListener);
		MessageManager.getInstance().addMsListener(chatsStateListener);
	}

	private void unregisterListeners() {
		IMplusApp.getTransport().removeNetListener(netListener);
		Preferences.removePreferencesListener(prefListener);
		MessageManager.getInstance().removeMsListener(chatsStateListener);
	}

	/**
	 * Does nothing when the adapter has no rows. The closealldialogsdialogshow setting, true by
	 * default, decides between the three-button confirmation and closing everything at once.
	 */
	public void closeAllDialogs() {
		if (adapter.getCount() > 0) {
			if (SettingsManager.getBooleanProperty("closealldialogsdialogshow", true)) {
				final Dialog d = createCloseAllDialog();
				if (!getActivity().isFinishing())
					d.show();
			} else {
				MessageManager.getInstance().closeAllDialogsInChats();
				reinit();
			}
		}
	}

	/**
	 * A conference that must be left asks first when closeconferencedialogshow is true: the dialog
	 * key is put in SettingsManager.showDialogExtras under DIALOG_ID before the activity shows
	 * dialog 13. The reinit at the end runs in every branch, including the one that only shows
	 * that dialog.
	 */
	private void closeDialog(DialogContent dialogContent) {
		if (dialogContent.needToLeaveConference()) {
			if (SettingsManager.getBooleanProperty("closeconferencedialogshow", true)) {
				SettingsManager.showDialogExtras = new Bundle();
				SettingsManager.showDialogExtras.putString("DIALOG_ID", dialogContent.getDialogKey());
				if (!getActivity().isFinishing())
					getActivity().showDialog(13);
			} else {
				dialogContent.leaveConference();
				MessageManager.getInstance().closeDialog(dialogContent);
			}
		} else {
			MessageManager.getInstance().closeDialog(dialogContent);
		}
		reinit();
	}

	/**
	 * Built from the three-button layout with no title: hide, cancel, and don't ask again. The
	 * last one sets closeconferencealert to false, so needShowAlert skips this dialog from then
	 * on, and then hides.
	 */
	public Dialog createHideConferenceDialog(final DialogContent dialogContent) {
		final LinearLayout alertLayout = (LinearLayout) ThemeUtils.getInflater(getActivity()).inflate(R.layout.ver4_dialog_with_3buttons_alert, null);
		final String message = getString(de.evrizo.R.string.hide_conference_text_alert);
		final SafeDialog dialog = new SafeDialog(getActivity(), ThemeUtils.getDialogStyle(), message);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		final TextView alertText = (TextView) alertLayout.findViewById(R.id.alerttext);
		alertText.setText(message);

		final Button yesButton = (Button) alertLayout.findViewById(R.id.button1);
		yesButton.setText(getString(de.evrizo.R.string.hide_it));
		yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger.i("Hide conference");
				hideConference(dialogContent);
				UIUtils.safeDialogCancel(dialog);
			}
		});

		final Button noButton = (Button) alertLayout.findViewById(R.id.button2);
		noButton.setText(getString(de.evrizo.R.string.cancel));
		noButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger.i("Cancel hide");
				UIUtils.safeDialogCancel(dialog);
			}
		});

		final Button dontAskButton = (Button) alertLayout.findViewById(R.id.button3);
		dontAskButton.setText(getString(de.evrizo.R.string.dont_ask_again));
		dontAskButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger.i("Don't ask again");
				SettingsManager.setBooleanProperty("closeconferencealert", false);
				hideConference(dialogContent);
				UIUtils.safeDialogCancel(dialog);
			}
		});
		dialog.setContentView(alertLayout);
		return dialog;
	}

	/**
	 * Same three-button pattern for closing all chats. The confirming buttons call
	 * notifyDataSetChanged rather than reinit, and don't ask again stores
	 * closealldialogsdialogshow as false.
	 */
	public Dialog createCloseAllDialog() {
		final LinearLayout alertLayout = (LinearLayout) ThemeUtils.getInflater(getActivity()).inflate(R.layout.ver4_dialog_with_3buttons_alert, null);
		final String message = getString(de.evrizo.R.string.close_dialogs_text_alert);
		final SafeDialog dialog = new SafeDialog(getActivity(), ThemeUtils.getDialogStyle(), message);
		dialog.setTitle(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.close_all_dialog));

		final TextView alertText = (TextView) alertLayout.findViewById(R.id.alerttext);
		alertText.setText(message);

		final Button yesButton = (Button) alertLayout.findViewById(R.id.button1);
		yesButton.setText(getString(de.evrizo.R.string.close_all_chats_confirm));
		yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger.i("Close all dialogs");
				MessageManager.getInstance().closeAllDialogsInChats();
				notifyDataSetChanged();
				UIUtils.safeDialogCancel(dialog);
			}
		});

		final Button noButton = (Button) alertLayout.findViewById(R.id.button2);
		noButton.setText(getString(de.evrizo.R.string.cancel));
		noButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger.i("Cancel close");
				UIUtils.safeDialogCancel(dialog);
			}
		});

		final Button dontAskButton = (Button) alertLayout.findViewById(R.id.button3);
		dontAskButton.setText(getString(de.evrizo.R.string.dont_ask_again));
		dontAskButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger.i("Don't ask again to close");
				MessageManager.getInstance().closeAllDialogsInChats();
				notifyDataSetChanged();
				SettingsManager.setBooleanProperty("closealldialogsdialogshow", false);
				UIUtils.safeDialogCancel(dialog);
			}
		});
		dialog.setContentView(alertLayout);
		return dialog;
	}

	/**
	 * The instance version also rebuilds this list after hiding.
	 */
	private void hideConference(final DialogContent dialogContent) {
		doHideConference(dialogContent);
		reinit();
	}

	public static void doHideConference(final DialogContent dialogContent) {
		doHideConference(dialogContent, true);
	}

	/**
	 * A null dialog is ignored. The hidden flag is set in memory at once, and ConferenceStore is
	 * updated on a separate thread named hide-conf, so that write may finish after DialogManager
	 * has already removed the dialog.
	 */
	public static void doHideConference(final DialogContent dialogContent, boolean notifyListeners) {
		if (dialogContent != null)	{
			dialogContent.setHidden(true);
			new Thread(new Runnable() {
				public void run() {
					Logger.d("Hiding conference " + dialogContent);
					ConferenceStore.getInstance().updateHiddenField(dialogContent.getDialogID(), dialogContent.getTransport(), dialogContent.getLogin(), dialogContent.isHidden());
				}
			}, "hide-conf").start();
			DialogManager.removeDialog(dialogContent, notifyListeners);
		}
	}

	private void openChatDialog(DialogContent dialogContent) {
		DialogManager.showDialog(dialogContent);
	}

	/**
	 * Every gesture callback returns false or does nothing, so the detector built from this
	 * fragment consumes no events here.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float dx, float dy) {
		return false;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Only changes to the compactmode and chats_sorting_types_list keys matter. They post a
	 * rebuild plus position restore to IMplusApp.mHandler; other keys are ignored.
	 */
	private final PreferencesListener prefListener = new PreferencesListener() {
		private String[] keys = {"compactmode", "chats_sorting_types_list"};

		public void settingsChanged(String key) {
			if (ArrayUtils.contains(keys, key)) {
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						reinit();
						initChatList(true);                      
					}
				});
			}
		}
	};

	/**
	 * Opening or closing dialogs, or having none open, rebuilds the list; noUnreadMessages is
	 * ignored.
	 */
	private ChatsStateListener chatsStateListener = new ChatsStateListener() {
		@Override
		public void dialogOpened(final DialogContent dialog) {
			reinit();
		}

		@Override
		public void dialogClosed(final String dialogId) {
			reinit();
		}

		@Override
		public void noOpenedDialogs() {
			reinit();
		}

		@Override
		public void noUnreadMessages() {

		}
	};

	/**
	 * Rebuilds only when the active activity is MainActivity and its active fragment is a
	 * ChatsFragment; otherwise nothing happens.
	 */
	public static void refreshIfActive() {
		Activity mainActivity = IMplusApp.getActiveActivity();

		if (mainActivity != null && mainActivity instanceof MainActivity && MainActivity.getInstance() != null) {

			final Fragment activeFragment = MainActivity.getInstance().getActiveFragment();

			if (activeFragment != null && activeFragment instanceof ChatsFragment) {
				final ChatsFragment chatsFragment = (ChatsFragment) activeFragment;
				chatsFragment.reinit();
			}
		}
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        menuInflater.inflate(R.menu.chats_menu, menu);
    }

    /**
     * Visibility is worked out each time the menu is prepared. Mark-all needs an unread dialog,
     * close-all and export need an open dialog, and the room items need an account that supports
     * XMPP conferences.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        safeSetMenuItemVisible(menu, R.id.menuMarkAllChatsAsRead, DialogManager.hasDialogWithUnreadMessages());
        safeSetMenuItemVisible(menu, R.id.menuCloseAllDialog, DialogManager.getOpenedDialogsCount() > 0);
        safeSetMenuItemVisible(menu, R.id.menuExportHistory, DialogManager.getOpenedDialogsCount() > 0);
		safeSetMenuItemVisible(menu, R.id.menuCreateRoom, IMplusApp.getTransport().hasAccountsWithSupportXMPPconference());
		safeSetMenuItemVisible(menu, R.id.menuFindRoom, IMplusApp.getTransport().hasAccountsWithSupportXMPPconference());
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.menuCloseAllDialog:
                closeAllDialogs();
                return true;
	        case R.id.menuExportHistory:
		        ExportChatsHistoryActivity.show(getActivity());
		        return true;
            // Same steps as the context menu version: mark all as read, post a redraw, then clear
            // message notifications.
            case R.id.menuMarkAllChatsAsRead:
                MessageManager.getInstance().markAsReadForAllDialogs();
                refresh();
                Informer.getInformer().clearMessageNotifications();
                return true;
			case R.id.menuCreateRoom:
				intent = new Intent(getActivity(), CreateRoomActivivty.class);
				startActivity(intent);
				return true;
			case R.id.menuFindRoom:
				intent = new Intent(getActivity(), FindRoomActivity.class);
				startActivity(intent);
				return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
