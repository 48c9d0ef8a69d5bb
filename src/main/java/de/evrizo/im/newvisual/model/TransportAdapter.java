/*
 * Grid adapter over a SimpleIconifiedText list that callers replace through setItems. getView
 * inflates a fresh view on every call, without recycling. Items with an optional icon use the top
 * or bottom layout depending on the constructor flag and show that icon. Items without one use the
 * import layout and keep its own icon.
 */
package de.evrizo.im.newvisual.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;

import java.util.ArrayList;

public class TransportAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
	/**
	 * Replaced by reference in setItems, so later changes the caller makes to that list show
	 * through here.
	 */
	private ArrayList<SimpleIconifiedText> items = new ArrayList<SimpleIconifiedText>();
	private boolean isForPrimaryTransports;

	public TransportAdapter(boolean isForPrimaryTransports) {
		this.inflater = ThemeUtils.getInflater(IMplusApp.getInstance().getApplicationContext());

		this.isForPrimaryTransports = isForPrimaryTransports;
	}

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

	/**
	 * Does not notify the view, so callers must refresh it themselves.
	 */
	public void setItems(final ArrayList<SimpleIconifiedText> items){
		this.items = items;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	SimpleIconifiedText itemAtPosition = null;
    	// A position out of range, or a null item, returns an empty layout.
    	if(position >= 0 && position < items.size() )
    		itemAtPosition = items.get(position);

    	if (itemAtPosition == null)
        	return inflater.inflate(de.evrizo.impluslite.R.layout.empty, null);

		View transportView;
        if (itemAtPosition.getOptionalIcon() != null) {
            if  (this.isForPrimaryTransports) {
				transportView = inflater.inflate(de.evrizo.impluslite.R.layout.ver6_top_transport_grid_item, null);
            } else {
				transportView = inflater.inflate(de.evrizo.impluslite.R.layout.ver6_bottom_transport_grid_item, null);
            }
        } else {
			transportView = inflater.inflate(de.evrizo.impluslite.R.layout.ver6_import_transport_grid_item, null);
        }

		ImageView iv = (ImageView)transportView.findViewById(de.evrizo.impluslite.R.id.item_icon);
        // The icon is only set when the layout has an item_icon view and the item has an optional
        // icon.
        if (iv != null && itemAtPosition.getOptionalIcon() != null) {
            iv.setImageDrawable(itemAtPosition.getOptionalIcon());
        }

		TextView tv = (TextView) transportView.findViewById(de.evrizo.impluslite.R.id.item_label);
        // The label is read from the same item fetched at this position above.
        tv.setText(items.get(position).getText());

		return transportView;
    }
}
