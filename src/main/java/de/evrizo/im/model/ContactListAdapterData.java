/*
 * Keeps a contact list ready for display by an Android list adapter. It holds four index-aligned
 * per-group lists (names, contact maps keyed by contact key, online counts and total counts) and
 * one flat sorted table. That table mixes group-name header strings with the ContactRow objects of
 * open groups. Changes arrive through CLListener, which posts work to IMplusApp.mHandler. There,
 * rows are added or removed through adapter_add and adapter_remove, and the adapter is told
 * through a weak reference. Collapsed state is stored per group name in a SQLite-backed
 * dictionary, and a fast-scroll section index is rebuilt from the table, debounced through
 * restartTaskUpdateSection.
 */
package de.evrizo.im.model;

import android.widget.BaseAdapter;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.listeners.ContactListListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SortedArrayList;
import de.evrizo.im.util.SqlLitePersistentDictionary;
import de.evrizo.im.util.managers.ContactListManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class ContactListAdapterData {
	// every string from this list is a group name
	private ArrayList<String> groups = new ArrayList<>();
	// inner HashMaps contains contacts
	private ArrayList<HashMap<String, ContactRow>> groups_contacts = new ArrayList<>(0);
	// number of contact's who are online in each group
	private ArrayList<Integer> groups_online_count = new ArrayList<>();

	/**
	 * Total contacts per group, at the same index as in groups. setContactAmount sets it from the
	 * size of the group's contact map.
	 */
	private ArrayList<Integer> groups_overall_count = new ArrayList<>();
	/**
	 * Maps a group name to true when that group is collapsed. Because it is keyed by name, not
	 * index, the state survives group insertions, removals and full rebuilds.
	 */
	SqlLitePersistentDictionary groups_collapsed_flags_storage = new SqlLitePersistentDictionary("GroupCollapsedFlags", true);
	/**
	 * Built by reinitSectionsForGroup; each entry records the table position where a
	 * group-plus-initial run starts.
	 */
	private CustomSection[] sections;

	/**
	 * The reference to the listView adapter.
	 */
	private WeakReference<BaseAdapter> clAdapter;

	/**
	 * The table (list) that takes part in displaying
	 * contacts and groups.
	 */
	private SortedArrayList<Object> datatable;

	public ContactListAdapterData() {
		// The comparator is picked from the settings at construction time, so a later settings
		// change takes effect only through updateComparator.
		datatable = new SortedArrayList<>(getComparatorForContactList());
		groups_collapsed_flags_storage.init();
	}

	/**
	 * Each call returns a new listener bound to this instance's lists.
	 */
	ContactListListener getContactListListener() {
		return new CLListener();
	}

	public void setAdapter(BaseAdapter adapter) {
		// Drops any earlier reference first. The reference is weak, so this object does not keep
		// the adapter alive.
		removeAdapter();
		clAdapter = new WeakReference<>(adapter);
	}

	public void removeAdapter() {
		if (clAdapter != null) {
			clAdapter.clear();
			clAdapter = null;
		}
	}

	/** Simply clear all arrays */
	public void clear() {
		// Collapsed flags and sections are left as they are; adapter_clear rebuilds the sections
		// after calling this.
		groups.clear();
		groups_contacts.clear();
		groups_online_count.clear();
		groups_overall_count.clear();
		datatable.clear();
	}

	/**
	 * Remove info about contact's group from arrays
	 * 
	 * @param which
	 *            The index of the group to be removed.
	 */
	public void remove(int which) {
		// The same index must be removed from all four parallel lists to keep them aligned. The
		// group's header string and rows in datatable are left to the caller.
		groups_contacts.remove(which);
		groups.remove(which);
		groups_online_count.remove(which);
		groups_overall_count.remove(which);
	}

	/**
	 * Adds group to concrete place inside the lists
	 * 
	 * @param where
	 *            Where to add.
	 * @param name
	 *            The name of the group.
	 */
	private void add(int where, String name) {
		// Inserts at the same index in all four lists, starting with an empty map and zero counts.
		// The table is not touched here; addGroup adds the header.
		groups.add(where, name);
		groups_contacts.add(where, new HashMap<String, ContactRow>());
		groups_online_count.add(where, 0);
		groups_overall_count.add(where, 0);
	}

	/**
	 * Adds group with specified name to the end of the group's list
	 * 
	 * @param name
	 *            Name of the group.
	 */
	private void add(String name) {
		groups.add(name);
		groups_contacts.add(new HashMap<String, ContactRow>());
		groups_online_count.add(0);
		groups_overall_count.add(0);
	}

	public void setContactAmount(int where) {
		// Recounting from the map size means a contact replaced under the same key is not counted
		// twice.
		groups_overall_count.set(where, groups_contacts.get(where).size());
	}

	public int getContactAmount(int where) {
		return groups_overall_count.get(where);
	}

	public void incOnlineCount(int index) {
		// Callers pair this with decOnlineCount only for rows whose status is not 6.
		groups_online_count.set(index, groups_online_count.get(index) + 1);
	}

	public void decOnlineCount(int index) {
		groups_online_count.set(index, groups_online_count.get(index) - 1);
	}

	/** @return The size of the datatables list. */
	public int datatable_size() {
		return datatable.size();
	}

	/** @return The object from specified index. */
	public Object datatable_get(int index) {
		return datatable.get(index);
	}

	/** Adds specified object to the datatables list. */
	public void datatable_add(Object o) {
		datatable.add(o);
	}

	public void datatable_remove(Object o) {
		datatable.remove(o);
	}

	public void startBatchMode() {
		// Batch mode is handled by SortedArrayList; initAdapterInUI wraps its bulk inserts between
		// start and stop.
		datatable.startBatchMode();
	}

	public void stopBatchMode() {
		datatable.stopBatchMode();
	}

	/** @return The number of groups. */
	public int groups_size() {
		return groups.size();
	}

	/** @return Group name by specified index. */
	public String groups_get(int index) {
		return groups.get(index);
	}

	/** @return Index of the specified group. */
	public int groups_indexOf(String group) {
		return groups.indexOf(group);
	}

	/** @return The state of the specified group. */
	public boolean groups_isOpened(int index) {
		// A group with no stored flag reads as false, that is not collapsed, so new groups start
		// opened.
		return !groups_collapsed_flags_storage.getBoolean(groups.get(index), false);
	}

	/**
	 * Sets the state of the specified group.
	 * 
	 * @param index
	 *            The index of the group.
	 * @param opened
	 *            Is group opened or not.
	 */
	public void groups_setOpened(int index, boolean opened, boolean isSetSection) {
		// The flag stored is the inverse of opened. The group's rows are then put into or taken
		// out of the sorted table, while its header string stays in the table in both cases.
		groups_collapsed_flags_storage.putBoolean(groups.get(index), !opened);

		// updating the datatable of the list
		if (opened) {
			for (ContactRow s : groups_contacts.get(index).values()) {
				datatable.add(s);
			}
		} else {
			for (ContactRow s : groups_contacts.get(index).values()) {
				datatable.remove(s);
			}
		}
		notifyDataSetChanged();
		// Passing false lets groups_setAllOpened rebuild sections once after toggling many groups.
		if (isSetSection) {
			reinitSectionsForGroup();
		}
	}

	public void groups_setAllOpened(Boolean iColaped) {
		// The argument is used as the opened value, so true opens every group. Only groups whose
		// state differs are toggled.
		for (int i = 0; i < groups.size(); i++) {
			if (groups_isOpened(i) != iColaped) {
				groups_setOpened(i, iColaped, false);
			}
		}
		reinitSectionsForGroup();
	}

	public HashMap<String, ContactRow> data_get(int index) {
		return groups_contacts.get(index);
	}

	public CustomSection[] getSection() {
		return sections;
	}

	public int getPositionForSection(int section) {
		// An index outside the array, or no sections yet, ends in the catch and returns -1.
		try {
			return sections[section].position;
		} catch (Exception e) {

		}
		return -1;
	}

	/**
	 * Get the index of the section containing the given item position
	 * 
	 * @param itemPosition
	 *            - item position in the list
	 * @return - section index
	 */
	public int getSectionForPosition(int itemPosition) {
		// Linear scan that returns the last section starting at or before the position. For
		// example, with sections starting at 0, 4 and 9, position 6 stops at i=2 (9>6) and returns
		// 1, and position 12 finishes the loop and returns 2.
		int prev = 0;
		for (int i = 0; i < sections.length; i++) {
			if (getPositionForSection(i) > itemPosition) {
				return prev;
			}
			prev = i;
		}
		return prev;
	}

	/**
	 * Return string of group's contact amount (in format 'on_line_contacts'/'all_contacts')
	 * 
	 * @param index
	 *            Index of group
	 * @return Group's contact amount string
	 */
	public String getSizeStr(int index, boolean isOverAll) {
		// With isOverAll the result is just the total, such as "7"; otherwise it is online over
		// total, such as "3 / 7".
		if (isOverAll) {
			return groups_overall_count.get(index).toString();
		}
		return String.valueOf(groups_online_count.get(index)) + " / "
				+ String.valueOf(groups_overall_count.get(index));
	}

	public int addGroup(String name) {
		// Returns the existing index when the name is known; otherwise it creates the group and
		// its header.
		int res = groups_indexOf(name);
		if (res == -1) {
			String offlineStr = IMplusApp.getInstance().getString(R.string.offline_contacts);
			// The offline group is always appended last. Any other name is inserted before the
			// first group that is the offline group or whose lowercased name sorts after it. For
			// example, with [Family, Work, Offline], adding "friends" passes "family" and stops at
			// "work", so it goes at index 1.
			if (!StringUtils.equals(name, offlineStr)) {
				int position = 0;
				int size = groups_size();
				String nameLC = name.toLowerCase();
				for (; position < size; position++) {
					String groupName = groups_get(position);
					if (StringUtils.equals(groupName, offlineStr)) {
						break;
					}
					if (groupName.toLowerCase().compareTo(nameLC) > 0) {
						break;
					}
				}
				add(position, name);
			} else {
				add(name);
			}
			// The index is looked up again because the append branch does not compute a position.
			res = groups_indexOf(name);
			datatable_add(name);
		}
		return res;
	}

	/**
	 * Add a new contact to this list.
	 */
	private boolean addContactRowToList(int where, ContactRow cr, HashMap<String, ContactRow> plainList) {
		boolean added = true;
		try {
			// put replaces any earlier row with the same key. The old row leaves the table and its
			// online count is undone, so the caller's increment leaves the count balanced. The new
			// row enters the table only if the group is open. On any exception the method logs and
			// returns false, and the caller then leaves the counts alone.
			ContactRow old = plainList.put(cr.getKey(), cr);
			if (old != null) {
				datatable_remove(old);
				if (old.getStatus() != 6) {
					decOnlineCount(where);
				}
			}

			if (groups_isOpened(where)) {
				datatable_add(cr);
			}
		} catch (Exception e) {
			added = false;
			Logger.w("addContactItemToList(). contact: " + cr.getKey(), e);
		}
		return added;
	}

	private String getGroupName(final ContactListElement cle) {
		// With groups disabled every contact lands in the all-contacts group. Otherwise the checks
		// run in this order: a status-6 contact goes to the offline group when offline contacts
		// are shown and that group is enabled, unless it is a favorite; then favorites; then
		// sorting style 1 uses the group ID and style 2 the account display name. Any other style
		// keeps the all-contacts default.
		String groupName = IMplusApp.getInstance().getString(R.string.all_contacts);
		if (SettingsManager.isShowGroupsEnabled()) {
			if (cle.getStatus() == 6 && !SettingsManager.isHideOfflineEnabled() &&
					SettingsManager.isShowOfflineGroupEnable()) {
				groupName = cle.getIsFavorite() ?
						IMplusApp.getInstance().getString(R.string.favorites_group_name) :
						IMplusApp.getInstance().getString(R.string.offline_contacts);
			}
			else if (cle.getIsFavorite()) {
				groupName = IMplusApp.getInstance().getString(R.string.favorites_group_name);
			}
			else if (SettingsManager.getContactsSortingStyle() == 1) {
				groupName = cle.getGroupID();
			}
            else if (SettingsManager.getContactsSortingStyle() == 2) {
                groupName = ContactListManager.getInstance().getAccountDisplayName(cle);
            }
		}
		return groupName;
	}

	private void adapter_add(String groupName, ContactRow cr) {
		// Creates the group if needed and updates its counts only when the row was stored.
		int gr = addGroup(groupName);
		if (addContactRowToList(gr, cr, data_get(gr))) {
			if (cr.getStatus() != 6) {
                incOnlineCount(gr);
            }
			setContactAmount(gr);
		}
	}

	private void adapter_clear() {
		// Sections are rebuilt (to empty) before the adapter is notified, so it is not left
		// reading positions from the old table.
		clear();
		reinitSectionsForGroup();
		notifyDataSetChanged();
	}

	private void reinitSectionsForGroup() {
		// The position advances for every table entry, headers included, so it matches the adapter
		// row index. A section starts whenever the group plus the nick's first character changes,
		// compared case-insensitively, and rows with an empty nick never start one. For example,
		// in group Work the rows "Anna", "alex", "Bob" give sections Work-A at Anna and Work-B at
		// Bob.
		int fakeSectionPosition = 0;
		ArrayList<CustomSection> indexer = new ArrayList<>();
		String lFirstCharsGroupName = "";
		for (int i = 0; i < datatable.size(); i++) {
			Object obj = datatable.get(i);
			if (!(obj instanceof String)) {
				ContactRow row = (ContactRow) obj;
				String contactName = row.getNick();
				String seekString = row.getGroup() + (StringUtils.isEmpty(contactName) ? "" : contactName.charAt(0));
				if (!StringUtils.isEmpty(contactName) && !StringUtils.equalsIgnoreCase(seekString, lFirstCharsGroupName)) {
					lFirstCharsGroupName = seekString;
					indexer.add(new CustomSection(row.getGroup(), contactName, fakeSectionPosition));
				}
			}
			fakeSectionPosition++;
		}

		sections = new CustomSection[indexer.size()];
		indexer.toArray(sections);
	}

	public boolean adapter_remove(String groupName, final String key) {
		// Returns false when the group name is unknown or does not hold the key. A removed row has
		// its online count undone unless its status is 6. When its group becomes empty, the
		// group's list entries and header string are dropped too.
		boolean removed = false;
		int gr = groups_indexOf(groupName);
		if (gr != -1) {
			HashMap<String, ContactRow> dataTmp = data_get(gr);
			if (dataTmp.containsKey(key)) {
				ContactRow s = dataTmp.get(key);
				if (s.getStatus() != 6) {
					decOnlineCount(gr);
				}
				dataTmp.remove(s.getKey());
				datatable_remove(s);
				setContactAmount(gr);
				removed = true;
			}

			if (removed && dataTmp.size() == 0) {
				remove(gr);
				datatable_remove(groupName);
			}
		}
		return removed;
	}

	public static Comparator<Object> getComparatorForContactList() {
		// Sorting style 1 compares by group, then name. Every other style inserts status between
		// group and name.
		if (SettingsManager.getContactsInGroupSortingStyle() != 1) {
			return getComparatorForContactListByStatus();
		}
		return getComparatorForContactListByName();
	}

	public static Comparator<Object> getComparatorForContactListByName() {
		return getComparatorForContactList(SortParameter.GROUP_ASCENDING, SortParameter.NAME_ASCENDING);
	}

	public static Comparator<Object> getComparatorForContactListByStatus() {
		return getComparatorForContactList(SortParameter.GROUP_ASCENDING, SortParameter.STATUS_ASCENDING, SortParameter.NAME_ASCENDING);
	}

	public static Comparator<Object> getComparatorForContactList(final SortParameter... parameters) {
		// Parameters are applied in the given order, and the first one yielding a non-zero result
		// decides.
		return new ContactListTableComparator(parameters);
	}

	/**
	 * Initialization and filling with contacts.
	 */
	public void initAdapter() {
		// Rebuilds on the handler's thread, then schedules a section rebuild 50 ms later.
		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				initAdapterInUI();
				restartTaskUpdateSection(50);
			}
		});
	}

	public void initAdapterInUI() {
		// Starts from empty and adds each element that is visible and not hidden by the
		// hide-offline setting for status 6. The adds run in batch mode and the adapter is
		// notified once at the end.
		adapter_clear();

		this.startBatchMode();
		Enumeration<ContactListElement> elements = IMplusApp.getContactList().elements();
		boolean isHiddeOfflineContacts = SettingsManager.isHideOfflineEnabled();

		while (elements.hasMoreElements()) {
			ContactListElement cle = elements.nextElement();
			if (!cle.isVisibleInCL() || (isHiddeOfflineContacts && cle.getStatus() == 6)) {
				continue;
			}

			ContactRow cr = new ContactRow(cle.getName(), cle.getPsm(), getGroupName(cle), cle.getKey(),
					cle.getStatus(), ResourceManager.getTransportIconByStatus(cle.getNativeTransport(), cle.getStatus()),
					cle.getIsFavorite());
			adapter_add(cr.getGroup(), cr);

		}

		this.stopBatchMode();
		notifyDataSetChanged();
	}

	private void notifyDataSetChanged() {
		// Does nothing when no adapter is set or the adapter has been garbage-collected;
		// exceptions from the notification are caught and ignored.
		if (clAdapter == null) {
			return;
		}
		try {
			BaseAdapter adapter = clAdapter.get();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
		}
	}

	public void updateComparator() {
		// Only the comparator is replaced; sections are not rebuilt here.
		datatable.setComparator(getComparatorForContactList());
	}

	/**
	 * Listener for changes in contact list
	 */
	private class CLListener extends ContactListListener {

		/**
		 * The CLE was added to contact list
		 * 
		 * @param cle
		 *            Contact list element
		 */
		public void elementAdded(final ContactListElement cle) {
			// The same visibility and hide-offline filters as the full rebuild, checked before the
			// row is built on the caller's thread.
			if (!cle.isVisibleInCL()) {
				return;
			}

			if (SettingsManager.isHideOfflineEnabled() && cle.getStatus() == 6) {
				return;
			}
			
            final ContactRow contactRow = new ContactRow(cle.getName(), cle.getPsm(),
					getGroupName(cle), cle.getKey(), cle.getStatus(),
					ResourceManager.getTransportIconByStatus(cle.getTransport(), cle.getStatus()),
					cle.getIsFavorite());
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					// initAdapterInUI may have listed the contact since it joined the contact list.
					for (HashMap<String, ContactRow> group : groups_contacts) {
						if (group.containsKey(cle.getKey())) {
							return;
						}
					}
					// The row is added only when a transport descriptor exists for the element's
					// transport and login. Sections are refreshed only once the roster and end
					// status have both been received, but the adapter is notified either way.
					final TransportDescriptor descr = IMplusApp.getTransport().getDescriptor(cle.getTransport(),
							cle.getLgn());
					if (descr != null) {
						adapter_add(contactRow.getGroup(), contactRow);
						if (descr.isRosterReceived() && descr.isEndStatusReceived()) {
							restartTaskUpdateSection(100);
						}
					}
					notifyDataSetChanged();
				}
			});
		}

		/**
		 * The CLE was removed from contact list
		 * 
		 * @param cle
		 *            Contact list element
		 */
		public void elementRemoved(final ContactListElement cle) {
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					// Tries the group the element maps to now, then the undefined group, then the
					// offline group. The && short-circuits, so the search stops at the first group
					// that held the key.
					if (!adapter_remove(getGroupName(cle), cle.getKey())
							&& !adapter_remove(IMplusApp.getInstance().getString(R.string.undefined_gr_l), cle.getKey())) {
						adapter_remove(IMplusApp.getInstance().getString(R.string.offline_contacts), cle.getKey());
					}

					restartTaskUpdateSection(100);
					notifyDataSetChanged();
				}
			});
		}

		/**
		 * The CLE was replaced in the contact list
		 * 
		 * @param cle
		 *            Contact list element
		 */
		public void elementReplaced(final ContactListElement cle) {
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					// The group is derived from the sorting style alone, without the favorite and
					// offline rules of getGroupName, so the favorites and offline groups are tried
					// as fallbacks. With groups disabled only all-contacts can hold the row.
					if (SettingsManager.isShowGroupsEnabled()) {
						String groupName = "";
						if (SettingsManager.getContactsSortingStyle() == 1) {
							groupName = cle.getGroupID();
						} else if (SettingsManager.getContactsSortingStyle() == 2) {
							groupName = ContactListManager.getInstance().getAccountDisplayName(cle);
						}
						if (StringUtils.isEmpty(groupName)) {
							Logger.d("ContactListAdapterData->elementReplaced groupName is empty");
						}
						if (!adapter_remove(groupName, cle.getKey())
								&& !adapter_remove(IMplusApp.getInstance().getResources()
										.getString(R.string.favorites_group_name), cle.getKey())) {
							adapter_remove(IMplusApp.getInstance().getString(R.string.offline_contacts), cle.getKey());
						}
					} else {
						adapter_remove(IMplusApp.getInstance().getString(R.string.all_contacts), cle.getKey());
					}

					// After the old row is removed, a fresh row from the element's current data is
					// added under the same filters as elementAdded.
					if (cle.isVisibleInCL()
							&& (!SettingsManager.isHideOfflineEnabled() || !(cle.getStatus() == 6))) {
						ContactRow cr = new ContactRow(cle.getName(), cle.getPsm(), getGroupName(cle), cle.getKey(),
								cle.getStatus(), ResourceManager.getTransportIconByStatus(cle.getTransport(),
										cle.getStatus()), cle.getIsFavorite());
						adapter_add(cr.getGroup(), cr);

						restartTaskUpdateSection(100);
					}
					notifyDataSetChanged();
				}
			});

		}

		public void contactListUpdated() {
			// A full list change triggers a full rebuild instead of per-element updates.
			initAdapter();
		}
	}

	/**
	 * One fast-scroll entry: the group, the first character of a contact name and the table
	 * position where the run begins; toString gives, for example, "Work-A".
	 */
	public static class CustomSection {

		private String group;
		private char character;
		private int position;

		public CustomSection(String group, String contactGroup, int position) {
			this.group = group;
			// charAt(0) needs a non-empty name; reinitSectionsForGroup creates entries only for
			// non-empty nicks.
			this.character = contactGroup.charAt(0);
			this.position = position;
		}

		@Override
		public String toString() {
			return group + "-" + character;
		}

		public String getGroup() {
			return group;
		}

		public String getChar() {
			return "" + character;
		}

	}

	/**
	 * The instance is responsible for handling of {@link ContactRow} and String types.
	 */
	private static class ContactListTableComparator implements Comparator<Object> {

		private SortParameter[] parameters;

		private static final String WEB = IMplusApp.getInstance().getString(R.string.web_contacts).toLowerCase();
		private static final String OFFLINE = IMplusApp.getInstance().getString(R.string.offline_contacts).toLowerCase();
		private static final String FAVORITE = IMplusApp.getInstance().getString(R.string.favorites_group_name);

		public ContactListTableComparator(final SortParameter[] parameters) {
			this.parameters = parameters;
		}

		public int compare(final Object lhs, final Object rhs) {
			// A null on either side compares as equal.
			if ((lhs == null) || (rhs == null)) {
				return 0;
			}

			int result = 0;

			for (SortParameter parameter : parameters) {
				switch (parameter) {
					case GROUP_ASCENDING:
						final String leftKey = getGroupKey(lhs);
						final String rightKey = getGroupKey(rhs);

						// The group rule works in this order: the offline group sorts after
						// everything, then favorites first, then the web group before the rest,
						// and finally a case-insensitive name comparison. Headers use their own
						// text as the group key, so a header ties with its group's rows here.
						boolean isLhsOffline = StringUtils.equalsIgnoreCase(leftKey, OFFLINE);
						boolean isRhsOffline = StringUtils.equalsIgnoreCase(rightKey, OFFLINE);

						boolean isLhsFavorite = StringUtils.equalsIgnoreCase(leftKey, FAVORITE);
						boolean isRhsFavorite = StringUtils.equalsIgnoreCase(rightKey, FAVORITE);

						boolean isLhsWeb = StringUtils.equalsIgnoreCase(leftKey, WEB);
						boolean isRhsWeb = StringUtils.equalsIgnoreCase(rightKey, WEB);

						if (isLhsOffline && !isRhsOffline) {
							return 1;
						}
						if (isRhsOffline && !isLhsOffline) {
							return -1;
						}
						if (isLhsFavorite && !isRhsFavorite) {
							return -1;
						}
						if (isRhsFavorite && !isLhsFavorite) {
							return 1;
						}

						if (isLhsWeb && !isRhsWeb) {
							return -1;
						}
						if (!isLhsWeb && isRhsWeb) {
							return 1;
						}

						result = leftKey.compareToIgnoreCase(rightKey);
						break;

					case NAME_ASCENDING:
						// Between two rows, favorites come first; otherwise the extended keys are
						// compared with case-sensitive String.compareTo. A header is compared by
						// its lowercased text.
						if (lhs instanceof ContactRow && rhs instanceof ContactRow) {
							boolean isLhsFav = getIsFavorite(lhs);
							boolean isRhsFav = getIsFavorite(rhs);

							if (isLhsFav && !isRhsFav) {
								return -1;
							}
							if (!isLhsFav && isRhsFav) {
								return 1;
							}
							result = getKeyFromObject(lhs).compareTo(getKeyFromObject(rhs));
						}
						else {
							result = getKeyFromObject(lhs).compareTo(getKeyFromObject(rhs));
						}
						break;

					case STATUS_ASCENDING:
						int lhsStatus = getStatusFromObject(lhs);
						int rhsStatus = getStatusFromObject(rhs);
						// offline contacts go after all other statuses
						if (lhsStatus == 6) {
							lhsStatus = 9;
						}
						if (rhsStatus == 6) {
							rhsStatus = 9;
						}
						result = lhsStatus - rhsStatus;
						break;
				}

				// The first non-zero parameter result ends the comparison.
				if (result != 0) {
					return result;
				}
			}

			return result;
		}

		private String getGroupKey(final Object object) {
			if (object instanceof ContactRow) {
				return ((ContactRow) object).getGroup();
			}
			return object.toString();
		}

		private String getKeyFromObject(final Object object) {
			if (object instanceof ContactRow) {
				return ((ContactRow) object).getExtKey();
			}
			return object.toString().toLowerCase();
		}

		private boolean getIsFavorite(final Object object) {
			if (object instanceof ContactRow) {
				return ((ContactRow) object).getIsfavorite();
			}

			return false;
		}

		private int getStatusFromObject(final Object object) {
			if (object instanceof ContactRow) {
				return ((ContactRow) object).getStatus();
			}

			return 0;
		}
	}

	/**
	 * One shared Runnable instance, so removeCallbacks can cancel a pending run.
	 */
	private final Runnable taskUpdateSections = new Runnable() {
		public void run() {
			reinitSectionsForGroup();
		}
	};

	public void restartTaskUpdateSection(long timeMS) {
		// Debounce: any pending rebuild is cancelled before reposting, so a burst of calls gives a
		// single rebuild, timed from the last call.
		IMplusApp.mHandler.removeCallbacks(taskUpdateSections);
		IMplusApp.mHandler.postDelayed(taskUpdateSections, timeMS);
	}

}
