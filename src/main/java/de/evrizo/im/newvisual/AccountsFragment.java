/*
 * Shows the user's messaging accounts as a sortable list and keeps the beep ('B') account out of
 * it in a separate panel. Menus, clicks and buttons drive connect, disconnect, enable, disable,
 * edit and delete actions. onActivityCreated builds the adapter and fills it through initAdapter
 * from the TransportManager descriptors. It also registers a NetListener and a
 * PreferencesListener, whose callbacks post UI work to IMplusApp.mHandler. Most row changes end in
 * notifyAndSortAdapter, which re-sorts, refreshes and toggles the bottom line. Phone layouts get
 * transport grids and tab gesture hooks, while tablets get a preview grid adapter that
 * TransportsGridLayoutListener reads.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.newvisual.model.AccountRow;
import de.evrizo.im.newvisual.model.SimpleIconifiedText;
import de.evrizo.im.newvisual.model.TransportAdapter;
import de.evrizo.im.newvisual.model.TransportIconAdapter;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.im.util.managers.TransportsListManager;
import de.evrizo.im.visual.adapters.AccountsAdapter;
import de.evrizo.impluslite.R;
import de.evrizo.inappbilling.items.ProductsCode;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * GestureDetector callbacks exist only to feed the detectors handed to MainActivity; list and grid
 * taps arrive through onItemClick and onItemLongClick.
 */
public class AccountsFragment extends BaseListFragment implements GestureDetector.OnGestureListener,
			AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * When set to true, the next onResume rebuilds the list and the transport buttons, then clears
	 * the flag.
	 */
	public static boolean reInvalide				= false;
	
	/**
	 * The 'B' account row, never added to the adapter but drawn in the beep panel; initAdapter
	 * resets it and removeAccount clears it on deletion. It is static so getBeepLogin can read it
	 * without an instance.
	 */
	private static AccountRow beepAccount 			= null;
	
	/*
	 * Position of the row the context menu was last used for.
	 */
	private int lastSelectedMenuPosition = 0;
	
	/** Instance of AccountsFragment class. */
	private static AccountsFragment instance = null;
	/**
	 * Holds a row for every non-beep account, plus one extra AccountRow() on phone layouts when
	 * transports besides beep exist. It is created in onActivityCreated, so methods that use it
	 * rely on that having run.
	 */
	private AccountsAdapter adapter;
	
	/**
	 * Shown around the delete step in removeAccount; a new one is built on each onActivityCreated.
	 */
	private SafeProgressDialog deleteAccountProgressDialog;
	
	/**
	 * Tablet preview items built by recreateTransportButtons; package-visible because
	 * TransportsGridLayoutListener reads its count to size a grid.
	 */
	TransportIconAdapter transportGridAdapter;
	
	/** Returns AccountsFragment instance. */
	public static AccountsFragment getInstance() {
		return instance;
	}

	public AccountsFragment() {
		super();
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.accounts_menu, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);			
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuInvite2ImPlus:
			BeepInvitationActivity.show(getActivity());
			return true;
		case R.id.menuAddAccount:
			moreServicesBtnClick();
			return true;
		case R.id.menuSleepMode: {
			Intent notificationSettings = new Intent(getActivity(), Preferences.class);
			// The prefs_starting_page extra asks Preferences to open directly at the sleep-mode
			// page.
			notificationSettings.putExtra("prefs_starting_page", "notifications_sleep_mode");
			startActivity(notificationSettings);
			
			return true;
		}
		case R.id.menuSettings:
			// The tablet settings screen is used only when the tablet UI and Honeycomb or later
			// are both true.
			if (IMplusApp.isTabletUI() && IMplusApp.isRunningHoneycomb()) {
				startActivity(new Intent(getActivity(), PreferencesTablet.class));
			} else {
				startActivity(new Intent(getActivity(), Preferences.class));
			}
			
			return true;
		case R.id.menuAbout:
			AboutActivity.show(getActivity());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/*
	 * Context menu processing.
	 */
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Without adapter info no account menu is inflated, so only items added by super remain.
		if (menuInfo == null) 
			return;

		MenuInflater inflater = getActivity().getMenuInflater();
				
		if (IMplusApp.isGoogleTV)
			inflater.inflate(R.menu.account_context_tv, menu);
		else
			inflater.inflate(R.menu.account_context, menu);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		AccountRow accountRow = null;
		// Bounds check, because the adapter may no longer hold the position; without a row the
		// inflated menu keeps its XML visibility and gets no header.
		if (info.position >= 0 && info.position < adapter.getCount())
			accountRow = adapter.getItem(info.position);
		if (accountRow == null)
			return;

		TransportManager tm = IMplusApp.getTransport();
		if (tm == null) 
			return;

		// td may be null, and then the rule below leaves Manage Avatar visible.
		TransportDescriptor td = tm.getDescriptor(accountRow.getTr(), accountRow.getLogin());

		// Outside Google TV, Manage Avatar is hidden unless the transport supports avatar
		// management and compact mode is disabled.
		if (!IMplusApp.isGoogleTV && td != null && (!td.isSupportAvatarManage() || !SettingsManager.isCompactModeDisabled()))
			menu.findItem(R.id.menuContextManageAvatar).setVisible(false);

		char tr = accountRow.getTr();
		// Web transports offer only Edit and Remove: every item is hidden first, then those two
		// are shown again.
		if (TransportManager.isWebTransport(tr)) {
			for (int i= 0; i < menu.size(); i++) {
				menu.getItem(i).setVisible(false);
			}
			menu.findItem(R.id.menuContextEdit).setVisible(true);
			menu.findItem(R.id.menuContextRemove).setVisible(true);
		} else {
			String login = accountRow.getLogin();
			// Any status other than 6 swaps Connect for Disconnect; the other items keep their XML
			// visibility.
			if (tm.getCurrentStatus(tr, login) != 6) {
				menu.findItem(R.id.menuContextDisconnect).setVisible(true);
				menu.findItem(R.id.menuContextConnect).setVisible(false);
			}

			// While connecting, Disconnect is the only one of these items left visible, so the
			// account cannot be edited, enabled, disabled or removed mid-connect.
			if (IMplusApp.getTransport().isConnecting(tr, login)) {
				menu.findItem(R.id.menuContextDisconnect).setVisible(true);
				menu.findItem(R.id.menuContextConnect).setVisible(false);
				menu.findItem(R.id.menuContextEdit).setVisible(false);
				menu.findItem(R.id.menuContextConnect).setVisible(false);
				menu.findItem(R.id.menuContextDisabled).setVisible(false);
				menu.findItem(R.id.menuContextEnable).setVisible(false);
				menu.findItem(R.id.menuContextRemove).setVisible(false);
			}
			
			// Disabled rows get Enable in place of Disable and lose Edit, Connect and Manage
			// Avatar. This block runs last, so it overrides the earlier settings for those items.
			if (accountRow.isDisable()) {
				if (!IMplusApp.isGoogleTV)
					menu.findItem(R.id.menuContextManageAvatar).setVisible(false);
				menu.findItem(R.id.menuContextEdit).setVisible(false);
				menu.findItem(R.id.menuContextConnect).setVisible(false);
				menu.findItem(R.id.menuContextDisabled).setVisible(false);
				menu.findItem(R.id.menuContextEnable).setVisible(true);
			}
		}
		
		// The header icon always uses status 1 for the transport, whatever the account's current
		// status is.
		menu.setHeaderIcon(ResourceManager.getTransportIconByStatus(tr, 1));
		menu.setHeaderTitle(accountRow.getText());
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// Items with menu info come from a list row. An item without it is passed to AvatarManager
		// for the row remembered in lastSelectedMenuPosition.
		if (item.getMenuInfo() != null) {
			AccountRow accountRow = null;
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
			if (info == null) 
				return false;
			
			// Same bounds check as in onCreateContextMenu; a missing row falls back to super.
			if (info.position >= 0 && info.position < adapter.getCount())
				accountRow = adapter.getItem(info.position);
			if (accountRow == null)
				return super.onContextItemSelected(item);
			
			// Stored so that a later item arriving without menu info can still find its row.
			lastSelectedMenuPosition = info.position;
			switch (item.getItemId()) {
			case R.id.menuContextEdit:
				gotoConfigDialog(accountRow);
				return true;
				
			case R.id.menuContextConnect:
				Map<String, String> props = new HashMap<String, String>();
				props.put("source", this.getClass().getSimpleName());
				props.put("tr", String.valueOf(accountRow.getTr()));
				// The row is set to state 2 and re-sorted before the transport reports back;
				// transportStateChanged later overwrites that state.
				IMplusApp.getTransport().startConnecting(accountRow.getTr(), accountRow.getLogin());
				accountRow.setState(2);
				notifyAndSortAdapter();
				return true;
				
			case R.id.menuContextDisconnect:
				// The confirmation is needed only when the service supports non-continuous
				// conferences, CLOSE_MSN_CONFERENCE_CONFIRM is true (read with a default of true)
				// and the account has a conference. The row is handed to the alert through its
				// static setter before dialog 13 is shown.
				if (TransportDescriptor.isServiceSupportNonContinousConference(accountRow.getTr()) &&
						SettingsManager.getBooleanProperty("CLOSE_MSN_CONFERENCE_CONFIRM",true) &&
						DialogManager.hasConference(accountRow.getTr(), accountRow.getLogin())) {
					CloseMSNConferencesConfAlert.setLoginAndTransport(accountRow);
					if (!getActivity().isFinishing()) {
						getActivity().showDialog(13);
					}
				} else {
					disconnect(accountRow);
				}
				return true;

			case R.id.menuContextManageAvatar:                
				return true;
				
			case R.id.menuContextRemove:
				removeAccount(accountRow);
				return true;
				
			case R.id.menuContextDisabled:
				disableAccount(accountRow);
				return true;
				
			case R.id.menuContextEnable:
				enableAccount(accountRow);
				return true;
			}
		} else {
			// Points at the intended row only if the list has not changed since the last row-based
			// item was chosen.
			AccountRow accountRow = adapter.getItem(lastSelectedMenuPosition);
			if (accountRow == null) { 
				return super.onContextItemSelected(item);
			}
			AvatarManager.getInstance().manageAvatarClick(this, item, accountRow.getTr(), accountRow.getLogin(), accountRow.isDisable(), "accounts-fragment");
			return true;
		}
		
		// No handler found - delegate call to super class
		return super.onContextItemSelected(item);
	}

	/**
	 * Each callback that touches the adapter or the views posts that work to IMplusApp.mHandler
	 * instead of running it in the caller's thread.
	 */
	private final NetListener netListener = new NetListener() {
		@Override
		public void transportAvatarUpdated(final char trId, final String login) {
			// Refreshes only when compact mode is disabled; otherwise avatar updates leave the
			// list as it is.
			if (SettingsManager.isCompactModeDisabled()) {
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
		
		@Override
		public void connectionFailed(final char tr, String login, String error,
				boolean temporary, int errorCode, String errorText) {
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					// Only failures of transport 'B' redraw the beep panel; list rows are not
					// touched here.
					if (tr == 'B') {
						updateBeepAccountInfo(beepAccount);
					}
				}
			});
		};
			
		@Override 
		public void connectivityStateChange(boolean connected) {
			// Any connectivity change rebuilds the whole list from the descriptors.
			IMplusApp.mHandler.post(new Runnable() {
				@Override
				public void run() {
					initAdapter();
				}
			});
		};
		
		@Override
		public void transportStateChanged(final TransportDescriptor transportDescriptor) {
			IMplusApp.mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (transportDescriptor == null) {
						return;
					}

					char tr = transportDescriptor.getTrID();
					String login = transportDescriptor.getLogin();
					
					// A probe row holding only login and transport is used to find the displayed
					// row. A result of -1 means the adapter has no such row, as for the beep
					// account, which is never added.
					AccountRow rowToUpdate = new AccountRow(login, tr);
					int position = adapter.getPosition(rowToUpdate);
					if (position != -1) {
						AccountRow accountRow = adapter.getItem(position);

						accountRow.setState(transportDescriptor.getState());

						// State 1 gets the status-1 icon and every other state gets the status-6
						// icon; for example, a state-2 descriptor shows the status-6 icon.
						if (transportDescriptor.getState() == 1) {
							accountRow.setStatusIcon(ResourceManager.getTransportIconByStatus(tr, 1));
						} else {
							accountRow.setStatusIcon(ResourceManager.getTransportIconByStatus(tr, 6));
						}
						notifyAndSortAdapter();
					}
					
					// The beep row lives outside the adapter, so its state is copied here and its
					// panel is redrawn separately.
					if (tr == 'B' && beepAccount != null) {
						beepAccount.setState(transportDescriptor.getState());
						updateBeepAccountInfo(beepAccount);
					}
				}
			});

			// Runs at once on the callback's own thread, not through the handler.
			Informer.setIconInStatusBar();
		};
	};
	
	private final PreferencesListener prefListener = new PreferencesListener() {
		// Only a change to the "compactmode" key rebuilds the list and reattaches the adapter.
		private String[] keys = new String[] {"compactmode"};
		@Override
		public void settingsChanged(String settingKey) {
			if (ArrayUtils.contains(keys, settingKey)) {
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						initAdapter();
						setListAdapter(adapter);
					}
				});
			}
		}
	};
	
	private void initAdapter() {
		// Reset so a descriptor set with no 'B' entry leaves no stale beep row. If several 'B'
		// descriptors exist, the last one enumerated wins.
		beepAccount = null;

		if (adapter != null) {
			// Notification is off while rows are added; notifyAndSortAdapter at the end sorts and
			// refreshes the list once.
			adapter.setNotifyOnChange(false);
			// A failure to clear is only logged, and the rebuild then adds to whatever rows
			// remain.
			try{
				adapter.clear();
			} catch (Throwable e) {
				Logger.e("AccountsFragmenr -> initAdapter(), Error while clear adapater");
			}
			
			TransportManager tm = IMplusApp.getTransport();

			Enumeration<TransportDescriptor> iter = tm.getDescriptors().elements();
			while (iter.hasMoreElements()) {
				TransportDescriptor td = iter.nextElement();
				
				String login = td.getLogin();
				char tr = td.getTrID();
				byte state = td.getState();

				// The row's state comes from the descriptor, while its icon comes from the
				// transport's current status.
				AccountRow data = new AccountRow(td.getTransportDescriptorName(),
						login, tr, state, td.isDisable(), ResourceManager
								.getTransportIconByStatus(tr, tm.getCurrentStatus(tr, login)));
				data.setAutoconnect(td.getBool("autoconn"));
				if (tr != 'B') {
					adapter.add(data);
				} else {
					beepAccount = data;
				}
			}

			// Phones get an extra AccountRow() when transports besides beep exist. onItemClick
			// sends rows whose transport is '\0' to the transport grid.
			if (!IMplusApp.isTabletUI()) {
				TransportManager transport = IMplusApp.getTransport();
				if (transport.hasTransportsBesidesBeep()) {
					adapter.add(new AccountRow());
				}
			}
			
			// Runs even when beepAccount stayed null, which switches the panel to the register
			// prompt.
			updateBeepAccountInfo(beepAccount);
			notifyAndSortAdapter();
		} else {
			Logger.d("Can not init adapter - NULL");
		}
	}

	public void clickHandler(View view) {
		switch (view.getId()) {
		case R.id.btnConnectAll:
			IMplusApp.getTransport().connectAll();
			// Rows are marked state 2 locally after connectAll; setStateToAll skips web, disabled
			// and state-1 rows.
			setStateToAll(2);
			break;
		case R.id.btnDisconnectAll:
			// After everything is disconnected, MainActivity refreshes its shared data if it
			// exists, and the list is rebuilt from the descriptors instead of patched row by row.
			IMplusApp.getTransport().disconnectAllFromUI();
			if (MainActivity.getInstance() != null) {
				MainActivity.getInstance().getSharedData();
			}
			initAdapter();
			break;
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results for request codes 2 and 3 go to AvatarManager. They are posted
		// to the handler together with the currently active activity.
		if (resultCode == Activity.RESULT_OK && 
				(requestCode == 2 || requestCode == 3)
				) {
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					AvatarManager.getInstance().processMediaResult(requestCode, data, IMplusApp.getActiveActivity());
				}
			});
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
		if (view == null)
			return;

		if (parent instanceof ListView) {
			try {
				AccountRow accountRow = adapter.getItem(position);
				if (accountRow == null) {
					return;
				}

				// Rows with transport '\0' open the transport grid; any other row opens its
				// context menu on a plain tap.
				if (accountRow.getTr() == '\0') {
					// Go to transports-grid screen with additional
					// transports.
					moreServicesBtnClick();
				} else {
					view.showContextMenu();
				}
			} catch (Exception e) {
				Logger.i("AccountsActivity onItemClick(); ", e);
			}

		} else if (parent instanceof GridView) {
			// The grid is taken from the clicked view's parent, and its adapter supplies the
			// SimpleIconifiedText for the position.
			GridView gridView = (GridView) view.getParent();
			SimpleIconifiedText siConnected = (SimpleIconifiedText) gridView.getAdapter().getItem(position);
			char TR = siConnected.getCharKey();
			
			// Action 1 opens the import dialog. Action 2, the "more" item added in
			// recreateTransportButtons, opens the full transport grid. Any other item configures
			// the tapped transport by its char key.
			if (siConnected.getAction() == 1) {
				TransportsGridActivity.showImportDialog(getActivity());
				return;
			}
			
			if (siConnected.getAction() == 2) {
				moreServicesBtnClick();
				return;
			}
			
			Intent intent;
			if (TR == 'B') {
				// Beep must be bought first; until then the shop opens for ProductsCode.BEEP. Once
				// bought, trtoconfigure is added only if a beep account already exists.
				if (!IMplusApp.getTransport().isBeepPurchased()) {
					if (getActivity() != null) {
						IAPShopActivity.showBuyItemScreen(getActivity(), ProductsCode.BEEP);
					}
					return;
				} else {
					intent = new Intent(getActivity(), BeepConfActivity.class);
					if (IMplusApp.getTransport().isBeepAccountExist()) {
						intent.putExtra("trtoconfigure", String.valueOf(TR));
					}
				}
			} else if (TR == 'G') {
				intent = new Intent(getActivity(), GtalkConfActivity.class);
			} else {
				if (TransportManager.isWebTransport(TR)) {
					intent = new Intent(getActivity(), WebTransportConfigActivity.class);
					intent.putExtra("trtoconfigure", String.valueOf(TR));
					intent.putExtra("trnametoconfigure", TransportManager.getTransportName(TR));
				} else {
					// Transports that are neither 'B', 'G' nor web share this screen and are
					// passed istrconnected=false.
					intent = new Intent(getActivity(), SkypeConfigurationActivity.class);
					intent.putExtra("istrconnected", false);
					intent.putExtra("trtoconfigure", String.valueOf(TR));
					intent.putExtra("trnametoconfigure", TransportManager.getTransportName(TR));
				}

			}
			startActivity(intent);
		}

	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true consumes the long press, so null rows and rows with transport '\0' get no
		// context menu. false lets the registered context menu open for other rows.
		if (parent instanceof ListView) {
			AccountRow accountRow = adapter.getItem(position);
			if (accountRow == null) {
				return true;
			}

			if (accountRow.getTr() == '\0') {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Tablets use the two-panel layout. On Google TV its central_layout gets width 0 and
		// weight 7, so its width comes from its weight.
		if (IMplusApp.isTabletUI()) {
			View accountsTablet = inflater.inflate(R.layout.two_panel_accounts_layout,
					container, false);
			
			if (IMplusApp.isGoogleTV) {
				LinearLayout ll = (LinearLayout) accountsTablet.findViewById(R.id.central_layout);
				if (ll != null) {
					ll.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 7));
				}
			}
			
			return accountsTablet;
		} else {
			return inflater.inflate(R.layout.ver4_account_activity,
					container, false);
		}
	}
	
	/**
	 * Returns an empty string when no beep account has been loaded.
	 */
	public static String getBeepLogin() {
		if (beepAccount != null)
			return beepAccount.getLogin();
		else
			return "";
	}

	private void setBottomLineVisible(boolean visible) {
		// Searches the activity's views and does nothing when there is no activity or no such
		// view.
		if(getActivity() != null){
			View bottomline = getActivity().findViewById(R.id.bottomlistline);
			if (bottomline != null) {
				bottomline.setVisibility(visible? View.VISIBLE: View.GONE);
			}
		}
	}
	
	private void setBeepLineVisible(boolean visible) {
		// Both views are looked up in this fragment's own view; a view absent from the layout is
		// skipped.
		View beepLayout = getView() != null? getView().findViewById(R.id.beepAccounttLayout): null;
		View bottomBeepLine = getView() != null? getView().findViewById(R.id.bottomBeepLine): null;
		
		if (beepLayout != null) {
			beepLayout.setVisibility(visible? View.VISIBLE: View.GONE);
			beepLayout.invalidate();
		}
		
		if (bottomBeepLine != null) {
			bottomBeepLine.setVisibility(visible? View.VISIBLE: View.GONE);
			bottomBeepLine.invalidate();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Each call overwrites the static instance with this fragment.
		instance = this;
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		// Runs before the adapter exists; updateBeepAccountInfo needs only the activity's views
		// and the row it is given.
		updateBeepAccountInfo(beepAccount);
		
		adapter = null; 
		// A fresh adapter replaces any earlier one, so the observer and list wiring below must be
		// applied to this object.
		adapter = new AccountsAdapter(activity,	new ArrayList<>(), true);

		deleteAccountProgressDialog = new SafeProgressDialog(getActivity());
		deleteAccountProgressDialog.setMessage(getString(de.evrizo.R.string.processing));
			
		final Button btnConnectAll = (Button) activity.findViewById(R.id.btnConnectAll);
		final Button btnDisconnectAll = (Button) activity.findViewById(R.id.btnDisconnectAll);
		final LinearLayout btnAddNewAccount = (LinearLayout) activity.findViewById(R.id.btnAddAccount);
		IMplusApp appInstance = IMplusApp.getInstance();
		Resources res = appInstance.getResources();
		final int orientation = res.getConfiguration().orientation;
		
		if (!IMplusApp.isTabletUI()) {
			// Phone only. After each change, more than one row shows Connect All and Disconnect
			// All and, outside landscape, blanks the add-account label with left padding only;
			// otherwise the buttons hide and the label returns. For example, one account plus the
			// extra row gives count 2, so the buttons show. padL is 10 × RESDENSITY, which is 15
			// px at density 1.5.
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					if (adapter.getCount() > 1) {
						btnConnectAll.setVisibility(View.VISIBLE);
						btnDisconnectAll.setVisibility(View.VISIBLE);
						int padL = (int) (10 * IMplusApp.RESDENSITY);
						int padR = 0;
						if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
							TextView accountsText = (TextView) btnAddNewAccount
									.findViewById(R.id.addaccounttext);
							accountsText.setText("");
							btnAddNewAccount.setPadding(padL, 0, padR, 0);
						}
					} else {
						btnConnectAll.setVisibility(View.GONE);
						btnDisconnectAll.setVisibility(View.GONE);
						int padL = (int) (10 * IMplusApp.RESDENSITY);
						int padR = padL;
						btnAddNewAccount.setPadding(padL, 0, padR, 0);
						TextView accountsText = (TextView) btnAddNewAccount
								.findViewById(R.id.addaccounttext);
						accountsText.setText(de.evrizo.R.string.add_new_account_btn);
					}
				}
			});
			
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				TextView accountsText = (TextView) btnAddNewAccount
						.findViewById(R.id.addaccounttext);
				accountsText.setText(de.evrizo.R.string.add_new_account_btn);
			}

			// When no transports besides beep exist, the add button is hidden and the services
			// component is shown; otherwise the services component is hidden.
			if (!IMplusApp.getTransport().hasTransportsBesidesBeep()) {
				btnAddNewAccount.setVisibility(View.GONE);
				UIUtils.showView(activity, R.id.servicesComponent);
			} else {
				UIUtils.hideView(activity, R.id.servicesComponent);
			}

			btnAddNewAccount.setVisibility(View.GONE);
		}

		View beepLayout = activity.findViewById(R.id.beepAccounttLayout);
		// The beep panel is hidden on Playbook builds or when no beep account is registered.
		if ((IMplusApp.isPlaybookBuild || !IMplusApp.getTransport().isBeepAccountRegistered()) && beepLayout != null) {
			setBeepLineVisible(false);
		}
		
		if (beepLayout != null) {
			beepLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View lv) {
					// The beep_login tag is the beep AccountRow set by updateBeepAccountInfo, or
					// null when there is no account. Null opens BeepConfActivity, beep state 9
					// opens BeepInfoActivity, and any other state opens the config screen.
					View loginTextView = lv.findViewById(R.id.beep_login);
					if (loginTextView != null) {
						AccountRow accountRow = (AccountRow) loginTextView.getTag();
						if (accountRow != null) {
							TransportDescriptor descriptor = IMplusApp.getTransport().getDescriptor(accountRow.getTr(), accountRow.getLogin());
							if (descriptor != null) {
								if (descriptor.getBeepState() != 9) {
									gotoConfigDialog(accountRow);
								} else {
									if (getActivity() != null) {
										Intent activationExplanation = new Intent(getActivity(), BeepInfoActivity.class);
										startActivity(activationExplanation);
									}
								}
							}
						} else {
							if (getActivity() != null) {
								Intent configure = new Intent(getActivity(), BeepConfActivity.class);
								startActivity(configure);
							}
						}
					}
				}
			});
			
			// Same as a tap, except that with no beep account nothing happens; the long press is
			// always consumed.
			beepLayout.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View lv) {
					View loginTextView = lv.findViewById(R.id.beep_login);
					if (loginTextView != null) {
						AccountRow accountRow = (AccountRow) loginTextView.getTag();
						if (accountRow != null) {
							TransportDescriptor descriptor = IMplusApp.getTransport().getDescriptor(accountRow.getTr(), accountRow.getLogin());
							if (descriptor != null) {
								if (descriptor.getBeepState() != 9) {
									gotoConfigDialog(accountRow);
								} else {
									if (getActivity() != null) {
										Intent activationExplanation = new Intent(getActivity(), BeepInfoActivity.class);
										startActivity(activationExplanation);
									}
								}
							}
						}
					}
					return true;
				}
			});
		}

		// With no transports besides beep, the transport buttons are built now.
		if (!IMplusApp.getTransport().hasTransportsBesidesBeep()) {
			recreateTransportButtons();
		}
		
		// The list is filled only after the observer is registered, so the first notification
		// already sets the connect buttons.
		initAdapter();
		setListAdapter(adapter);

		// Both listeners are removed again in onDestroy.
		IMplusApp.getTransport().addNetListener(netListener);
		Preferences.addPreferencesListener(prefListener);
		registerForContextMenu(getListView());
		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(this);

		// Phone only: gesture hooks go through MainActivity. The three services views get them
		// only when no account is configured, the accounts frame only in portrait, and the list
		// always. Failures are only logged.
		if (!IMplusApp.isTabletUI()) {
			if (MainActivity.getInstance() != null) {
				GestureDetector gd = new GestureDetector(this);
				try {
					TransportManager transport = IMplusApp.getTransport();
					if (transport != null) {
						if (transport.getConfiguredAccounts().isEmpty()) {
							MainActivity.getInstance().addTabGestureListener(
									this,
									activity.findViewById(R.id.servicesComponent),
									gd);
							MainActivity.getInstance().addTabGestureListener(
									this,
									activity.findViewById(R.id.transports_grid_view_top),
									gd);
							MainActivity.getInstance().addTabGestureListener(
									this,
									activity.findViewById(R.id.transports_grid_view_bottom),
									gd);
						}
					}

					if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						MainActivity.getInstance().addTabGestureListener(
								this,
								activity.findViewById(R.id.frameAccountsLinearLayout),
								gd);
					}
					MainActivity.getInstance().addTabGestureListener(this,
							getListView(), gd);
				} catch (Throwable e) {
					Logger.e("Exception while add listeners at Acc tab");
				}
			}
		}
	}
	
	/**
	 * Sets up only the phone layout's country web-transport grid. A non-empty list fills, spaces
	 * and click-wires the grid; an empty one hides it. The separator is hidden in both cases.
	 */
	public void setUpGridViews(Activity activity) {
		TransportsListManager tlManager = new TransportsListManager();
		
		if (!IMplusApp.isTabletUI()) {
			// country specific web transports
			GridView gvWebCountry = (GridView) activity
					.findViewById(R.id.web_transports_grid_view_bottom);
			if (gvWebCountry != null) {
				ArrayList<SimpleIconifiedText> webCountryTransportsAdapter = tlManager.getCountryWebTransportsAdapter();
				if (webCountryTransportsAdapter != null
						&& webCountryTransportsAdapter.size() > 0) {

					LinearLayout ll = (LinearLayout) activity.findViewById(R.id.web_transports_grids_separator);
					if (ll != null) {
						ll.setVisibility(View.GONE);
					}

					gvWebCountry.setVisibility(View.VISIBLE);
					gvWebCountry.setColumnWidth(tlManager.getBottomGridColumnSize());
					TransportAdapter transportGridAdapter = new TransportAdapter(false);
					transportGridAdapter.setItems(webCountryTransportsAdapter);
					gvWebCountry.setAdapter(transportGridAdapter);
					gvWebCountry.setVerticalSpacing(tlManager.getSpacing(false));
					gvWebCountry.setHorizontalSpacing(tlManager.getSpacing(false));
					gvWebCountry.setOnItemClickListener(this);
				} else {
					LinearLayout ll = (LinearLayout) activity.findViewById(R.id.web_transports_grids_separator);
					if (ll != null) {
						ll.setVisibility(View.GONE);
					}
					gvWebCountry.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Nothing is refreshed while the application is exiting.
		if (ExitApplicationProcessor.getInstance().isExitState()) {
			return;
		}

		// The rebuild requested through reInvalide runs here, and the flag is cleared only after
		// it.
		if (reInvalide) {
			initAdapter();
			recreateTransportButtons();
			reInvalide = false;
		}

		setComponentsVisibility();
	}

	/**
	 * Tablets toggle the add-account hint and the connect buttons by whether any account is
	 * configured. Phones show the accounts layout in both cases.
	 */
	private void setComponentsVisibility() {
		TransportManager transport = IMplusApp.getTransport();
		Activity activity = getActivity();
		if (transport != null && activity != null) {
			if (transport.getConfiguredAccounts().isEmpty()) {
				if (IMplusApp.isTabletUI()) {
					setAddAccountHintVisibility(true, activity);
					setConnectButtonLayoutVisible(false, activity);
				} else {
					setAccountsLayoutVisible(true, activity);
				}
			} else {
				if (IMplusApp.isTabletUI()) {
					setAddAccountHintVisibility(false, activity);
					setConnectButtonLayoutVisible(true, activity);
				} else {
					setAccountsLayoutVisible(true, activity);
				}

				// Looked up by a fixed numeric id and hidden once accounts exist.
				View errorMessageIrda = activity.findViewById(9437);
				if (errorMessageIrda != null) {
					errorMessageIrda.setVisibility(View.GONE);
				}
			}
		}
		
	}
	
	/**
	 * On phones, switches the services component by whether transports besides beep exist. On
	 * tablets, wires the add-new layout to the transport grid and rebuilds transportGridAdapter
	 * from the preview transports plus a trailing "more" item.
	 */
	private void recreateTransportButtons() {
		Activity activity = getActivity();
		if (activity != null) {
			setUpGridViews(activity);
			if (!IMplusApp.isTabletUI()) {
				if (IMplusApp.getTransport().hasTransportsBesidesBeep()) {
					UIUtils.hideView(activity, R.id.servicesComponent);
				} else {
					View view = activity.findViewById(R.id.btnAddAccount);
					view.setVisibility(View.GONE);
					UIUtils.showView(activity, R.id.servicesComponent);
				}
			} else {
				activity.findViewById(
						R.id.account_add_new_layout).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								moreServicesBtnClick();
							}
						});

				transportGridAdapter = new TransportIconAdapter();
				TransportsListManager tlManager = new TransportsListManager();
				transportGridAdapter.setItems(tlManager.getTabletPreviewTransports());
				
				// The '?' key and action 2 make onItemClick route this item to
				// moreServicesBtnClick instead of a configuration screen.
				SimpleIconifiedText siLoadMore = new SimpleIconifiedText(getString(de.evrizo.R.string.more_accounts_button), '?', null,	null);
				siLoadMore.setAction(2);
				transportGridAdapter.add(siLoadMore);
				if (adapter != null) {
					setBottomLineVisible(adapter.getCount() > 0);
				}
			}
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Undoes the registrations made in onActivityCreated, so transport and preference events
		// stop reaching this fragment.
		IMplusApp.getTransport().removeNetListener(netListener);
		Preferences.removePreferencesListener(prefListener);
	}

	/**
	 * Maps id 13 to the conference-close alert. The alert's buttons remove dialog 13, so it is
	 * built anew each time.
	 */
	protected Dialog onCreateDialog(int id) {
		Logger.d("Show dialog " + id + " in "
				+ getClass().getSimpleName());
		switch (id) {
		case 13:
			return new CloseMSNConferencesConfAlert(getActivity(), this);
		default:
			return null;
		}
	}
	
	/**
	 * The icon reflects the status read after the disconnect call, while the state is set to 0
	 * directly.
	 */
	private void disconnect(AccountRow accountRow) {
		char tr = accountRow.getTr();
		String login = accountRow.getLogin();

		TransportManager transport = IMplusApp.getTransport();
		transport.disconnect(tr, login);

		accountRow.setStatusIcon(ResourceManager.getTransportIconByStatus(tr, transport.getCurrentStatus(tr, login)));
		accountRow.setState(0);
	
		notifyAndSortAdapter();
	}
	
	/**
	 * Called after every row change: sorts with AccountRow's comparator, refreshes, and shows the
	 * bottom line only when the list has rows.
	 */
	private void notifyAndSortAdapter() {
		adapter.sort(AccountRow.getComparator());
		adapter.notifyDataSetChanged();
		setBottomLineVisible(adapter.getCount() > 0);
	}
	
	/**
	 * Picks the configuration screen by transport and passes the transport, login, name and
	 * whether the status is other than 6. Web transports also pass the descriptor's screen name.
	 */
	private void gotoConfigDialog(AccountRow accountRow) {
		char tr = accountRow.getTr();
		String login = accountRow.getLogin();
		String trName = TransportManager.getTransportName(tr);
		
		Intent intent = null;
		if (tr == 'B') {
			intent = new Intent(getActivity(), BeepConfActivity.class);
		} else if (tr == 'G') {
			intent = new Intent(getActivity(), GtalkConfActivity.class);
		} else if (TransportManager.isWebTransport(tr)) {
			intent = new Intent(getActivity(), WebTransportConfigActivity.class);
			TransportDescriptor td = IMplusApp.getTransport().getDescriptor(tr, login);
			String screenName = td.getScreen();
			intent.putExtra("screennametoconfigure", screenName);
		} else {
			intent = new Intent(getActivity(), SkypeConfigurationActivity.class);
		}
		
		intent.putExtra("istrconnected",
				IMplusApp.getTransport().getCurrentStatus(tr, login) != 6);
		intent.putExtra("trtoconfigure", String.valueOf(tr));
		intent.putExtra("accnametoconfigure", login);
		intent.putExtra("trnametoconfigure", trName);
		
		startActivity(intent);
	}
	
	/**
	 * A connected account is refused with a toast. Otherwise the confirmation names the row's
	 * text, or the login when the text is empty.
	 */
	private void removeAccount(final AccountRow accountRow) {
		final char tr = accountRow.getTr();
		final String login = accountRow.getLogin();
		String text = accountRow.getText();

		if (IMplusApp.getTransport().isConnected(tr, login)) {
			Toast.makeText(getActivity(), getString(de.evrizo.R.string._cant_remove_connected_acc), Toast.LENGTH_LONG).show();
		} else {
			SafeAlertDialog.Builder deleteAccountDialog = new SafeAlertDialog.Builder(getActivity(),
				"Delete account");
			Resources res = IMplusApp.getInstance().getResources();
			deleteAccountDialog
					.setMessage(
							res.getString(de.evrizo.R.string.delete_account_confirmation, 
									StringUtils.isEmpty(text) ? login: text))
					.setPositiveButton(de.evrizo.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									
									if (getActivity() != null) {

										// A progress dialog that is already showing is cancelled
										// first, so it is not shown twice.
										if (deleteAccountProgressDialog.isShowing()) {
											UIUtils.safeDialogCancel(deleteAccountProgressDialog);
										}
										
										deleteAccountProgressDialog.show();

										try {
											// Clears error notification 4370 for this transport
											// and login before deleting.
											Informer.getInformer().cancelErrorNotif(
													4370, "" + tr, login);
											deleteAccount(tr, login);
											
											// Beep rows are not in the adapter, so deleting the
											// beep account clears beepAccount and redraws the
											// panel instead.
											if (tr != 'B') {
												adapter.remove(accountRow);
											} else {
												beepAccount = null;
												updateBeepAccountInfo(beepAccount);
											}
											
											notifyAndSortAdapter();
										} finally {
											// Cancelled even if deletion throws, though the
											// exception then skips the steps below.
											UIUtils.safeDialogCancel(deleteAccountProgressDialog);
										}

										// When hasTransportsBesidesBeep is false after the delete,
										// the transport buttons are rebuilt.
										if (!IMplusApp.getTransport().hasTransportsBesidesBeep()) {
											recreateTransportButtons();
										}
										
										setComponentsVisibility();
									}
									
									UIUtils.safeDialogCancel(dialog);
								}
							});
			deleteAccountDialog.setNegativeButton(de.evrizo.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							UIUtils.safeDialogCancel(dialog);
						}
					}).show();
		}
	}

	public void deleteAccount(char tr, String login) {
		// The transport is removed only when TransportSettings reports the stored account deleted.
		// Deleting 'B' also drops the beep contact table. 'F' re-checks account existence and
		// overwrites that login's session and long-lived tokens with empty strings.
		if(TransportSettings.deleteAccount(tr, login))
			IMplusApp.getTransport().removeTransport(tr, login);
		if ('B' == tr) {
			ContactListStore.getInstance().dropBeepTable();
		}
		if (tr == 'F') {
			IMplusApp.getInstance().determineFBAccountExistence();
			
			SettingsManager.setSessionTokenId(login, "");
			SettingsManager.setFBLongLiveToken(login, "");
		}
	}
	
	private void enableAccount(AccountRow accountRow) {
		// The row is updated and re-sorted before the transport is told to enable it.
		accountRow.setDisabled(false);
		notifyAndSortAdapter();
		IMplusApp.getTransport().enable(accountRow.getTr(), accountRow.getLogin());
	}
	
	private void disableAccount(AccountRow accountRow) {
		final char tr = accountRow.getTr();
		final String login = accountRow.getLogin();

		// A connected account must be disconnected first; a bottom toast says so and nothing
		// changes. A connecting account is disconnected here, then marked disabled in the list and
		// in the transport.
		if (IMplusApp.getTransport().isConnected(tr, login)) {
			Toast t = Toast.makeText(getActivity(), getString(de.evrizo.R.string.disconnect_account_first),Toast.LENGTH_SHORT);
			t.setGravity(Gravity.BOTTOM, 0, 0);
			t.show();
		} else {
			if (IMplusApp.getTransport().isConnecting(tr, login)) {
				disconnect(accountRow);
			}
			
			accountRow.setDisabled(true);
			notifyAndSortAdapter();
			
			IMplusApp.getTransport().disable(tr, login);
		}
	}
	
	/**
	 * Skips web transports, disabled rows and rows already in state 1. For example, with rows in
	 * state 0, state 1 and state 0 but disabled, only the first becomes state 2.
	 */
	private void setStateToAll(int state) {
		int count = adapter.getCount();
		for (int position = 0; position < count; position++) {
			AccountRow accountRow = adapter.getItem(position);
			if (!TransportManager.isWebTransport(accountRow.getTr()) && !accountRow.isDisable() 
				&& accountRow.getState() != 1) {
					accountRow.setState(state);
			}
		}
		
		notifyAndSortAdapter();
	}
	
	public void moreServicesBtnClick() {
		TransportsGridActivity.show(getActivity());
	}
	
	/**
	 * Built by onCreateDialog(13). The row and the activity are static, so setLoginAndTransport
	 * can hand over the row before showDialog creates the alert.
	 */
	private static class CloseMSNConferencesConfAlert extends AlertDialog {
		private AccountsFragment fragment;
		
		private static AccountRow accountRow;

		private static Activity activity;

		public CloseMSNConferencesConfAlert(Activity activity,
				AccountsFragment fragment) {
			super(activity, ThemeUtils.getDialogStyle());

			CloseMSNConferencesConfAlert.activity = activity;
			this.fragment = fragment;
			LayoutInflater layoutInflater = ThemeUtils.getInflater(activity);

			View closeConfAlertView = layoutInflater.inflate(
					R.layout.ver4_msn_conf_alert, null);
			
			View btnYes = closeConfAlertView.findViewById(R.id.msn_alert_yes);
			btnYes.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Leaves the account's conferences, disconnects, then discards dialog 13.
					DialogManager.leaveMSNConferences(accountRow.getTr(), accountRow.getLogin());
					CloseMSNConferencesConfAlert.this.fragment
							.disconnect(accountRow);
					CloseMSNConferencesConfAlert.activity.removeDialog(13);
				}
			});
			
			View btnYesDontShow = closeConfAlertView.findViewById(R.id.msn_alert_yes_dont_show);
			btnYesDontShow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DialogManager.leaveMSNConferences(accountRow.getTr(), accountRow.getLogin());
					CloseMSNConferencesConfAlert.this.fragment
							.disconnect(accountRow);
					// Also sets CLOSE_MSN_CONFERENCE_CONFIRM to false, so later disconnects skip
					// this alert.
					SettingsManager.setBooleanProperty(
							"CLOSE_MSN_CONFERENCE_CONFIRM",
							false);
					CloseMSNConferencesConfAlert.activity.removeDialog(13);
				}
			});
			
			View btnNo = closeConfAlertView.findViewById(R.id.msn_alert_no);
			btnNo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CloseMSNConferencesConfAlert.activity.removeDialog(13);
				}
			});

			this.setView(closeConfAlertView);
		}

		public static void setLoginAndTransport(AccountRow accountRow) {
			CloseMSNConferencesConfAlert.accountRow = accountRow;
		}
	}
   	
	private void setConnectButtonLayoutVisible(boolean visible, Activity activity) {
		LinearLayout connectButtons = (LinearLayout) activity.findViewById(R.id.connectButtons);

		if (connectButtons != null) {
			connectButtons.setVisibility(visible ? View.VISIBLE: View.GONE);
		}
	}
	
	private void setAccountsLayoutVisible(boolean visible, Activity activity) {
		FrameLayout accountsLinearLayout = (FrameLayout) activity.findViewById(R.id.frameAccountsLinearLayout);
		if (accountsLinearLayout != null) {
			accountsLinearLayout.setVisibility(visible ? View.VISIBLE: View.GONE);
		}
	}
	
	private void setAddAccountHintVisibility(boolean visible, Activity acitivity) {
		TextView addAccountHint = (TextView) acitivity.findViewById(R.id.addAccountHint);
		if (addAccountHint != null) {
			addAccountHint.setVisibility(visible ? View.VISIBLE: View.GONE);
		}
	}
	
	public void invalidateBeepAccountInfo() {
		// Posts an update with no row, which switches the beep panel to the register prompt.
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				updateBeepAccountInfo(null);
			}
		});

	}
	
	/**
	 * Redraws the beep panel from the given row. It stops when there is no activity, on Playbook
	 * builds, or when any of the three panel views is missing, and exceptions are only logged.
	 */
	private void updateBeepAccountInfo(AccountRow accountRow) {
		Activity act = getActivity();
		if (act == null ) {
			return;
		}
		
		if (IMplusApp.isPlaybookBuild) {
			return;
		}
		
		ImageView beepIcon = (ImageView) act.findViewById(R.id.beep_icon);
		ImageView hideButton = (ImageView) act.findViewById(R.id.beep_hideaccount);
		TextView beepLogin = (TextView) act.findViewById(R.id.beep_login);

		if (beepIcon == null || beepLogin == null || hideButton == null) {
			return;
		}
		
		try {
			// Extends the hide button's touch area into its parent by 20.
			UIUtils.touchDelegate(hideButton, (View)hideButton.getParent(), 20);
			
			// Account details are shown only when a row is given and a beep account also exists in
			// the transport.
			if (accountRow != null && IMplusApp.getTransport().isBeepAccountExist()) {
				setBeepLineVisible(true);
				hideButton.setVisibility(View.GONE);
				beepLogin.invalidate();
				beepLogin.setTag(accountRow);
				beepLogin.setText(accountRow.getLogin());
				beepLogin.setTextSize(18);
				beepLogin.setTextColor(IMplusApp.getInstance().getResources().getColorStateList(ThemeUtils.getAccountListSelectorActive()));
				
				// State 1 shows the active icon. State 0 shows the inactive icon, and beep states
				// 7, 8, 10 and 11 replace the login with a status text (8 and 11 share one). Any
				// other state shows the rotating connecting icon.
				if (accountRow.getState() == 1) {
					beepIcon.clearAnimation();
					beepIcon.setImageResource(ThemeUtils.getTransportBeepPanelIcon(true));
				} else {
					if (accountRow.getState() == 0) {
						beepIcon.clearAnimation();
						beepIcon.setImageResource(ThemeUtils.getTransportBeepPanelIcon(false));
						TransportDescriptor td = IMplusApp.getTransport().getDescriptor(accountRow.getTr(), accountRow.getLogin());
						
						switch (td.getBeepState()) {
						case 7:
							beepLogin.setText(de.evrizo.R.string.beep_unregisterd_status);
							break;
						case 8:
							beepLogin.setText(de.evrizo.R.string.beep_notconfirmed_status);
							break;
						case 10:
							beepLogin.setText(de.evrizo.R.string.beep_used_onanotherdevice_status);
							break;
						case 11:
							beepLogin.setText(de.evrizo.R.string.beep_notconfirmed_status);
							break;
						default:
							break;
						}
					} else {
						Animation anim = AnimationUtils.loadAnimation(IMplusApp.getInstance().getApplicationContext(), R.anim.ver4_rotate_icon);
						beepIcon.setImageDrawable(IMplusApp.getInstance().getResources().getDrawable(R.drawable.connecting));
						beepIcon.setAnimation(anim);
					}
				}
			} else {
				beepLogin.setTag(null);
				beepLogin.setText(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.beep_register_your_number));
				beepLogin.setTextSize(18);
				beepLogin.setTextColor(IMplusApp.getInstance().getResources().getColorStateList(ThemeUtils.getAccountListSelectorUnactive()));
				beepLogin.invalidate();

				beepIcon.clearAnimation();
				beepIcon.setImageResource(ThemeUtils.getTransportBeepPanelIcon(false));
				
				// The panel stays hidden if the user hid it earlier through the hide button.
				if (SettingsManager.isBeepPanelHided()) {
					setBeepLineVisible(false);
				}
				
				// Hiding asks for confirmation first; proceeding stores the setting and hides the
				// panel, while cancel does nothing.
				hideButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Hide beep account").setMessage(
								IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.beep_closeaccount_alert))
							.setPositiveButton(de.evrizo.R.string.beep_hide_proceed,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										SettingsManager.setHideBeepPanel(true);
										setBeepLineVisible(false);
									}
								})
							.setNegativeButton(de.evrizo.R.string.cancel,	new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									
								}
							}).show();
					}
				});
			}
		} catch (Exception e) {
			Logger.d("Fail to update beep account info", e);
		}
		
	}

	/**
	 * None of these callbacks handles an event, and the boolean ones all return false.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		// ignore this event
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// ignore this event
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		// ignore this event
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// ignore this event
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		// ignore this event
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// ignore this event
		return false;
	}
	
}
