package de.evrizo.im.model;

/**
 * The sort keys of the contact list, applied in the order given (ContactListAdapterData).
 */
public enum SortParameter {
	GROUP_ASCENDING,
	NAME_ASCENDING,
	STATUS_ASCENDING
}
