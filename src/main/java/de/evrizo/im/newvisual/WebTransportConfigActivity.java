/*
 * Edits and saves one messaging-transport account from intent extras, with an extra URL field for
 * the 'u' transport. onCreate reads the extras into tr, trname and screen, builds the form and
 * pre-fills it. Both buttons go through saveAccount, which validates input, stores the account in
 * TransportSettings, replaces the live transport and adds a contact-list entry for it.
 * saveAndConnect then looks that entry up by the same tr and trname and opens it. The form fields
 * exist only after configureActivityLayout, which runs only when extras are present.
 */
package de.evrizo.im.newvisual;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.impluslite.R;

import java.util.Enumeration;
import java.util.Hashtable;

public class WebTransportConfigActivity extends IMplusActivity
{
	private static final Hashtable<String, String> propertySource = new Hashtable<String, String>();

	/**
	 * Transport code taken from the first character of the trtoconfigure extra; it stays '?' when
	 * the intent has no extras.
	 */
	private char tr = '?';
	/**
	 * Account name; for 'u' it holds the URL, and saveAccount replaces it with the normalised URL
	 * once validation passes.
	 */
	private String trname = null;
	private String screen = null;
	
	/**
	 * True when the caller passed a screen name, meaning an existing account is being edited;
	 * saveAccount then removes the old transport entry.
	 */
	private boolean isExistingAccount;
	
	private EditText accountUrl = null;
	private EditText accountDescription = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeUtils.onActivityCreateSetTheme(this);

		Bundle bundle = getIntent() != null ? getIntent().getExtras() : null;
		if (bundle != null) {
			// Expects a non-empty trtoconfigure extra, since charAt(0) on the empty default would
			// throw.
			tr = getPropertyFromExtras(bundle, "trtoconfigure").charAt(0);
			trname = getPropertyFromExtras(bundle, "trnametoconfigure");
			// For the 'u' transport the account name, not the transport name, is what the URL
			// field shows and what saveAccount keys the old entry by.
			if (tr == 'u') { trname = getPropertyFromExtras(bundle, "accnametoconfigure"); }
			screen = getPropertyFromExtras(bundle, "screennametoconfigure");

			configureActivityLayout();

			// Tests the raw extra rather than screen, because screen is "" both for a missing key
			// and for an empty description.
			if (bundle.getString("screennametoconfigure") != null) {
				accountDescription.setText(screen);
				isExistingAccount = true;
			}

			if (tr == 'u')
				if (trname != null) accountUrl.setText(trname);
		}
	}
	
	private void configureActivityLayout() {
		setContentView(R.layout.activity_web_account_config);	
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The title is formatted with trname, so trname must be read from the extras before this
		// call.
		toolbar.setTitle(getString(de.evrizo.R.string._configuring, trname));
		setSupportActionBar(toolbar);

		accountDescription = (EditText)findViewById(R.id.account_description);
		accountUrl = (EditText)findViewById(R.id.account_url);

		// Only the 'u' transport has a URL to edit; for the others the field is hidden and
		// saveAccount ignores its text.
		if (tr == 'u') {
			accountUrl.setVisibility(View.VISIBLE);
		} else {
			accountUrl.setVisibility(View.GONE);
		}
		
		accountDescription.setHint(de.evrizo.R.string.web_service_description_optional_hint);

		((Button)findViewById(R.id.tr_save_btn)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveOnly();
			}
		});

		((Button)findViewById(R.id.tr_save_and_connect_btn)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveAndConnect();
			}
		});
	}

	/**
	 * Returns the extra, or "" when the key is absent, so callers never get null from here; the
	 * value is also recorded in the static propertySource table, which saveAccount clears.
	 */
	private String getPropertyFromExtras(Bundle bundle, String property) {
		String val = bundle.getString(property, "");
		if (val != null) propertySource.put(property, val);

		return val;
	}

	private void saveOnly()
	{
		if (saveAccount()) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Builds the contact key from the same tr and trname that saveAccount used for the new
	 * ContactListElement, so the lookup finds the element just added.
	 */
	private void saveAndConnect() {
		if (saveAccount()) {
			setResult(RESULT_OK);
			String contactKey = ContactListElement.getCLEKey(tr, trname, trname);
			ContactListElement cookiesElem = IMplusApp.getContactList().getElement(contactKey);
			ContactsFragment.openWebserviceWithDelay(cookiesElem);
			finish();
		}
	}

	private boolean saveAccount() {
		hideKeyboard();

		String screen = accountDescription.getText().toString().trim();

		String trurl = accountUrl.getText().toString().trim();

		// The old entry is keyed by the previous name, so keep it before trname is overwritten.
		String previousName = trname;

		if (tr == 'u') {
			if (trurl.length() == 0) {
				Toast.makeText(this, de.evrizo.R.string.no_url_message, Toast.LENGTH_LONG).show();
				return false;
			}
						
			if (!(trurl.startsWith("http://") || trurl.startsWith("https://")))
				trurl = "http://" + trurl;
			
			if (! isValidUrl(trurl)) {				
				Toast.makeText(this, de.evrizo.R.string.invalid_url_message, Toast.LENGTH_LONG).show();
				return false;
			}
			
			trname = trurl;
		}

		// The tr, login and screen keys are copied one by one into ContentValues for
		// TransportSettings, and the same table is handed to addNewTransport.
		Hashtable<String, String> tr_properties = new Hashtable<String, String>();
		tr_properties.put("tr", String.valueOf(tr));
		tr_properties.put("login", String.valueOf(trname));
		tr_properties.put("screen", String.valueOf(screen));

		ContentValues newValues = new ContentValues();
		Enumeration<String> keys = tr_properties.keys();
		while (keys.hasMoreElements()) {
			String pKey = keys.nextElement();
			newValues.put(pKey, tr_properties.get(pKey));
		}

		boolean isOk = TransportSettings.getInstance().addOrUpdateAccount(newValues, null);
		if (isOk) {
			// When an existing 'u' account is edited to a new URL, the settings row under the old
			// name is deleted. The live transport under the old name is removed even when the URL
			// is unchanged, so addNewTransport can register it again with the new description.
			if (tr == 'u' && isExistingAccount) {
				if (!trname.equals(previousName)) {
					boolean accountCleared = TransportSettings.deleteAccount(tr, previousName);
					Log.d("Account removed: " , String.valueOf(accountCleared));
				}
				IMplusApp.getTransport().removeTransport(tr, previousName);
			}
			IMplusApp.getTransport().addNewTransport(tr_properties);
			// Contact entry for the account, filed in the "Web Services" group with status 1 and
			// the description as its display name.
			ContactListElement cookiesElem = new ContactListElement(tr, trname, trname, true);

			cookiesElem.setName(screen);
			cookiesElem.setGroupID("Web Services");
			cookiesElem.setFromCL(true);
			cookiesElem.setStatus((byte) 1, true);

			IMplusApp.getContactList().addElement(cookiesElem, true);
		}
		// Set whether or not the save succeeded.
		AccountsFragment.reInvalide = true;

		propertySource.clear();
		return isOk;
	}
	
	private boolean isValidUrl(String url){
		// Lower-cases the URL before matching, so an upper-case scheme or host does not fail the
		// pattern; the caller's string is unchanged.
		url = url.toLowerCase();		
		
		if (Patterns.WEB_URL.matcher(url).matches()){
			return true;
		}
		return false;
	}

	private void hideKeyboard() {
		// The description field is null when onCreate had no extras and the layout was never set
		// up.
		if (accountDescription != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(accountDescription.getWindowToken(), 0);
		}
	}
}
