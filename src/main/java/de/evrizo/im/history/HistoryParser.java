/*
 * Turns server history and history-search JSON into app objects. parseHistoryObject builds a
 * Message for each entry and adds it to the dialog that TransportManager finds or updates for that
 * contact. getMessagesFromHistoryObject builds the same messages but only returns them.
 * parseHistorySearchObject turns each search match into a HistoryDate. Every parser reads the
 * top-level "lgn" and "tr" fields and then walks one JSON array. A JSONException stops the walk
 * and keeps whatever was already done.
 */
package de.evrizo.im.history;

import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryParser
{

	/**
	 * The "lgn" and transport character are read once and used for every message's
	 * ContactListElement. dialog holds only the dialog of the most recent message, so saveMessages
	 * after the loop runs only for that dialog. If the array is empty it stays null and nothing is
	 * saved. A non-numeric "ts" throws NumberFormatException, which the JSONException catch does
	 * not handle.
	 */
	public static void parseHistoryObject(JSONObject loadedObject, String defaultDialogId)
	{
		try
		{
			String lgn = loadedObject.getString("lgn");
			char tr = loadedObject.getString("tr").charAt(0);

			JSONArray messages = loadedObject.getJSONArray("messages");

			DialogContent dialog = null;
			for (int i = 0; i < messages.length(); i++)
			{
				JSONObject historyMessage = messages.getJSONObject(i);
				//fill message data
				String user = historyMessage.getString("id");
				String text = historyMessage.getString("text");
				String dlgId = getSafeDialogID(historyMessage.getString("dlgid"), defaultDialogId);
				byte type = getDirection(historyMessage.getString("dir"));

				long time = Long.parseLong(historyMessage.getString("ts"));

				// Here a conference is marked by "G" in ch_t. Conference messages go to the dialog
				// named by dlgId, and others are looked up by contact alone.
				Boolean isConference = "G".equals(historyMessage.getString("ch_t"));

				ContactListElement cle = new ContactListElement(tr, user, lgn, false);

				// The empty first argument and the two booleans are the same as in
				// getMessagesFromHistoryObject, so messages from both parsers are built the same
				// way.
				Message message = new Message("", type, cle.getKey(), cle.getLgn(), cle.getTransport(), cle.getName(), text, time, false, true);
				Logger.d("Add history-loaded message to " + (isConference ? "conference" : "")
						+ " dialog with dlgid " + dlgId + " - " + message.toString());
				dialog = isConference ? TransportManager.findAndUpdateDialogProperties(cle, dlgId, isConference) : TransportManager.findAndUpdateDialogProperties(cle, null);
				dialog.addMessage(message);
			}
			if (dialog != null)
			{
				dialog.saveMessages();
			}
		}
		catch (JSONException e)
		{
			Logger.e("--> history parser error: ", e);
		}
	}

	/**
	 * Only the literal text "null" is replaced by the default. Any other value, including an empty
	 * string, passes through unchanged.
	 */
	private static String getSafeDialogID(String dlgId, String defaultDialogId)
	{
		return StringUtils.equals(dlgId, "null") ? defaultDialogId : dlgId;
	}


	// 0 - incoming, 1 - outgoing
	private static byte getDirection(String dirString)
	{
		// StringUtils.equals tolerates null, so null, lowercase "in" or any other value is treated
		// as outgoing (1).
		if (StringUtils.equals("IN", dirString))
		{
			return 0;
		}
		return 1;
	}

	/**
	 * Returns one HistoryDate per match, in array order. If the exception occurs on match 3, the
	 * list holds matches 0 and 1. dialogId and user appear only in the log line.
	 */
	public static List<HistoryDate> parseHistorySearchObject(JSONObject loadedObject)
	{
		List<HistoryDate> dates = new ArrayList<HistoryDate>();
		try
		{
			String lgn = loadedObject.getString("lgn");
			String phrase = loadedObject.getString("phrase");
			char tr = loadedObject.getString("tr").charAt(0);

			JSONArray matches = loadedObject.getJSONArray("matches");
			for (int i = 0; i < matches.length(); i++)
			{
				JSONObject searchedDate = matches.getJSONObject(i);
				//fill message data
				String user = searchedDate.getString("id");
				String dialogId = searchedDate.getString("dlgid");
				// A count that is not a number throws NumberFormatException out of this method,
				// because only JSONException is caught.
				int count = Integer.parseInt(searchedDate.getString("count"));
				String dateStr = searchedDate.getString("date");
				Logger.d("Search result returned count " + count + "in dialog " + dialogId + " for cle " + new ContactListElement(tr, user, lgn, false));
				dates.add(new HistoryDate(count, dateStr, phrase, tr));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return dates;
	}

	/**
	 * Builds messages without adding them to any dialog. A JSONException is logged, ends parsing and
	 * returns what was collected.
	 */
	public static List<Message> getMessagesFromHistoryObject(JSONObject loadedObject)
	{
		List<Message> messages = new ArrayList<Message>();

		String lgn;
		try
		{
			lgn = loadedObject.getString("lgn");
			char tr = loadedObject.getString("tr").charAt(0);

			JSONArray messagesArr = loadedObject.getJSONArray("messages");
			for (int i = 0; i < messagesArr.length(); i++)
			{
				JSONObject mObj = messagesArr.getJSONObject(i);
				//fill message data
				String user = mObj.getString("id");
				String text = mObj.getString("text");
				byte type = getDirection(mObj.getString("dir"));
				long time = Long.parseLong(mObj.getString("ts"));

				// In this parser a conference is marked by "1" rather than "G", and the flag only
				// affects the log text.
				Boolean isConference = "1".equals(mObj.getString("ch_t"));

				ContactListElement cle = new ContactListElement(tr, user, lgn, false);
				Message message = new Message("", type, cle.getKey(), cle.getLgn(), cle.getTransport(), cle.getName(), text, time, false, true);
				Logger.d("***Add message to " + (isConference ? "conference" : "") + " dialog " + message.toString());
				messages.add(message);
			}

		}
		catch (JSONException e)
		{
			Logger.e("--> history messages parser error: ", e);
		}

		return messages;
	}
}
