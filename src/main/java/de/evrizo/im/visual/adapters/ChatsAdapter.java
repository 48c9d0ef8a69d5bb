/*
 * Shows ChatsListAdapterData's flat row table as a list with two row types. Delimiter rows are
 * plain TextViews built in code, and chat rows are inflated from a layout and bound through a
 * cached holder. The adapter holds no rows itself: count, items and view types are all read from
 * the data's table at call time. The constructor registers the adapter with the data, and
 * removeAdata undoes that. Opening, closing and chat counts are forwarded to the data by group
 * index, while getChild and getDelimiterIndexByPosition map list positions back to dialogs or
 * group indices.
 */
package de.evrizo.im.visual.adapters;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ChatsListAdapterData;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

import org.apache.commons.lang.StringUtils;

/**
 * Chats list over ChatsListAdapterData: group delimiter rows (a day, or an account) and the open
 * dialogs under the opened groups. The data notifies this adapter when it changes.
 */
public class ChatsAdapter extends BaseAdapter {

	/**
	 * ListView uses view types as indices into its recycle pools, so these must stay within 0 to
	 * getViewTypeCount() - 1.
	 */
	private static final int TYPE_DELIMITER = 0;
	private static final int TYPE_CHAT = 1;

	private final ChatsListAdapterData adata;
	private final LayoutInflater inflater;

	public ChatsAdapter(ChatsListAdapterData adata, LayoutInflater inflater) {
		this.adata = adata;
		this.inflater = inflater;
		// From here on the data holds a reference to this adapter and notifies it until
		// removeAdata is called.
		adata.setAdapter(this);
	}

	/**
	 * Rebuilds the rows from the open dialogs; the data posts the rebuild to the main handler.
	 */
	public void reinitAdapter() {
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
		// The id is only the position, so it does not stay tied to a dialog when rows are rebuilt
		// or groups open and close.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// There is no bounds check here, unlike getChild; the position must exist in the data's
		// table.
		return adata.datatable_get(position).isGroup() ? TYPE_DELIMITER : TYPE_CHAT;
	}

	/**
	 * The dialog of a chat row; null for a delimiter row or a position outside the list.
	 */
	public DialogContent getChild(int position) {
		// Positions are checked against the table size before the table is read, so headers,
		// footers or stale positions give null instead of failing.
		if (position < 0 || position >= getCount()) {
			return null;
		}
		ChatsListAdapterData.IChatsBaseAdapterRow row = adata.datatable_get(position);
		return row.isGroup() ? null : (DialogContent) row.getValueObject();
	}

	/**
	 * The group index of a delimiter row; -1 for a chat row or a position outside the list.
	 */
	public int getDelimiterIndexByPosition(int position) {
		if (position < 0 || position >= getCount()) {
			return -1;
		}
		ChatsListAdapterData.IChatsBaseAdapterRow row = adata.datatable_get(position);
		return row.isGroup() ? adata.groups_indexOf(row) : -1;
	}

	public boolean delimiter_isOpened(int groupIndex) {
		return adata.days_isOpened(groupIndex);
	}

	public void delimiter_setOpened(int groupIndex, boolean opened) {
		adata.groups_setOpened(groupIndex, opened);
	}

	public int getChatAmount(int groupIndex) {
		return adata.getChatAmount(groupIndex);
	}

	public void setAllGroupsOpened(boolean opened) {
		adata.groups_setAllOpened(opened);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatsListAdapterData.IChatsBaseAdapterRow row = adata.datatable_get(position);
		if (row.isGroup()) {
			return getDelimiterView(row, convertView);
		}
		return getChatView((DialogContent) row.getValueObject(), convertView);
	}

	private View getDelimiterView(ChatsListAdapterData.IChatsBaseAdapterRow row, View convertView) {
		TextView delimiter;
		if (convertView instanceof TextView) {
			delimiter = (TextView) convertView;
		} else {
			delimiter = new TextView(inflater.getContext());
			delimiter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			delimiter.setGravity(Gravity.CENTER_VERTICAL);
			// Padding is 6 times RESDENSITY, truncated to int; with a density of 1.5 it is 9 px.
			// This sizing is applied only when the view is created, and a recycled delimiter keeps
			// it.
			int padding = (int) (6 * IMplusApp.RESDENSITY);
			delimiter.setPadding(padding, padding, padding, padding);
			delimiter.setCompoundDrawablePadding(padding);
			delimiter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}

		int groupIndex = adata.groups_indexOf(row);
		// A row that is not among the groups (index -1) is drawn with the opened arrow and no
		// count. A found group gets its count appended, e.g. "Today" with 3 chats becomes "Today
		// (3)".
		boolean opened = groupIndex == -1 || adata.days_isOpened(groupIndex);
		String name = String.valueOf(row.getValueObject());
		if (groupIndex != -1) {
			name = name + " (" + adata.getChatAmount(groupIndex) + ")";
		}
		delimiter.setText(name);
		delimiter.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getGroupArrow(opened), 0, 0, 0);
		// On the phone layout no background is set here, so a recycled delimiter keeps whatever
		// background it had.
		if (IMplusApp.isTabletUI()) {
			delimiter.setBackgroundResource(ThemeUtils.getTabletGroupSelector(true));
		}
		return delimiter;
	}

	private View getChatView(DialogContent dialog, View convertView) {
		ChatsViewHolder holder;
		if (convertView == null || !(convertView.getTag() instanceof ChatsViewHolder)) {
			convertView = inflateNewChatsItemView();
			holder = new ChatsViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.chats_item_avatar);
			// New rows get square avatars of AVATAR_W_H; recycled rows keep the size set when they
			// were built.
			holder.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
			holder.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
			holder.status = (ImageView) convertView.findViewById(R.id.chats_item_status);
			holder.nick = (TextView) convertView.findViewById(R.id.chats_item_nick);
			holder.unreadMsgCounter = (TextView) convertView.findViewById(R.id.chats_item_unread_count);
			holder.unreadMsg = (TextView) convertView.findViewById(R.id.chats_item_unread_msg);
			holder.tr_icon = (ImageView) convertView.findViewById(R.id.chats_item_tr_icon);
			holder.chat_pointer = (ImageView) convertView.findViewById(R.id.chats_open_chat_pointer);
			convertView.setTag(holder);
		} else {
			holder = (ChatsViewHolder) convertView.getTag();
			// AvatarManager hides the avatar in compact mode; a recycled row shows it again.
			holder.avatar.setVisibility(View.VISIBLE);
		}

		ContactListElement cle = null;
		// A contact is looked up only for one-to-one dialogs that have a user; conferences and
		// userless dialogs leave cle null, which also hides the status image below.
		if (!dialog.isConference() && dialog.getDialogUser() != null) {
			cle = IMplusApp.getContactList().getElement(dialog.getDialogUser());
		}

		AvatarManager.displayAvatarForContact(cle, holder.avatar, dialog, this);
		holder.nick.setText(dialog.getTopic());

		if (dialog.isConference()) {
			holder.status.setVisibility(View.GONE);
			holder.tr_icon.setImageResource(ResourceManager.getConferenceIconByTransport(dialog.getTransport()));
		} else {
			// With no contact element the status falls back to 6. That value only feeds the
			// transport icon, because the status image is hidden in that case.
			byte status = cle != null ? cle.getStatus() : 6;
			// Contacts whose transport is 'B' show no status image, even when the contact is
			// known.
			if (cle != null && cle.getTransport() != 'B') {
				holder.status.setImageDrawable(ResourceManager.getImageByGlobalStatus(status));
				holder.status.setVisibility(View.VISIBLE);
			} else {
				holder.status.setVisibility(View.GONE);
			}
			holder.tr_icon.setImageResource(ResourceManager.getTransportIconByStatus(dialog.getTransport(), status));
		}

		// Unread dialogs show the count and the last unread text, read ones their last message.
		int unread = dialog.getNewMessageCount();
		String text;
		if (unread > 0) {
			holder.unreadMsgCounter.setText(Integer.toString(unread));
			holder.unreadMsgCounter.setVisibility(View.VISIBLE);
			text = dialog.getLastUnreadMessage();
		} else {
			holder.unreadMsgCounter.setVisibility(View.GONE);
			Message lastMessage = dialog.getLastMessage();
			text = lastMessage != null ? lastMessage.getText() : null;
		}
		// For a blocked contact this text replaces both the unread text and the last message.
		if (cle != null && cle.isBlocked()) {
			text = IMplusApp.getInstance().getString(de.evrizo.R.string.blocked_contact_msg);
		}
		if (StringUtils.isNotEmpty(text)) {
			// Line breaks become spaces so the preview stays on one line, e.g. "hi\nthere" shows
			// as "hi there".
			holder.unreadMsg.setText(text.replace("\n", " "));
			holder.unreadMsg.setVisibility(View.VISIBLE);
		} else {
			holder.unreadMsg.setVisibility(View.GONE);
		}

		// On the phone layout the pointer and background are left as the inflated layout set them.
		if (IMplusApp.isTabletUI()) {
			// The chat shown in the right pane is marked and its row joins that pane.
			boolean shown = ChatFragment.isActiveDialog(dialog.getDialogKey());
			holder.chat_pointer.setVisibility(shown ? View.VISIBLE : View.GONE);
			convertView.setBackgroundResource(shown ? ThemeUtils.getTabletContactStaticSelector(false)
					: ThemeUtils.getTabletContactSelector(true));
		}
		return convertView;
	}

	/**
	 * The layout depends on the tablet UI and the compact mode setting.
	 */
	private View inflateNewChatsItemView() {
		View inflatedView;
		if (IMplusApp.isTabletUI()) {
			// The view is inflated without a parent, so the layout root's own layout_ attributes
			// are not applied; the list gives the row its own parameters.
			inflatedView = inflater.inflate(R.layout.ver5_chats_item, null);
		} else {
			// The layout is chosen only when a row is inflated. A recycled row keeps the layout it
			// was built with, even if the compact mode setting has changed since.
			if (SettingsManager.isCompactModeDisabled()) {
				inflatedView = inflater.inflate(R.layout.ver4_chats_item, null);
			} else {
				inflatedView = inflater.inflate(R.layout.ver4_chats_item_na, null);
			}
		}
		inflatedView.setDrawingCacheEnabled(false);
		return inflatedView;
	}

	/**
	 * Cached in the row tag to avoid repeated findViewById calls.
	 */
	private static class ChatsViewHolder {
		ImageView avatar;
		ImageView status;
		TextView nick;
		TextView unreadMsgCounter;
		TextView unreadMsg;
		ImageView tr_icon;
		ImageView chat_pointer;
	}
}
