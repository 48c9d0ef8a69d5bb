package de.evrizo.im.visual.adapters;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListAdapterData;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.components.CircleImageView;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

import org.apache.commons.lang.StringUtils;

/**
 * Contact list over ContactListAdapterData: group header rows (the group names) and the contacts
 * of the opened groups. The data notifies this adapter when the contact list changes. Sections
 * (group plus first letter) drive the fast scroll.
 */
public class ContactsAdapter extends BaseAdapter implements SectionIndexer {

	private static final int TYPE_GROUP = 0;
	private static final int TYPE_CONTACT = 1;

	private final ContactListAdapterData adata;
	private final LayoutInflater inflater;

	public ContactsAdapter(ContactListAdapterData adata, LayoutInflater inflater) {
		this.adata = adata;
		this.inflater = inflater;
		adata.setAdapter(this);
	}

	/**
	 * Rebuilds the rows from the contact list; the data posts the rebuild to the main handler.
	 */
	public void reinitAdapter() {
		adata.updateComparator();
		adata.initAdapter();
	}

	/**
	 * Detaches the data from this adapter, so it stops notifying it.
	 */
	public void removeAdata() {
		adata.removeAdapter();
	}

	@Override
	public int getCount() {
		return adata.datatable_size();
	}

	@Override
	public Object getItem(int position) {
		return adata.datatable_get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return adata.datatable_get(position) instanceof ContactRow ? TYPE_CONTACT : TYPE_GROUP;
	}

	/**
	 * The contact row at the position; null for a group header or a position outside the list.
	 */
	public ContactRow getContact(int position) {
		if (position < 0 || position >= getCount()) {
			return null;
		}
		Object item = adata.datatable_get(position);
		return item instanceof ContactRow ? (ContactRow) item : null;
	}

	/**
	 * The group index of a group header; -1 for a contact or a position outside the list.
	 */
	public int getGroupIndexByPosition(int position) {
		if (position < 0 || position >= getCount()) {
			return -1;
		}
		Object item = adata.datatable_get(position);
		return item instanceof String ? adata.groups_indexOf((String) item) : -1;
	}

	public boolean group_isOpened(int groupIndex) {
		return adata.groups_isOpened(groupIndex);
	}

	public void group_setOpened(int groupIndex, boolean opened) {
		adata.groups_setOpened(groupIndex, opened, true);
	}

	public void setAllGroupsOpened(boolean opened) {
		adata.groups_setAllOpened(opened);
	}

	@Override
	public Object[] getSections() {
		Object[] sections = adata.getSection();
		return sections != null ? sections : new Object[0];
	}

	@Override
	public int getPositionForSection(int section) {
		return Math.max(0, adata.getPositionForSection(section));
	}

	@Override
	public int getSectionForPosition(int position) {
		if (adata.getSection() == null || adata.getSection().length == 0) {
			return 0;
		}
		return adata.getSectionForPosition(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = adata.datatable_get(position);
		if (item instanceof ContactRow) {
			return getContactView((ContactRow) item, convertView);
		}
		return getGroupView(String.valueOf(item), convertView);
	}

	private View getGroupView(String groupName, View convertView) {
		TextView groupView;
		if (convertView instanceof TextView) {
			groupView = (TextView) convertView;
		} else {
			groupView = new TextView(inflater.getContext());
			groupView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			groupView.setGravity(Gravity.CENTER_VERTICAL);
			int padding = (int) (6 * IMplusApp.RESDENSITY);
			groupView.setPadding(padding, padding, padding, padding);
			groupView.setCompoundDrawablePadding(padding);
			groupView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}

		int groupIndex = adata.groups_indexOf(groupName);
		boolean opened = groupIndex == -1 || adata.groups_isOpened(groupIndex);
		// Online / all contacts of the group, e.g. "Work (3 / 10)".
		String text = groupIndex != -1 ? groupName + " (" + adata.getSizeStr(groupIndex, false) + ")" : groupName;
		groupView.setText(text);
		groupView.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getGroupArrow(opened), 0, 0, 0);
		if (IMplusApp.isTabletUI()) {
			groupView.setBackgroundResource(ThemeUtils.getTabletGroupSelector(true));
		}
		return groupView;
	}

	private View getContactView(ContactRow contact, View convertView) {
		ContactViewHolder holder;
		if (convertView == null || !(convertView.getTag() instanceof ContactViewHolder)) {
			holder = new ContactViewHolder();
			// The layout follows compact mode at inflation.
			if (SettingsManager.isCompactModeDisabled()) {
				convertView = inflater.inflate(R.layout.ver4_contact_item, null);
			} else {
				convertView = inflater.inflate(R.layout.ver4_contact_item_na, null);
			}
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.contact_avatar);
			holder.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
			holder.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
			holder.avatar.setCornerRadius(SettingsManager.gerAvatarRadius());
			holder.trIcon = (ImageView) convertView.findViewById(R.id.contact_tr_icon);
			holder.nickView = (TextView) convertView.findViewById(R.id.contact_nick);
			holder.statusView = (TextView) convertView.findViewById(R.id.contact_status);
			holder.invite = (CheckBox) convertView.findViewById(R.id.contact_invite);
			if (holder.invite != null) {
				holder.invite.setVisibility(View.GONE);
			}
			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolder) convertView.getTag();
			// AvatarManager hides the avatar in compact mode; a recycled row shows it again.
			holder.avatar.setVisibility(View.VISIBLE);
		}

		// A row whose contact has left the contact list is hidden.
		ContactListElement cle = IMplusApp.getContactList().get(contact.getKey());
		if (cle == null) {
			convertView.setVisibility(View.GONE);
			return convertView;
		}
		convertView.setVisibility(View.VISIBLE);

		AvatarManager.displayAvatarForContact(cle, holder.avatar, this);

		if (cle.isBlocked()) {
			holder.statusView.setText(IMplusApp.getInstance().getString(de.evrizo.R.string.blocked_contact_msg));
			holder.statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_icon, 0, 0, 0);
		} else {
			String psm = contact.getPsm();
			if (StringUtils.isNotEmpty(psm)) {
				holder.statusView.setText(psm.replace("\n", " "));
			} else {
				holder.statusView.setText(ResourceManager.getPsmByStatus(contact.getStatus()));
			}
			holder.statusView.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getContactStatusImage(contact.getStatus()), 0, 0, 0);
		}

		holder.nickView.setText(contact.getNick());
		if (cle.getIsFavorite()) {
			holder.nickView.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getContactFavoriteStar(true), 0, 0, 0);
		} else {
			holder.nickView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		holder.trIcon.setImageResource(contact.getTransportIcon());

		if (IMplusApp.isTabletUI()) {
			// The contact whose chat is in the right pane is marked and its row joins that pane.
			ChatFragment chatFragment = ChatFragment.getInstance();
			DialogContent shownDialog = chatFragment != null ? chatFragment.getDialogContent() : null;
			boolean shown = shownDialog != null && !shownDialog.isConference()
					&& StringUtils.equals(shownDialog.getDialogUser(), contact.getKey());
			convertView.setBackgroundResource(shown ? ThemeUtils.getTabletContactStaticSelector(false)
					: ThemeUtils.getTabletContactSelector(true));
		}
		return convertView;
	}

	/**
	 * Views of a contact row, kept in the row's tag. InviteUserActivity fills the same holder for
	 * its rows, with the invite box shown.
	 */
	public static class ContactViewHolder {
		public CircleImageView avatar;
		public ImageView trIcon;
		public TextView nickView;
		public TextView statusView;
		public CheckBox invite;
	}
}
