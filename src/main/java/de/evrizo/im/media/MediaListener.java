package de.evrizo.im.media;

/**
 * The default mediaDownloaded does nothing; subclasses override it to react to finished downloads.
 */
public class MediaListener
{
	/**
	 * Use for listening of downloading media in dialog
	 *
	 * @param dialogID - dialogID
	 * @param url      - media url
	 */
	public void mediaDownloaded(String dialogID, String url)
	{
	}
}
