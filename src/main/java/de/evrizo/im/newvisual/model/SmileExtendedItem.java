/*
 * Immutable pairing of a SmileyItem with the code string SmileysManager builds from the id
 * character and that item. The string is computed once at construction, so reads never recompute
 * it.
 */
package de.evrizo.im.newvisual.model;

import de.evrizo.im.model.SmileyItem;
import de.evrizo.im.util.managers.SmileysManager;

public class SmileExtendedItem {

	private final SmileyItem mSmileItem;
	private final String mCodeString;

	public SmileExtendedItem(char idSmeily, SmileyItem smileItem) {
		mSmileItem = smileItem;
		mCodeString = SmileysManager.getString(idSmeily, smileItem);
	}

	public SmileyItem getSmileItem() {
		return mSmileItem;
	}

	public String getCodeString() {
		return mCodeString;
	}
}
