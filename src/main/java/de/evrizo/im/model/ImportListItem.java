package de.evrizo.im.model;

import android.graphics.drawable.Drawable;

/**
 * One row of the import dialog: the tag selects the action (0 device accounts, 1 the lite
 * version), with the row's text and icon.
 */
public class ImportListItem {

	private final int tag;
	private final String itemName;
	private final Drawable icon;

	public ImportListItem(int tag, String itemName, Drawable icon) {
		this.tag = tag;
		this.itemName = itemName;
		this.icon = icon;
	}

	public int getTag() {
		return tag;
	}

	public String getItemName() {
		return itemName;
	}

	public Drawable getIcon() {
		return icon;
	}
}
