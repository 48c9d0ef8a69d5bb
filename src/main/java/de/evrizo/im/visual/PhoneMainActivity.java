/*
 * Phone main screen that shows the contacts, chats and accounts lists as swipeable pages under a
 * three-tab bar. onCreate tags the tabs "contacts", "chats_list" and "accounts", and PagerAdapter
 * builds fragments and tags for the same positions, so tab index and page index must stay aligned.
 * Two listeners keep the pager and the tabs in step and record the selected tag in activeTab.
 * setTab either selects a tab by tag or, for "chat", opens ChatFragmentActivity.
 */
package de.evrizo.im.visual;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.android.adapter.FixedFragmentStatePagerAdapter;
import com.google.android.material.tabs.TabLayout;

import de.evrizo.im.newvisual.AccountsFragment;
import de.evrizo.im.newvisual.ChatFragmentActivity;
import de.evrizo.im.newvisual.ChatsFragment;
import de.evrizo.im.newvisual.ContactsFragment;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.impluslite.R;

import org.apache.commons.lang.StringUtils;

public class PhoneMainActivity extends MainActivity {

	TabLayout tabLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ver6_phone_activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setSaveEnabled(false);
		setSupportActionBar(toolbar);
		tabLayout = findViewById(R.id.tab_layout);
		tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(de.evrizo.R.string.tab_home)).setTag("contacts"));
		tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(de.evrizo.R.string.tab_chats)).setTag("chats_list"));
		tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(de.evrizo.R.string.tab_accounts)).setTag("accounts"));
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

		final ViewPager viewPager = findViewById(R.id.pager);
		viewPager.setSaveEnabled(false);
		// A limit of 2 on each side of the current page keeps all three pages alive, so switching
		// tabs does not recreate them.
		viewPager.setOffscreenPageLimit(2);
		// The page count comes from the tab count, which is 3 here. Each tab position needs a
		// matching getItem case.
		PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
				activeTab = tab.getTag().toString();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tabLayout != null) {
			// The selected tag is saved under "SaveInstanceTab". The null check skips the save
			// when tabLayout was never assigned.
			outState.putString("SaveInstanceTab", tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString());
		}
	}

	@Override
	protected boolean isContactsTabActive() {
		return tabLayout.getSelectedTabPosition() == 0;
	}

	@Override
	protected void setActiveChatsList() {
		super.setActiveChatsList();
	}

	@Override
	public void invalidateChats() {
		super.invalidateChats();
	}

	@Override
	public Fragment getActiveFragment() {
		return super.getActiveFragment();
	}

	public class PagerAdapter extends FixedFragmentStatePagerAdapter {
		int mNumOfTabs;

		public PagerAdapter(FragmentManager fragmentManager, int numOfTabs) {
			super(fragmentManager);
			this.mNumOfTabs = numOfTabs;

		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0: {
					return new ContactsFragment();
				}
				case 1: {
					return new ChatsFragment();
				}
				case 2: {
					return new AccountsFragment();
				}
				default:
					return null;
			}
		}

		@Override
		public int getCount() {
			return mNumOfTabs;
		}

		@Override
		public String getItemTag(int position) {
			switch (position) {
				case 0: {
					return "contacts";
				}
				case 1: {
					return "chats_list";
				}
				case 2: {
					return "accounts";
				}
				default:
					return "";
			}
		}
	}

	/**
	 * Searches the tabs in order. An unknown tag falls back to position 0, the contacts tab.
	 */
	private int getTabByTag(String tabTag) {
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			if (StringUtils.equals(tabLayout.getTabAt(i).getTag().toString(), tabTag)) {
				return i;
			}
		}
		return 0;
	}



	@Override
	public void setTab(String tab, Bundle b) {
		this.setBundle(b);

		// "chat" opens a separate activity instead of a tab, passing whether the contacts tab was
		// showing and, if present, the DIALOG_ID from the bundle.
		if (tab.equals("chat")) {
			Intent contactsIntent = new Intent(this, ChatFragmentActivity.class);
			boolean isFromContactsTab = tabLayout != null && isContactsTabActive();
			contactsIntent.putExtra("START_FROM_CONTACTS", isFromContactsTab);
			if (b != null && b.containsKey("DIALOG_ID")) {
				contactsIntent.putExtra("DIALOG_ID", b.getString("DIALOG_ID"));
				Logger.i("Opening chat using bundle dlgID: " + b.getString("DIALOG_ID"));
			}
			startActivity(contactsIntent);
		} else if(tabLayout != null){
			// For example, "accounts" selects position 2. Nothing is selected when the tabs do not
			// exist yet.
			tabLayout.getTabAt(getTabByTag(tab)).select();
		}
		// Set on both branches, even when no tab could be selected.
		tabInited = true;
	}
}
