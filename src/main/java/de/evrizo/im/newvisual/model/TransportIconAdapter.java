/*
 * Supplies grid cells for a list of SimpleIconifiedText items through Android's BaseAdapter
 * contract. getCount, getItem and getItemId read the list, and getView picks a layout for each
 * item. On the tablet UI, an item with its own icon gets the transport layout showing that
 * drawable. Otherwise action 1 gets the import layout and any other action gets the "more" layout.
 * Each icon view is tagged with the item's char key, and on that path a fresh view is inflated on
 * every call rather than reusing convertView.
 */
package de.evrizo.im.newvisual.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.impluslite.R;

import java.util.ArrayList;

public class TransportIconAdapter extends BaseAdapter {

	private final LayoutInflater inflater;

	protected ArrayList<SimpleIconifiedText> items;

	public TransportIconAdapter() {
		inflater = ThemeUtils.getInflater(IMplusApp.getInstance().getApplicationContext());
		items = new ArrayList<SimpleIconifiedText>();
	}

	public View getView( int position , View convertView , ViewGroup parent ) {

		SimpleIconifiedText itm = null;
		// Out-of-range positions leave itm null and fall through to the empty layout instead of
		// throwing.
		if ( position >= 0 && position < items.size() )
			itm = items.get( position );

		if ( itm == null ) {
			convertView = inflater.inflate( R.layout.empty, null );
		} else {

			// Check if application is running on tablet
			boolean isTablet = IMplusApp.isTabletUI();

			// When not on the tablet UI, the convertView passed in is returned unchanged.
			if ( isTablet ) {

				if ( itm.getOptionalIcon() != null ) {

					// item with its own transport icon
					convertView = inflater.inflate( R.layout.ver6_tablet_transport_grid_item, null );
					ImageView icon = (ImageView) convertView.findViewById( R.id.item_icon );
					icon.setImageDrawable( itm.getOptionalIcon() );
					icon.setTag( itm.getCharKey() );

				} else {

					int action = itm.getAction();

					// action 1 is the import item
					if ( action == 1 ) {
						// show only import image icon
						convertView = inflater.inflate( R.layout.ver6_tablet_import_grid_item, null );
					} else {
						// show only more image icon
						convertView = inflater.inflate( R.layout.ver6_tablet_more_grid_item, null );
					}
					ImageView icon = (ImageView) convertView.findViewById( R.id.item_icon );
					icon.setTag( itm.getCharKey() );
				}
			}
		}

		return convertView;
	}

	/**
	 * Keeps the caller's list reference itself, so later add() calls append to that same list.
	 */
	public void setItems( ArrayList<SimpleIconifiedText> items ) {
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * Unlike getView, this throws IndexOutOfBoundsException for an out-of-range position.
	 */
	public Object getItem( int position ) {
		return items.get( position );
	}

	public void add( SimpleIconifiedText item ) {
		items.add( item );
	}

	/**
	 * The position doubles as the item id.
	 */
	public long getItemId( int position ) {
		return position;
	}
}
