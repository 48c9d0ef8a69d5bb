/*
 * Base for export-history dialogs whose rows are DialogContent items in an adapter that subclasses
 * assign, with selection kept in each item's checked flag. checkAll writes that flag on every
 * non-null row and redraws the list, while getCheckedUsers and selectedItems only read it and
 * return the checked rows in adapter order or their count.
 */
package de.evrizo.im.newvisual;

import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.newvisual.model.ExportContactHistoryAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseExportHistoryDialogFragment extends BaseDialogFragment {

	protected ExportContactHistoryAdapter adapter;

	protected void checkAll(boolean state) {
		if (adapter == null) return;
		final int count = adapter.getCount();
		DialogContent dm;
		for (int i = 0; i < count; i++) {
			dm = adapter.getItem(i);
			if (dm != null) dm.setChecked(state);
		}
		// Without this notification the list keeps drawing the old checkbox states.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Unlike checkAll and selectedItems, this has no null-adapter guard, so it may only run after
	 * a subclass has set the adapter.
	 */
	protected List<DialogContent> getCheckedUsers() {
		List<DialogContent> selectedUsers = new ArrayList<DialogContent>();
		final int count = adapter.getCount();
		DialogContent data;
		for (int i = 0; i < count; i++) {
			data = adapter.getItem(i);
			if (data != null && data.isChecked()) selectedUsers.add(data);
		}
		return selectedUsers;
	}

	protected int selectedItems() {
		if (adapter == null) return 0;
		final int count = adapter.getCount();
		int c = 0;
		DialogContent data;
		for (int i = 0; i < count; i++) {
			data = adapter.getItem(i);
			if (data != null && data.isChecked()) {
				c++;
			}
		}
		return c;
	}
}
