/*
 * Shows a list of DeviceAccountType entries as rows, each with the entry's login as text and its
 * icon as an image. The list goes to ArrayAdapter for counting and item lookup, and the same list
 * is kept here so getView can read the entry at each position directly.
 */
package de.evrizo.im.model;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.impluslite.R;

import java.util.List;

public class DeviceAccountsTypesListAdapter extends ArrayAdapter<DeviceAccountType> {
	private Activity context;
	/**
	 * Same list instance passed to super, so both sides see the same items.
	 */
	private List<DeviceAccountType> accountTypes;
	
	public DeviceAccountsTypesListAdapter(Activity context, List<DeviceAccountType> accountTypes) {
		super(context, R.layout.device_account_list_item, accountTypes);
		this.context = context;
		this.accountTypes = accountTypes;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// Inflates a fresh row on each call and ignores convertView. Passing false lets parent
		// supply layout params without attaching the row, which the list view does itself.
		View rowView = inflater.inflate(R.layout.device_account_list_item, parent, false);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.device_account_login_item);
		txtTitle.setText(accountTypes.get(position).getLogin());
		ImageView imageView = (ImageView) rowView.findViewById(R.id.device_account_icon_item);
		imageView.setImageDrawable(accountTypes.get(position).getIcon());
		return rowView;
	}
}
