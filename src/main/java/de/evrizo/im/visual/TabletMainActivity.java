/*
 * Tablet main screen with two panels: a left list of contacts or chats, and a right panel holding
 * a chat or web service fragment. onCreate picks the left list from saved state, then from the
 * bundle, falling back to contacts, and highlights the matching bottom button. setTab only acts on
 * "chat": it reuses or installs the ChatFragment and refreshes the left list's open-chat marking.
 */
package de.evrizo.im.visual;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.BaseListFragment;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.ChatsFragment;
import de.evrizo.im.newvisual.ContactsFragment;
import de.evrizo.im.newvisual.FragmentTransactionHelper;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.WhatsNewActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.web.WebServiceFragment;
import de.evrizo.impluslite.R;

import org.apache.commons.lang.StringUtils;

public class TabletMainActivity extends MainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.two_panel_layout);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		FragmentTransactionHelper fragmentTransactionHelper = getFragmentTrasactionHelper();
		BaseListFragment leftFragment = null;
		// Saved state wins over the bundle. Only the exact value "chats_list" picks the chats
		// list, and isEmpty runs first, so equals is never called on null.
		if (savedInstanceState != null && !StringUtils.isEmpty(savedInstanceState.getString("active_left_fragment")) && savedInstanceState.getString("active_left_fragment").equals("chats_list")) {
			leftFragment = new ChatsFragment();
			View chatTabButton = findViewById(R.id.buttonChats);
			chatTabButton.setBackgroundResource(ThemeUtils.getTabletBottomButton(true));
			View contactTabButton = findViewById(R.id.buttonContacts);
			contactTabButton.setBackgroundResource(ThemeUtils.getTabletBottomButton(false));
		} else if (getBundle() != null && !StringUtils.isEmpty(getBundle().getString("active_left_fragment")) && getBundle().getString("active_left_fragment").equals("chats_list")){
			leftFragment = new ChatsFragment();
			View chatTabButton = findViewById(R.id.buttonChats);
			chatTabButton.setBackgroundResource(ThemeUtils.getTabletBottomButton(true));
			View contactTabButton = findViewById(R.id.buttonContacts);
			contactTabButton.setBackgroundResource(ThemeUtils.getTabletBottomButton(false));
		} else {
			leftFragment = new ContactsFragment();
			View contactTabButton = findViewById(R.id.buttonContacts);
			contactTabButton.setBackgroundResource(ThemeUtils.getTabletBottomButton(true));
			View chatTabButton = findViewById(R.id.buttonChats);
			chatTabButton.setBackgroundResource(ThemeUtils.getTabletBottomButton(false));
		}
		// Both panel replacements share one helper and are committed once, at the end.
		fragmentTransactionHelper.replace(R.id.contacts_fragment, leftFragment);
		//if either chat fragment or web service fragment is added then we don't need new ChatFragment
		if (getCurrentChatFragment() != null || getCurrentWebServiceFragment() != null) {
			//do nothing
		} else {
			ChatFragment fragment = new ChatFragment();
			fragmentTransactionHelper.replace(R.id.chat_fragment, fragment);
		}
		fragmentTransactionHelper.commitFragmentTransaction();
	}

	@Override
	public void setTab(String tab, Bundle b) {
		this.setBundle(b);

		if (tab.equals("chat")) {
			if (IMplusApp.isTabletUI()) {


				ChatFragment chatFragment = null;
				// Reuses a ChatFragment already in the right panel. Any other fragment there, such
				// as a web service fragment, is replaced.
				Fragment f = getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
				if (f instanceof ChatFragment) {
					chatFragment = (ChatFragment) f;
				}

				if (chatFragment == null) {
					chatFragment = new ChatFragment();

					try{
						FragmentTransactionHelper fragmentTransactionHelper = getFragmentTrasactionHelper();
						fragmentTransactionHelper.replace(R.id.chat_fragment, chatFragment);
						fragmentTransactionHelper.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						// If the commit throws, the activity finishes, restarts from its own
						// intent with the launcher category, and setTab returns early.
						fragmentTransactionHelper.commitFragmentTransactionAllowingStateLoss();
					} catch (Throwable e) {
						Logger.e("Commit CHAT fragment fail", e);
						Intent intent = getIntent();
						if (intent != null) {
							finish();
							intent.addCategory(Intent.CATEGORY_LAUNCHER);
							startActivity(intent);
							return;
						}
					}
				}
				// Commits run asynchronously, so a just-committed fragment may not be attached
				// yet; the refresh is then skipped.
				if (chatFragment.getActivity() != null) {
					String clickedDialogID = "";
					if (b != null) {
						clickedDialogID = b.getString("DIALOG_ID");
					}
					Logger.d("Opening existing chat dlgID: " + clickedDialogID);
					boolean newChatOpened = false;
					// Example: if the fragment shows dialog "a" and DIALOG_ID is "b",
					// newChatOpened becomes true; if DIALOG_ID is "a", it stays false.
					if (!(chatFragment.getDialogContent() != null && StringUtils.equals(chatFragment.getDialogContent().getDialogKey(), clickedDialogID))) {
						// an empty chat opened from search is left as it is
						if (!(chatFragment.getDialogContent() == null && b != null && b.containsKey("isFromSearch") && b.getBoolean("isFromSearch"))) {
							newChatOpened = true;
						}
					}

					if (newChatOpened) {
						// onResume is called directly as the refresh step; no lifecycle change
						// takes place.
						chatFragment.onResume();
					}

					if (chatFragment.getDialogContent() != null) {
						updateOpenChatGraphicsOnLeftFragment(true);
					} else {
						updateOpenChatGraphicsOnLeftFragment(false);
					}
				}
			} else {
					if(IMplusApp.isTabletUI())
					{
						Activity activity = IMplusApp.getActiveActivity();
						if (activity != null && !(activity instanceof MainActivity) && !(activity instanceof WhatsNewActivity)) {
							activity.finish();
							return;
						}
					}
			}
			// Reached only for "chat" without an early return.
			tabInited = true;
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			super.onCreateOptionsMenu(menu);

			MenuInflater inflater = getMenuInflater();

			// inflate tablet menues
			inflater.inflate(R.menu.main_tablet, menu);
		} catch (Exception e) {
			// Any failure in the superclass or in inflation returns false, so no options menu is
			// shown.
			Logger.e("Error while creating options menu in mainActivity", e);
			return false;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		safeSetMenuItemVisible(menu, R.id.menuAccounts, true);
		safeSetMenuItemVisible(menu, R.id.menuAddAccount, false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// Back first walks the web service fragment's own history. The default handling runs only
		// when that fragment is absent or cannot go back.
		WebServiceFragment webServiceFragment = getCurrentWebServiceFragment();
		if (webServiceFragment != null && webServiceFragment.canGoBack()) {
			webServiceFragment.navigateBack();
		} else {
			super.onBackPressed();
		}
	}

}
