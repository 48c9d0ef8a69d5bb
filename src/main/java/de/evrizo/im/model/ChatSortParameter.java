package de.evrizo.im.model;

/**
 * The sort keys of the chats list, applied in the order given (ChatsListAdapterData).
 */
public enum ChatSortParameter {
	GROUP_ASCENDING,
	TIME_ASCENDING,
	TIME_AND_GROUP_ASCENDING
}
