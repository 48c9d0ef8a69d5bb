/*
 * Renders ContactRow entries, which callers fill through clear and add, as contact rows. At bind
 * time each row's key is looked up in the app contact list. Nick, status text, status icon and
 * transport icon come from the ContactRow. Blocked state and the favorite star come from the live
 * ContactListElement. Rows whose contact is no longer in the list stay in the data but are hidden
 * with GONE. No method here calls notifyDataSetChanged, so callers that change the data must do
 * so.
 */
package de.evrizo.im.newvisual.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

import java.util.ArrayList;

public class SearchListBaseAdapter extends BaseAdapter {
	/**
	 * Rows are indexed by position, and getItemId simply returns that position.
	 */
	ArrayList<ContactRow> data = new ArrayList<ContactRow>();

	private LayoutInflater inflater;

	public SearchListBaseAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	/**
	 * Empties the rows without notifying the list view.
	 */
	public synchronized void clear() {
		data.clear();
	}

	public void add(ContactRow row) {
		data.add(row);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ContactRow getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ContactRow row = data.get(position);

		ContactViewHolder holder;

		//reuse views
		if (convertView == null || convertView.getTag() == null) {
			// Builds a new holder when there is no view to reuse or the view carries no holder
			// tag. The layout is picked by compact mode only at this point.
			holder = new ContactViewHolder();

			if (SettingsManager.isCompactModeDisabled()) {
				convertView = inflater.inflate(R.layout.ver4_contact_item, null);
			} else {
				convertView = inflater.inflate(R.layout.ver4_contact_item_na, null);
			}
			holder.avatar = (ImageView)convertView.findViewById(R.id.contact_avatar);
			// Both layouts get the same square avatar size of AvatarManager.AVATAR_W_H.
			holder.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
			holder.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;

			holder.trIcon = (ImageView)convertView.findViewById(R.id.contact_tr_icon);
			holder.nickView = (TextView) convertView.findViewById(R.id.contact_nick);
			holder.statusView = (TextView) convertView.findViewById(R.id.contact_status);

			convertView.setTag(holder);

		} else {
			holder = (ContactViewHolder) convertView.getTag();
			// Makes the avatar visible again on a reused row before binding.
			resetContactViewAttr(holder);
		}

		ContactListElement cLElement = IMplusApp.getContactList().get(row.getKey());

		if(cLElement != null){
			convertView.setVisibility(View.VISIBLE);

			AvatarManager.displayAvatarForContact(cLElement, holder.avatar, this);

			// A blocked contact shows a fixed message and lock icon in place of its status text.
			if(cLElement.isBlocked()){
				holder.statusView.setText(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.blocked_contact_msg));
				holder.statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_icon, 0, 0, 0);
			} else {
				String psm = row.getPsm();
				// A non-empty personal message is shown on one line, so "at work\nback soon"
				// becomes "at work back soon". Otherwise the text comes from getPsmByStatus. Both
				// cases use the status icon for row.getStatus().
				if(psm != null && !psm.equals("")){
					psm = psm.replace("\n", " ");
					holder.statusView.setText(psm);
					holder.statusView.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getContactStatusImage(row.getStatus()), 0, 0, 0);
				} else {
					holder.statusView.setText(ResourceManager.getPsmByStatus(row.getStatus()));
					holder.statusView.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getContactStatusImage(row.getStatus()), 0, 0, 0);
				}
			}

			holder.nickView.setText(row.getNick());
			// Both branches set the drawable, so a reused row never keeps another contact's star.
			if(cLElement.getIsFavorite())
				holder.nickView.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getContactFavoriteStar(true), 0, 0, 0);
			else
				holder.nickView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			holder.trIcon.setImageResource(row.getTransportIcon());

		} else {
			// The row stays in the adapter count but takes no space while its contact is missing.
			convertView.setVisibility(View.GONE);
		}

		return convertView;
	}

	private void resetContactViewAttr(ContactViewHolder holder){
		holder.avatar.setVisibility(View.VISIBLE);
	}

}
