/*
 * Base for invite dialogs whose rows are device contacts in an adapter that subclasses assign,
 * with selection stored in each contact's tag. checkAll writes the tag on every non-null row and
 * redraws. The getters then collect names, emails or a comma-joined phone string from the checked
 * rows in adapter order, and selectedItems counts those rows. A separate helper counts contacts in
 * any list by source.
 */
package de.evrizo.im.newvisual;

import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.DeviceContactSource;
import de.evrizo.im.newvisual.model.DeviceContactAdapter;
import de.evrizo.im.util.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseInviteDialogFragment extends BaseDialogFragment {

	protected DeviceContactAdapter adapter;

	protected void checkAll(boolean state) {
		if (adapter == null) return;
		final int count = adapter.getCount();
		DeviceContact dm;
		for (int i = 0; i < count; i++) {
			dm = adapter.getItem(i);
			if (dm != null) dm.setTag(state);
		}
		adapter.notifyDataSetChanged();
	}

	protected String[] getCheckedUsersNames() {
		List<String> selectedUsers = new ArrayList<String>();
		final int count = adapter.getCount();
		DeviceContact data;
		for (int i = 0; i < count; i++) {
			data = adapter.getItem(i);
			// Compares by reference, so only a tag holding the Boolean.TRUE instance itself counts
			// as checked.
			if (data != null && data.getTag() == Boolean.TRUE) {
				selectedUsers.add(data.getName());
			}
		}

		String[] listString = new String[selectedUsers.size()];
		selectedUsers.toArray(listString);
		return listString;
	}

	/**
	 * For two checked contacts with numbers 111 and 222 this returns "111,222,": every number,
	 * including the last, is followed by a comma, and no checked rows give an empty string. Like
	 * the other getters it needs the adapter to be set.
	 */
	protected String getCheckedUsersPhones() {
		StringBuilder builder = new StringBuilder();
		final int count = adapter.getCount();
		DeviceContact dm;
		int c = 0;
		for (int i = 0; i < count; i++) {
			dm = adapter.getItem(i);
			if (dm != null && dm.getTag() == Boolean.TRUE) {
				builder.append(dm.getPhoneNumber()).append(",");
				c++;
			}
		}
		Logger.d("SMS Invite checked items:" + c);
		return builder.toString();
	}

	/**
	 * Counts non-null contacts whose source equals value; a null value or a null list throws.
	 */
	protected int getContactsCountBySource(ArrayList<DeviceContact> list,DeviceContactSource value) {
		int count = 0;
		for (DeviceContact deviceContact:list) {
			if (deviceContact!=null && value.equals(deviceContact.getSource())) count++;
		}
		return count;
	}

	protected int selectedItems() {
		if (adapter == null) return 0;
		final int count = adapter.getCount();
		int c = 0;
		DeviceContact dm;
		for (int i = 0; i < count; i++) {
			dm = adapter.getItem(i);
			if (dm != null && dm.getTag() == Boolean.TRUE) {
				c++;
			}
		}
		return c;
	}

	protected String[] getCheckedUsersEmails() {
		List<String> selectedEmails = new ArrayList<String>();
		final int count = adapter.getCount();
		DeviceContact data;
		for (int i = 0; i < count; i++) {
			data = adapter.getItem(i);
			if (data != null && data.getTag() == Boolean.TRUE) {
				selectedEmails.add(data.getEmail());
			}
		}

		String[] listString = new String[selectedEmails.size()];
		selectedEmails.toArray(listString);
		Logger.d("Email Invite checked items:" + selectedEmails.size());
		return listString;
	}
}
