package de.evrizo.im.util;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Finds web links in message text and tells which of them MediaCache can show a preview for.
 */
public class URLExtracter {

	/**
	 * A link starts with http://, https:// or www. and runs to the next white space or to a
	 * character that can't stand in a link written in text.
	 */
	private static final Pattern LINK_PATTERN = Pattern.compile("(?i)\\b(?:https?://|www\\.)[^\\s<>\"]+");

	/** Punctuation that closes a sentence or a bracket after a link rather than belonging to it. */
	private static final String TRAILING_PUNCTUATION = ".,;:!?'\")]}";

	/** Hosts whose pages MediaCache has a preview task for (see MediaCache.getMediaType). */
	private static final String[] MEDIA_HOSTS = { "youtube", "vimeo", "flickr", "gyazo", "twitpic", "tinypic" };

	/**
	 * @return the links in the text in the order they stand, an empty list for null or text
	 *         without links. A link written as "www.…" is returned with "http://" in front.
	 */
	public List<String> extract(String text) {
		List<String> links = new ArrayList<String>();
		if (StringUtils.isEmpty(text)) {
			return links;
		}
		Matcher matcher = LINK_PATTERN.matcher(text);
		while (matcher.find()) {
			String link = StringUtils.stripEnd(matcher.group(), TRAILING_PUNCTUATION);
			if (link.toLowerCase(Locale.US).startsWith("www.")) {
				link = "http://" + link;
			}
			links.add(link);
		}
		return links;
	}

	/**
	 * @return true for a link to an image file (.jpg, .jpeg, .png, .gif) or to a page of one of the
	 *         video and picture hosts that MediaCache loads previews from.
	 */
	public boolean isSupportedMediaLink(String link) {
		if (StringUtils.isEmpty(link)) {
			return false;
		}
		String lower = link.toLowerCase(Locale.US);
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif") || lower.endsWith(".png")) {
			return true;
		}
		String host = Uri.parse(link).getHost();
		if (StringUtils.isEmpty(host)) {
			return false;
		}
		for (String mediaHost : MEDIA_HOSTS) {
			if (host.contains(mediaHost)) {
				return true;
			}
		}
		return false;
	}
}
