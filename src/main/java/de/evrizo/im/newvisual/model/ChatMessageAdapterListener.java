package de.evrizo.im.newvisual.model;

import de.evrizo.im.model.Message;

/**
 * Told by ChatMessageAdapter for each message whose row view it builds.
 */
public interface ChatMessageAdapterListener {

	void getViewCalledFor(Message message);
}
