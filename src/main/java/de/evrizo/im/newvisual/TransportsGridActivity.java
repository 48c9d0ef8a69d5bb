/*
 * Lets the user pick an account type to configure from a grid of transports, or import existing
 * accounts. On tablets `show` opens TransportsGridFragment as a dialog without a title; on phones
 * it starts this activity, which hosts the same fragment under a toolbar. The fragment refills its
 * grid from TransportsListManager on each resume. A click on a grid item opens the configuration
 * screen chosen by the item's character key, the purchase screen, or the import dialog.
 * showImportDialog lists only the import sources Utils reports as available.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ImportListAdapter;
import de.evrizo.im.model.ImportListItem;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.newvisual.model.SimpleIconifiedText;
import de.evrizo.im.newvisual.model.TransportAdapter;
import de.evrizo.im.util.ImportUtils;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DeviceAccountsManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.TransportsListManager;
import de.evrizo.impluslite.R;
import de.evrizo.inappbilling.items.ProductsCode;

import java.util.ArrayList;

/**
 * Displays the transports available to be configured.
 */
public class TransportsGridActivity extends BaseFragmentActivity {

	/**
	 * A null activity is ignored, since both branches need it.
	 */
	public static void show(FragmentActivity activity) {
		if (activity == null) {
			return;
		}
		if (IMplusApp.isTabletUI()) {
			TransportsGridFragment fragment = new TransportsGridFragment();
			fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			fragment.show(activity.getSupportFragmentManager(), "transports_grid_tag");
		} else {
			Intent intent = new Intent(activity, TransportsGridActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.transports_grid_fragmnet);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getString(de.evrizo.R.string.select_account_to_configure));
		setSupportActionBar(toolbar);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// The grid fragment is placed into the activity layout's container; no arguments are
		// needed.
		fragmentTransaction.replace(R.id.transportsGridFragment, new TransportsGridFragment());
		fragmentTransaction.commit();
	}

	/**
	 * Opens the dialog for importing accounts from the device or the LITE version
	 * @param activity
	 *            the activity from which the dialog is opened.
	 */
	public static void showImportDialog(final Activity activity) {
		// Builds a list dialog whose entries depend on which import sources are available.
		if (activity == null) {
			return;
		}
		
		final boolean showDeviceItem = Utils.isShowDeviceImport();
		final boolean showLiteItem = Utils.isShowLiteImport(activity);
		
		// With neither source available no dialog is shown.
		if (!showDeviceItem && !showLiteItem) {
			return;
		}
		
		// Each item carries a tag, 0 for device accounts and 1 for the LITE version, and the click
		// handler switches on that tag. The list position can differ from the tag: with only the
		// LITE source, its item sits at position 0 with tag 1.
		final ArrayList<ImportListItem> importListItems = new ArrayList<ImportListItem>();

		if (showDeviceItem) {
			importListItems.add(new ImportListItem(0, activity.getResources().getString(de.evrizo.R.string.import_accounts_from_device), ResourceManager.getImageById(R.drawable.icon_android)));
		}
		if (showLiteItem) {
			importListItems.add(new ImportListItem(1, activity.getResources().getString(de.evrizo.R.string.import_accounts_from_lite),
					ResourceManager.getImageById(R.drawable.widget_logo)));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(de.evrizo.R.string.import_exising_accounts_title));
		ImportListAdapter adapter = new ImportListAdapter(activity, importListItems);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int clickPosition) {				
				// The clicked position is checked against the list bounds before the item is read.
				if (clickPosition >= 0 && clickPosition < importListItems.size()) {
					ImportListItem selectedItem = importListItems.get(clickPosition);
					if (selectedItem != null) {
						switch (selectedItem.getTag()) {
							case 0:
								DeviceAccountsManager.getInstance().processDeviceAccountSelection(activity);
								break;
							case 1:
								ImportUtils.importFromLiteVersion(activity, false);
								break;
						}
					}
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	

	public static class TransportsGridFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflates through a themed inflater built from the application context rather than
			// the inflater passed in.
			return ThemeUtils.getInflater(IMplusApp.getInstance().getApplicationContext()).inflate(R.layout.custom_title_adding, container, false);
		}
		
		@Override
		public void onResume() {
			super.onResume();

			// The grid is rebuilt on every resume, so its content follows the current state of
			// TransportsListManager.
			initGridViews();
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Applies the app theme to the hosting activity once it exists.
			ThemeUtils.onActivityCreateSetTheme(getActivity());
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Reads the item from the adapter of the GridView that was clicked.
			TransportAdapter adapter = (TransportAdapter) ((GridView) parent).getAdapter();

			SimpleIconifiedText item = (SimpleIconifiedText) adapter.getItem(position);

			char trClicked = item.getCharKey();

			// The '?' item is not a transport; it opens the import dialog and the activity stays
			// open.
			if (trClicked == '?') {
				TransportsGridActivity.showImportDialog(getActivity());
				return;
			}

			Intent configAccIntent;

			// 'B' opens the shop when not purchased; once purchased it opens its setup, passing
			// the key only when an account already exists.
			if (trClicked == 'B') {
				if (!IMplusApp.getTransport().isBeepPurchased()) {
					if (getActivity() != null)
						IAPShopActivity.showBuyItemScreen(getActivity(), ProductsCode.BEEP);
					return;
				} else {
					configAccIntent = new Intent(getActivity(), BeepConfActivity.class);
					if (IMplusApp.getTransport().isBeepAccountExist()) {
						configAccIntent.putExtra("trtoconfigure", String.valueOf(trClicked));
					}
				}	
			} else if (trClicked == 'G') {
				configAccIntent = new Intent(getActivity(), GtalkConfActivity.class);
			} else if (TransportManager.isWebTransport(trClicked)) {
				configAccIntent = new Intent(getActivity(), WebTransportConfigActivity.class);
				configAccIntent.putExtra("trtoconfigure", String.valueOf(trClicked));
				configAccIntent.putExtra("trnametoconfigure", TransportManager.getTransportName(trClicked));
			} else {
				// Every other key falls through to this configuration screen, marked as not
				// connected.
				configAccIntent = new Intent(getActivity(), SkypeConfigurationActivity.class);
				configAccIntent.putExtra("istrconnected", false);
				configAccIntent.putExtra("trtoconfigure", String.valueOf(trClicked));
				configAccIntent.putExtra("trnametoconfigure", TransportManager.getTransportName(trClicked));
			}

			// The hosting activity is finished after the configuration screen starts; this happens
			// on every path except '?' and the shop redirect.
			startActivity(configAccIntent);
			// destroy parent activity if it is not needed anymore
			getActivity().finish();
		}


		/**
		 * Initializes the grid of web transports.
		 */
		private void initGridViews() {
			// A fresh manager supplies the items, column width and spacing for this build.
			TransportsListManager listManager = new TransportsListManager();

			// bottom grid
			GridView gvBottom = (GridView) BaseFragmentActivity.findViewById(this, R.id.fragment_web_transports_grid_view_bottom);
			if (gvBottom != null) {
				ArrayList<SimpleIconifiedText> bottomGridAdapter = listManager.getCountryWebTransportsAdapter();
				// The separator and the grid are shown only when there is at least one web
				// transport; otherwise both are set to GONE.
				if (bottomGridAdapter != null && bottomGridAdapter.size() > 0) {
					//Showing web transports separator in this fragment only if it has visible child transports
					LinearLayout webTransportsGridsSeparator = (LinearLayout)BaseFragmentActivity.findViewById(this, R.id.web_transports_grids_separator);
					if (webTransportsGridsSeparator != null) {
						webTransportsGridsSeparator.setVisibility(View.VISIBLE);						
					}
					gvBottom.setVisibility(View.VISIBLE);
					gvBottom.setColumnWidth(listManager.getBottomGridColumnSize());
					// The items are set on a new adapter each time, replacing the previous one.
					TransportAdapter tAdapterBottom = new TransportAdapter(false);
					tAdapterBottom.setItems(bottomGridAdapter);
					gvBottom.setAdapter(tAdapterBottom);
					// The same spacing value is used vertically and horizontally.
					gvBottom.setVerticalSpacing(listManager.getSpacing(false));
					gvBottom.setHorizontalSpacing(listManager.getSpacing(false));

					// Open the configuration of the clicked transport
					gvBottom.setOnItemClickListener(this);
				} else {
					// Hiding web transports separator in this fragment only if it doesn't have visible child transports
					LinearLayout webTransportsGridsSeparator = (LinearLayout)BaseFragmentActivity.findViewById(this, R.id.web_transports_grids_separator);
					if (webTransportsGridsSeparator != null) {
						webTransportsGridsSeparator.setVisibility(View.GONE);						
					}
					gvBottom.setVisibility(View.GONE);
				}
			}
		}
	}
}
