package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.visual.adapters.ContactsAdapter;
import de.evrizo.im.web.WebServiceActivity;
import de.evrizo.im.web.WebServiceFragment;
import de.evrizo.impluslite.R;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The contacts tab: the contact list in groups, from IMplusApp's ContactList. A tap opens the chat
 * with the contact (or the web service of a web account), a long press its info; a tap on a group
 * opens or closes it. The static helpers are the contact actions the other screens share.
 */
public class ContactsFragment extends BaseListFragment implements GestureDetector.OnGestureListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Set in the constructor, so it points at the most recently created fragment.
	 */
	private static ContactsFragment instance;

	/**
	 * Built in onStart and dropped in onStop, like the chats list.
	 */
	private ContactsAdapter adapter;

	public ContactsFragment() {
		instance = this;
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView listView = getListView();
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setFastScrollEnabled(true);
		UIUtils.tuneListViewDividers(listView);
		setEmptyText(getString(de.evrizo.R.string.contacts_empty));

		// Tab swipe is wired only on the phone layout and only when MainActivity exists.
		if (!IMplusApp.isTabletUI() && MainActivity.getInstance() != null) {
			GestureDetector gd = new GestureDetector(getActivity(), this);
			try {
				MainActivity.getInstance().addTabGestureListener(this, listView, gd);
			} catch (Throwable e) {
				Logger.e("Exception while add listeners at Contacts tab");
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		LayoutInflater inflater = ThemeUtils.getInflater(getActivity());
		adapter = new ContactsAdapter(IMplusApp.getContactList().getContactListAdapter(), inflater);
		if (IMplusApp.isTabletUI()) {
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					updateTabletBackground();
				}
			});
			updateTabletBackground();
		}
		setListAdapter(adapter);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (adapter != null) {
			setListAdapter(null);
			adapter.removeAdata();
			adapter = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (ExitApplicationProcessor.getInstance().isExitState()) {
			return;
		}
		// Listeners are registered only between onResume and onPause.
		IMplusApp.getTransport().addNetListener(netListener);
		Preferences.addPreferencesListener(prefListener);
		if (adapter != null) {
			adapter.reinitAdapter();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		IMplusApp.getTransport().removeNetListener(netListener);
		Preferences.removePreferencesListener(prefListener);
	}

	private void updateTabletBackground() {
		if (getView() != null && adapter != null) {
			getListView().setBackgroundResource(ThemeUtils.getTabletContactsBackground(adapter.getCount() > 0));
		}
	}

	private void notifyDataSetChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Avatars arrive after the contacts; the rows are redrawn for them.
	 */
	private final NetListener netListener = new NetListener() {
		@Override
		public void avatarUpdated(ContactListElement cle, String hash) {
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	};

	/**
	 * Settings that change which contacts are shown, their grouping, order or row layout rebuild
	 * the list.
	 */
	private final PreferencesListener prefListener = new PreferencesListener() {
		private final String[] keys = {"compactmode", "hideoffline", "showofflinegroup", "contacts_sorting_types_list", "roundavatars"};

		@Override
		public void settingsChanged(String key) {
			if (ArrayUtils.contains(keys, key)) {
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						if (adapter != null) {
							UIUtils.tuneListViewDividers(getListView());
							adapter.reinitAdapter();
							// Setting the adapter again recreates the rows for the new layout.
							setListAdapter(adapter);
						}
					}
				});
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter == null) {
			return;
		}
		ContactRow contact = adapter.getContact(position);
		if (contact != null) {
			openDialogWithUser(IMplusApp.getContactList().getElement(contact.getKey()));
		} else {
			int groupIndex = adapter.getGroupIndexByPosition(position);
			if (groupIndex == -1) {
				Logger.d("onItemClick - Can't found group in position" + position);
				return;
			}
			adapter.group_setOpened(groupIndex, !adapter.group_isOpened(groupIndex));
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter == null) {
			return false;
		}
		ContactRow contact = adapter.getContact(position);
		if (contact == null) {
			return false;
		}
		IMplusActivity.showContactInfo(getActivity(), IMplusApp.getContactList().getElement(contact.getKey()));
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(Menu.NONE, R.id.search, Menu.NONE, de.evrizo.R.string.menu_search).setIcon(android.R.drawable.ic_menu_search);
		menu.add(Menu.NONE, R.id.menuAddContact, Menu.NONE, de.evrizo.R.string.menu_add_contact);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// A contact can be added only through a connected account.
		safeSetMenuItemVisible(menu, R.id.menuAddContact, IMplusApp.getTransport().hasConnectedTransports());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.search:
				if (getActivity() != null) {
					getActivity().onSearchRequested();
				}
				return true;
			case R.id.menuAddContact:
				startActivity(new Intent(getActivity(), AddContactActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ------------------------------- shared contact actions ----------------------------------------

	/**
	 * Redraws the rows of the contacts list, e.g. after a contact was blocked.
	 */
	public static void notifyInvalidateDataForContactsAdapter() {
		if (instance != null && instance.adapter != null) {
			instance.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Opens the chat with the contact, or the web service of a web account. Without a home screen
	 * the launch activity is started on that chat.
	 */
	public static void openDialogWithUser(ContactListElement cle) {
		if (cle == null) {
			Logger.d("openDialogWithUser - contact is null");
			return;
		}
		if (TransportManager.isWebTransport(cle.getTransport())) {
			openWebservice(cle);
			return;
		}
		String dialogKey = DialogManager.showDialogFor(cle);
		if (MainActivity.getInstance() == null && StringUtils.isNotEmpty(dialogKey)) {
			Intent intent = new Intent(IMplusApp.getInstance(), IMplusApp.getLaunchActivity());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("open_tab", "chat");
			intent.putExtra("DIALOG_ID", dialogKey);
			IMplusApp.getInstance().startActivity(intent);
		}
	}

	/**
	 * Opens the web service once the calling screen (its configuration) has closed.
	 */
	public static void openWebserviceWithDelay(final ContactListElement cle) {
		if (cle == null) {
			return;
		}
		IMplusApp.mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				openWebservice(cle);
			}
		}, 500);
	}

	/**
	 * A custom service ('u') keeps its URL as the login; the others have a fixed URL. Tablets show
	 * it in the right pane, phones on its own screen.
	 */
	private static void openWebservice(ContactListElement cle) {
		String url = IMplusApp.getWebTransport().getWebTransportUrl(cle.getTransport());
		if (url == null) {
			url = cle.getLgn();
		}
		if (StringUtils.isEmpty(url)) {
			Logger.w("openWebservice - no URL for " + cle.getKey());
			return;
		}

		MainActivity mainActivity = MainActivity.getInstance();
		if (IMplusApp.isTabletUI() && mainActivity != null) {
			Bundle args = new Bundle();
			args.putString("web_service_url", url);
			WebServiceFragment fragment = new WebServiceFragment();
			fragment.setArguments(args);
			MainActivity.setBundle(null);
			FragmentTransactionHelper fragmentTransactionHelper = mainActivity.getFragmentTrasactionHelper();
			fragmentTransactionHelper.replace(R.id.chat_fragment, fragment);
			fragmentTransactionHelper.commitFragmentTransactionAllowingStateLoss();
			mainActivity.updateOpenChatGraphicsOnLeftFragment(false);
		} else {
			Activity activity = mainActivity != null ? mainActivity : IMplusApp.getActiveActivity();
			Intent intent = new Intent(IMplusApp.getInstance(), WebServiceActivity.class);
			intent.putExtra("web_service_url", url);
			if (activity != null) {
				activity.startActivity(intent);
			} else {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				IMplusApp.getInstance().startActivity(intent);
			}
		}
	}

	/**
	 * Asks before blocking; onConfirm does the blocking. Returns true when the question is shown.
	 */
	public static boolean showBlockContactDialog(ContactListElement cle, Activity activity, DialogInterface.OnClickListener onConfirm) {
		if (cle == null || activity == null || activity.isFinishing()) {
			return false;
		}
		new SafeAlertDialog.Builder(activity, "Block contact")
				.setTitle(de.evrizo.R.string.menu_block_contact)
				.setMessage(cle.getName())
				.setPositiveButton(de.evrizo.R.string.yes, onConfirm)
				.setNegativeButton(de.evrizo.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UIUtils.safeDialogCancel(dialog);
					}
				}).show();
		return true;
	}

	/**
	 * Lifts the block; the contact list redraws the contact.
	 */
	public static void unBlockContact(ContactListElement cle) {
		if (cle == null) {
			return;
		}
		MessageManager.getInstance().unblockContact(cle);
		IMplusApp.getContactList().updateContactList(cle);
	}

	/**
	 * Asks before removing the contact from the account's contact list on the server. onRemoved
	 * runs after the request was sent; with finishActivity the calling screen closes then.
	 */
	public static void showRemoveContactDialog(final DialogInterface.OnClickListener onRemoved, final ContactListElement cle,
											   final Activity activity, final boolean finishActivity) {
		if (cle == null || activity == null || activity.isFinishing()) {
			return;
		}
		new SafeAlertDialog.Builder(activity, "Remove contact")
				.setTitle(de.evrizo.R.string.menu_remove_contact)
				.setMessage(cle.getName())
				.setPositiveButton(de.evrizo.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn())) {
							Toast.makeText(activity, de.evrizo.R.string.connect_account_notification, Toast.LENGTH_SHORT).show();
							return;
						}
						// The server answers with the removal, which takes the contact out of the list.
						IMplusApp.getTransport().sendDelContact(cle, true);
						if (onRemoved != null) {
							onRemoved.onClick(dialog, which);
						}
						if (finishActivity) {
							activity.finish();
						}
					}
				})
				.setNegativeButton(de.evrizo.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UIUtils.safeDialogCancel(dialog);
					}
				}).show();
	}

	/**
	 * Asks for the new name, sends it to the server and shows it at once in the list and in
	 * nickView.
	 */
	public static void showRenameContactDialog(final ContactListElement cle, final Activity activity, final TextView nickView) {
		if (cle == null || activity == null || activity.isFinishing()) {
			return;
		}
		final EditText nameBox = new EditText(activity);
		nameBox.setSingleLine(true);
		nameBox.setText(cle.getName());
		nameBox.setSelection(nameBox.length());
		new SafeAlertDialog.Builder(activity, "Rename contact")
				.setTitle(de.evrizo.R.string.menu_rename_contact)
				.setView(nameBox)
				.setPositiveButton(de.evrizo.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = nameBox.getText().toString().trim();
						if (StringUtils.isEmpty(name) || StringUtils.equals(name, cle.getName())) {
							return;
						}
						if (!IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn())) {
							Toast.makeText(activity, de.evrizo.R.string.connect_account_notification, Toast.LENGTH_SHORT).show();
							return;
						}
						IMplusApp.getTransport().sendRenameContact(cle, name);
						cle.setName(name);
						IMplusApp.getContactList().updateContactList(cle);
						if (nickView != null) {
							nickView.setText(name);
						}
					}
				})
				.setNegativeButton(de.evrizo.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UIUtils.safeDialogCancel(dialog);
					}
				}).show();
	}

	/**
	 * All gesture callbacks return false so they never consume touch events. The detector is only
	 * used for the tab swipe wiring in onActivityCreated.
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float dx, float dy) {
		return false;
	}
}
