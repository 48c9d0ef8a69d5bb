/*
 * Shows a list of ImportListItem entries as rows with the item name and its icon. Each row also
 * stores the item's integer tag. The list goes to ArrayAdapter for counting and item lookup, and
 * the same list is kept here for getView.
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

public class ImportListAdapter extends ArrayAdapter<ImportListItem> {
	private Activity context;
	private List<ImportListItem> accountTypes;
	
	public ImportListAdapter(Activity context, List<ImportListItem> accountTypes) {
		super(context, R.layout.import_list_item, accountTypes);
		this.context = context;
		this.accountTypes = accountTypes;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is built on each call because convertView is not reused. Passing false keeps
		// the row unattached so the list view can add it.
		View rowView = inflater.inflate(R.layout.import_list_item, parent, false);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.import_item_text);
		txtTitle.setText(accountTypes.get(position).getItemName());
		ImageView imageView = (ImageView) rowView.findViewById(R.id.import_item_icon);
		imageView.setImageDrawable(accountTypes.get(position).getIcon());
		// Storing the tag as an Integer on the row lets code that holds only the row view, such as
		// a click listener, read the item's tag back with getTag().
		rowView.setTag(Integer.valueOf(accountTypes.get(position).getTag()));
		return rowView;
	}
}
