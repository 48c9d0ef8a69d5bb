/*
 * Builds the data behind a chats list. Each visible dialog from DialogManager is filed under a
 * header row: its calendar day, or its account when the sorting style is 1. One sorted table holds
 * every header plus the dialog rows of expanded groups, and the adapter reads that table.
 * chat_groups and chats_in_group are parallel lists indexed by group position. A group's collapsed
 * state is stored under its name in a SQLite-backed dictionary. Toggling a group adds or removes
 * its dialog rows in the table and then notifies the weakly held adapter.
 */
package de.evrizo.im.model;

import android.widget.BaseAdapter;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SortedArrayList;
import de.evrizo.im.util.SqlLitePersistentDictionary;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class ChatsListAdapterData {

	/**
	 * Held weakly so this data does not keep the adapter alive; once it is collected,
	 * notifyDataSetChanged does nothing.
	 */
	private WeakReference<BaseAdapter> chlAdapter;

	/**
	 * Rows the adapter displays, kept ordered by the comparator for the current sorting style;
	 * dialog rows of collapsed groups are absent.
	 */
	private final SortedArrayList<IChatsBaseAdapterRow> datatable;
	/**
	 * Position i here and position i in chats_in_group describe the same group; only add and clear
	 * change these lists, and both keep them aligned.
	 */
	private final ArrayList<IChatsBaseAdapterRow> chat_groups;
	/**
	 * Per group, a map from dialog key to dialog; the map holds every dialog of the group whether
	 * or not the group is expanded.
	 */
	private final ArrayList<HashMap<String, DialogContent>> chats_in_group;
	private final SqlLitePersistentDictionary groups_collapsed_flags_storage;

	public ChatsListAdapterData() {
		datatable = new SortedArrayList<IChatsBaseAdapterRow>(getComparatorForChatsList());
		chat_groups = new ArrayList<IChatsBaseAdapterRow>();
		chats_in_group = new ArrayList<HashMap<String, DialogContent>>(0);
		groups_collapsed_flags_storage = new SqlLitePersistentDictionary("ChatsCollapsedFlags", true);
		groups_collapsed_flags_storage.init();
	}

	/**
	 * Drops any previous adapter first, so at most one adapter is referenced.
	 */
	public void setAdapter(BaseAdapter adapt) {
		removeAdapter();
		chlAdapter = new WeakReference<BaseAdapter>(adapt);
	}

	public void removeAdapter() {
		if (chlAdapter != null) {
			chlAdapter.clear();
			chlAdapter = null;
		}
	}

	public int datatable_size() {
		return datatable.size();
	}

	public void datatable_add(IChatsBaseAdapterRow obj) {
		datatable.add(obj);
	}

	public void startBatchMode() {
		datatable.startBatchMode();
	}

	public void stopBatchMode() {
		datatable.stopBatchMode();
	}

	public IChatsBaseAdapterRow datatable_get(int i) {
		return datatable.get(i);
	}

	/**
	 * Inserts the header and an empty dialog map at the same index so the two parallel lists stay
	 * aligned.
	 */
	private void add(int i, IChatsBaseAdapterRow obj) {
		chat_groups.add(i, obj);
		chats_in_group.add(i, new HashMap<String, DialogContent>());
	}

	// ************************* groups section ****************************

	public int groups_indexOf(IChatsBaseAdapterRow s) {
		return chat_groups.indexOf(s);
	}

	public int days_size() {
		return chat_groups.size();
	}

	public IChatsBaseAdapterRow groups_get(int i) {
		return chat_groups.get(i);
	}

	public HashMap<String, DialogContent> data_get(int i) {
		return chats_in_group.get(i);
	}

	/**
	 * Collapsed flags live in storage and survive this; the adapter is not notified here
	 * (adapter_clear does that).
	 */
	public void clear() {
		datatable.clear();
		chat_groups.clear();
		chats_in_group.clear();
	}

	/**
	 * Any exception thrown while the adapter refreshes is swallowed.
	 */
	private void notifyDataSetChanged() {
		if (chlAdapter == null) {
			return;
		}
		try {
			BaseAdapter al = chlAdapter.get();
			if (al != null) {
				al.notifyDataSetChanged();
			}
		} catch (Exception ex) {
		}

	}

	private void adapter_clear() {
		clear();
		notifyDataSetChanged();
	}

	/**
	 * Returns at once; the rebuild runs later on IMplusApp.mHandler.
	 */
	public void initAdapter() {
		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				initAdapterInUI();
			}
		});
	}

	/**
	 * The comparator is refreshed before any insert so rows sort by the current style; rows are
	 * inserted in batch mode and the adapter is notified once, after stopBatchMode. Null and
	 * hidden dialogs are skipped.
	 */
	private void initAdapterInUI() {
		adapter_clear();
		updateComparator();
		startBatchMode();
		ArrayList<DialogContent> list = new ArrayList<DialogContent>();
		for (Enumeration<DialogContent> en = DialogManager.getDialogs().elements(); en.hasMoreElements();) {
			DialogContent dc = en.nextElement();
			if (dc != null && !dc.isHidden()) {
				list.add(dc);
			}
		}
		for (int i = 0; i < list.size(); i++) {
			DialogContent dc = list.get(i);
			adapter_add(generateDay(dc), dc);
		}
		stopBatchMode();
		notifyDataSetChanged();
	}

	/**
	 * Dialogs from the same day build GroupRows whose equals compares the formatted day, so
	 * addGroup finds the existing header instead of adding a second one.
	 */
	private IChatsBaseAdapterRow generateDay(DialogContent dc) {
		return (SettingsManager.getChatsSortingStyle() != 1 ? new GroupRow(dc
				.getLastModified()) : new AccountRow(getAccountDisplayName(dc.getTransport(), dc.getLogin())));
	}

	/**
	 * Yields only the transport name when no descriptor exists or its trID is 'B'; otherwise
	 * yields "descriptor name (transport name)".
	 */
	public static String getAccountDisplayName(char trID, String lgn) {
		StringBuilder accountNameBuilder = new StringBuilder();
		TransportDescriptor td = IMplusApp.getTransport().getDescriptor(trID, lgn);
		String trName = TransportManager.getTransportName(trID);
		if (td == null || td.getTrID() == 'B') {
			accountNameBuilder.append(trName);
		} else {
			accountNameBuilder.append(td.getTransportDescriptorName()).append(" (").append(trName).append(")");
		}
		return accountNameBuilder.toString();
	}

	private void adapter_add(IChatsBaseAdapterRow row, DialogContent message) {

		int i = addGroup(row);
		addChatRowToList(i, message, data_get(i));

	}

	/**
	 * A dialog key already in the group's map is ignored, so a repeated dialog is stored once.
	 * Returns false only when an exception is caught and logged; adapter_add ignores the result.
	 */
	private boolean addChatRowToList(int i, DialogContent msg, HashMap<String, DialogContent> row) {
		try {
			if (!row.containsKey(msg.getDialogKey())) {
				// the dialog is shown in the table only while its group is expanded
				row.put(msg.getDialogKey(), msg);
				if (days_isOpened(i)) {
					datatable_add(new DialogContentRow(msg));
				}
			}
			return true;
		} catch (Exception e) {
			Logger.w("addDialogsItemToList(). dialog: " + msg.getDialogKey(), e);
			return false;
		}
	}

	/**
	 * Looks the header up by equals. A new header is inserted in front of the first group whose
	 * name compares greater, so chat_groups stays in ascending name order. With groups "A" and
	 * "C", adding "B" stops at index 1. The header is also added to datatable, which sorts it by
	 * its own comparator.
	 */
	public int addGroup(IChatsBaseAdapterRow row) {
		int g = groups_indexOf(row);
		if (g == -1) {
			// insert before the first group whose name sorts after the new one
			int index = 0;
			for (int j = days_size(); index < j; index++) {
				if (groups_get(index).getName().compareTo(row.getName()) > 0) {
					break;
				}
			}
			add(index, row);
			g = groups_indexOf(row);
			datatable_add(row);
		}
		return g;
	}

	/**
	 * Storage holds a "collapsed" flag, and a missing key reads as false, so groups are expanded
	 * by default.
	 */
	public boolean days_isOpened(int i) {
		return !groups_collapsed_flags_storage.getBoolean(chat_groups.get(i).getName(), false);
	}

	/**
	 * Opening adds a new DialogContentRow for every dialog of the group. Closing removes rows that
	 * equal new DialogContentRows, which DialogContentRow.equals matches by getName.
	 */
	public void groups_setOpened(int g, boolean op) {

		groups_collapsed_flags_storage.putBoolean(chat_groups.get(g).getName(), !op);

		if (op) {
			for (DialogContent dc : chats_in_group.get(g).values()) {
				datatable.add(new DialogContentRow(dc));
			}
		} else {
			for (DialogContent dc : chats_in_group.get(g).values()) {
				datatable.remove(new DialogContentRow(dc));
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Style 1 orders by group name, then by day; any other style orders by time with day headers
	 * placed first.
	 */
	public static Comparator<IChatsBaseAdapterRow> getComparatorForChatsList() {
		if (SettingsManager.getChatsSortingStyle() == 1) {
			return getComparator(ChatSortParameter.GROUP_ASCENDING, ChatSortParameter.TIME_AND_GROUP_ASCENDING);
		} else {
			return getComparator(ChatSortParameter.TIME_ASCENDING);
		}
	}

	public static Comparator<IChatsBaseAdapterRow> getComparator(ChatSortParameter ... parameters) {
		return new ChatsTableByAccountComparator(parameters);
	}

	/**
	 * Counts the distinct dialogs of the group, whether expanded or collapsed.
	 */
	public int getChatAmount(int i) {
		return chats_in_group.get(i).size();
	}

	/**
	 * Only groups whose state differs are toggled, so already-open groups gain no duplicate rows;
	 * every toggle notifies the adapter.
	 */
	public void groups_setAllOpened(boolean opened) {
		for (int i = 0; i < chat_groups.size(); i++) {
			if (days_isOpened(i) != opened) {
				groups_setOpened(i, opened);
			}
		}
	}

	/**
	 * The comparator reads the sorting style when it is built, so call this after the style
	 * changes.
	 */
	public void updateComparator() {
		datatable.setComparator(ChatsListAdapterData.getComparatorForChatsList());
	}

	public static interface IChatsBaseAdapterRow {

		public Object getValueObject();

		public String getName();

		public Date getLastModified();

		public boolean isGroup();

	}

	public static class GroupRow implements IChatsBaseAdapterRow {

		private String mDate;
		private long mDateModified;
		private String mLastModifiedAsString;
		private Date mLastModified;

		/**
		 * The format keeps only the day, so all timestamps of one day produce the same name.
		 */
		private static final SimpleDateFormat sdfcompare = new SimpleDateFormat("dd/MM/yyyy 'group'");

		public GroupRow(long rowDate) {
			this.mDateModified = rowDate;
			this.mDate = sdfcompare.format(new Date(this.mDateModified));
			this.mLastModifiedAsString = Utils.formatDateOnly(mDateModified);
			this.mLastModified = new Date(rowDate);
		}

		@Override
		public Object getValueObject() {
			return mLastModifiedAsString;
		}

		@Override
		public String getName() {
			return mDate;
		}

		@Override
		public Date getLastModified() {
			return mLastModified;
		}

		/**
		 * Equality rests on the formatted day string from getValueObject.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || !(o.getClass() == this.getClass())) {
				return false;
			}
			GroupRow lhs = (GroupRow) o;

			if (!this.getValueObject().equals(lhs.getValueObject())) {
				return false;
			}

			return true;
		}

		@Override
		public boolean isGroup() {
			return true;
		}

	}

	public static class AccountRow implements IChatsBaseAdapterRow {

		private String mName;

		public AccountRow(String name) {
			this.mName = name;
		}

		@Override
		public Object getValueObject() {
			return this.mName;
		}

		@Override
		public String getName() {
			return this.mName;
		}

		@Override
		public Date getLastModified() {
			// A new Date of the current time is made on every call, so account headers carry no
			// stored time.
			return new Date(System.currentTimeMillis());
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || !(o.getClass() == this.getClass())) {
				return false;
			}
			AccountRow lhs = (AccountRow) o;

			if (!this.getValueObject().equals(lhs.getValueObject())) {
				return false;
			}
			return true;
		}

		@Override
		public boolean isGroup() {
			// Account headers also report isGroup true, so the comparator treats them like day
			// headers.
			return true;
		}

	}

	@SuppressWarnings("deprecation")
	private static class ChatsTableByAccountComparator implements Comparator<IChatsBaseAdapterRow> {

		private ChatSortParameter[] parameters;

		public ChatsTableByAccountComparator(ChatSortParameter[] parameters) {
			this.parameters = parameters;
		}

		/**
		 * Null dates sort after non-null ones. Otherwise only year, month and day are compared and
		 * time of day is ignored, e.g. 09:00 and 18:00 on one day return 0.
		 */
		public int compare(Date object1, Date object2) {
			if (object1 == null && object2 != null) {
				// we need to send nulls to the end of the list
				return 1;
			} else if (object1 != null && object2 == null) {
				return -1;
			} else if (object1 == null && object2 == null) {
				return 0;
			}
			// if objects are not null and ok - compare years, months and days
			if (object1.getYear() != object2.getYear()) {
				return object1.getYear() - object2.getYear();
			} else if (object1.getMonth() != object2.getMonth()) {
				return object1.getMonth() - object2.getMonth();
			} else {
				return object1.getDate() - object2.getDate();
			}
		}

		@Override
		public int compare(IChatsBaseAdapterRow object1, IChatsBaseAdapterRow object2) {
			if (object1 == null || object2 == null) {
				return 0;
			}

			int result = 0;
			for (ChatSortParameter par : parameters) {
				switch (par) {
				case GROUP_ASCENDING: {
					result = object2.getName().compareTo(object1.getName());
					break;
				}
				case TIME_ASCENDING: {
					// on the same day a group row goes before its chats
					if (object1.isGroup() || object2.isGroup()) {
						if (compare(object1.getLastModified(), object2.getLastModified()) == 0) {
							Boolean o1 = object1.isGroup();
							Boolean o2 = object2.isGroup();
							result = o2.compareTo(o1);
							break;
						}
					}
					result = object2.getLastModified().compareTo(object1.getLastModified());
					break;
				}
				case TIME_AND_GROUP_ASCENDING: {
					result = compare(object2.getLastModified(), object1.getLastModified());
					break;
				}
				}
				if (result != 0) {
					return result;
				}
			}
			return result;
		}
	}

	/**
	 * The name, and with it equality, depends on the sorting style read when the row is built.
	 */
	private static class DialogContentRow implements IChatsBaseAdapterRow {

		private DialogContent dialogContent;
		private int mType;
		private Date mLastModified;
		private String mDate;
		private String mName;

		/**
		 * Down to milliseconds, so for style 0 the name is the exact last-modified time followed
		 * by the lowercased topic.
		 */
		private static final SimpleDateFormat sdfcompare = new SimpleDateFormat("dd/MM/yyyy 'at' HH:mm:ss:SSS");

		public DialogContentRow(DialogContent object) {
			if (object == null) {
				throw new IllegalArgumentException("dialogContent is null");
			}
			this.dialogContent = object;
			this.mDate = sdfcompare.format(new Date(object.getLastModified())) + getTitleSafe(object);
			this.mName = getAccountDisplayName(object.getTransport(), object.getLogin());
			this.mLastModified = new Date(dialogContent.getLastModified());
			this.mType = SettingsManager.getChatsSortingStyle();
		}

		@Override
		public Object getValueObject() {
			return dialogContent;
		}

		@Override
		public String getName() {
			// Style 0 uses the time-and-topic string; any other style uses the account display
			// name.
			return mType == 0 ? mDate : mName;
		}

		@Override
		public Date getLastModified() {
			return mLastModified;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || !(o.getClass() == this.getClass())) {
				return false;
			}
			DialogContentRow lhs = (DialogContentRow) o;

			// Matches by getName only; groups_setOpened relies on this to remove rows built
			// earlier for the same dialog.
			if (!this.getName().equals(lhs.getName())) {
				return false;
			}
			return true;
		}

		private String getTitleSafe(DialogContent dialogContent) {
			// A null or empty topic adds nothing to the name.
			return StringUtils.isEmpty(dialogContent.getTopic()) ? "" : dialogContent.getTopic().toLowerCase();
		}

		@Override
		public boolean isGroup() {
			return false;
		}
	}

}
