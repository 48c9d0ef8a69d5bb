package de.evrizo.im.model.listeners;

import de.evrizo.im.newvisual.model.DialogContent;

/**
 * Told by MessageManager when a dialog is opened or closed, when no dialog is open any more and
 * when no unread message is left.
 */
public interface ChatsStateListener {

	void dialogOpened(DialogContent dialog);

	void dialogClosed(String dialogKey);

	void noOpenedDialogs();

	void noUnreadMessages();
}
