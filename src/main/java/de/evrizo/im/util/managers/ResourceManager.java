/*
 * Maps one-character transport codes and numeric status codes to drawable and string resource ids,
 * and loads drawables through the application's Resources. Most methods are switch tables that
 * fall back to a fixed id for an unknown code. Several methods let ThemeUtils pick the offline
 * icon, so the theme decides what offline looks like. getImageResIdByStatus keeps, per transport,
 * its own set of statuses that still show the online icon. getTransportIconByStatus treats only
 * status 6 as offline and gives every web transport one shared icon. The static blocked icon is
 * decoded while the class initializes, so IMplusApp.getInstance() must already return the
 * application by then.
 */
package de.evrizo.im.util.managers;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.impluslite.R;

public class ResourceManager {

	// static icon/image resources
	public final static BitmapDrawable	STATUS_BLOCKED_ICON	= new BitmapDrawable(BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), R.drawable.lock_icon));

	/**
	 * Private so the class is never instantiated; every member is static.
	 */
	private ResourceManager() {

	}

	/**
	 * Resolves the id against the application's resources rather than an activity's, using the
	 * theme-less getDrawable(int).
	 */
	public static Drawable getImageById(int res) {
		return IMplusApp.getInstance().getResources().getDrawable(res);
	}

	/**
	 * ThemeUtils chooses the id for the global status, then it is loaded like getImageById.
	 */
	public static Drawable getImageByGlobalStatus(int globalStatus) {
		int res = ThemeUtils.getStatusImage(globalStatus);
		return IMplusApp.getInstance().getResources().getDrawable(res);

	}

	/**
	 * Each transport case first assigns its online drawable, then a nested switch keeps it only
	 * for that transport's listed statuses and gives the themed offline icon for every other
	 * status. Example: 'Y' with status 8 keeps the online icon, while 'R' with status 8 gets the
	 * offline icon because only status 1 is listed for it. An unknown transport code returns
	 * status_bar_auth_request.
	 */
	public static int getImageResIdByStatus(char transport, int status) {
		// Only a starting value; every case of the switch, including default, overwrites it.
		int global_status_icon = R.drawable.msn_onl;
		switch (transport) {
			case 'M':
				global_status_icon = R.drawable.msn_onl;
				switch (status) {
					case 1:
					case 7:
						global_status_icon = R.drawable.msn_onl;
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			case 'I':
				global_status_icon = R.drawable.icq_onl;
				switch (status) {
					case 1:
						global_status_icon = R.drawable.icq_onl;
						break;
					// For 'I', status 8 yields the fixed R.drawable.offline rather than the themed
					// offline icon that the default branch returns.
					case 8:
						global_status_icon = R.drawable.offline;
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			case 'P':
				global_status_icon = R.drawable.myspace_onl;
				switch (status) {
					case 1:
					case 3:
					case 7:
						global_status_icon = R.drawable.myspace_onl;
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			case 'R':
				global_status_icon = R.drawable.mail_ru_onl;
				switch (status) {
					case 1:
						global_status_icon = R.drawable.mail_ru_onl;
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			case 'A':
				global_status_icon = R.drawable.aim_onl;
				switch (status) {
					case 1:
					case 8:
						global_status_icon = R.drawable.aim_onl;
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			case '1':
				global_status_icon = R.drawable.gadu_gadu_onl;
				switch (status) {
					case 1:
						global_status_icon = R.drawable.gadu_gadu_onl;
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			case 'Y':
				global_status_icon = R.drawable.yahoo_onl;
				switch (status) {
					case 1:
					case 7:
					case 8:
						global_status_icon = R.drawable.yahoo_onl;
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			case 'X':
				global_status_icon = R.drawable.yandex_onl;
				switch (status) {
					case 1:
						global_status_icon = R.drawable.yandex_onl;
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			case 'K':
				global_status_icon = R.drawable.skype_onl;
				switch (status) {
					case 1:
					// 'K' keeps the online icon for statuses 1 to 5 and 7, so only 6, 8 and
					// unlisted codes show offline.
					case 2:
					case 3:
					case 4:
					case 5:
					case 7:
						global_status_icon = R.drawable.skype_onl;
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			case 'J':
				global_status_icon = R.drawable.jabber_onl;
				switch (status) {
					case 1:
					case 7:
						global_status_icon = R.drawable.jabber_onl;
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			case 'F':
				global_status_icon = R.drawable.facebook_onl;
				switch (status) {
					case 1:
						global_status_icon = R.drawable.facebook_onl;
						break;
					case 7:
						global_status_icon = R.drawable.facebook_onl;
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			case '3':
				global_status_icon = R.drawable.mig33_onl;
				switch (status) {
					case 1:
						global_status_icon = R.drawable.mig33_onl;
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			case '4':
			// '4' and 'V' share one table, the only one whose fallback is not the offline icon:
			// status 1 gives the online icon, 6 the themed offline icon, and any other status
			// returns 0, which Android never assigns as a resource id.
			case 'V':
				global_status_icon = R.drawable.vk_onl;
				switch (status) {
					case 1:
						global_status_icon = R.drawable.vk_onl;
						break;
					case 6:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
						break;
					default:
						global_status_icon = 0;
				}
				break;
			case 'O':
				global_status_icon = R.drawable.ok_onl;
				switch (status) {
					case 1:
						global_status_icon = R.drawable.ok_onl;
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			case 'H':
				global_status_icon = R.drawable.fetion_onl;
				switch (status) {
					case 1:
						global_status_icon = R.drawable.fetion_onl;
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			case 'B':
				global_status_icon = R.drawable.beep_onl;
				// 'B' inverts the usual pattern: only status 6 is offline and every other status,
				// even unknown ones, keeps the online icon.
				switch (status) {
					case 6:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
						break;
					default:
						global_status_icon = R.drawable.beep_onl;
				}
				break;
			case '9':
				global_status_icon = R.drawable.meinvz_onl;
				switch (status) {
					case 1:
						global_status_icon = R.drawable.meinvz_onl;
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			case '8':
				global_status_icon = R.drawable.mamba_onl;
				switch (status) {
					case 1:
						global_status_icon = R.drawable.mamba_onl;
						break;
					case 7:
						global_status_icon = R.drawable.mamba_onl;
						break;
					// Statuses 3, 4 and 5 give the same offline icon as the default branch, so
					// only 1 and 7 show '8' as online.
					case 3:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
						break;
					case 4:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
						break;
					case 5:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			case 'D':
				global_status_icon = R.drawable.renren_onl;
				switch (status) {
					case 1:
						global_status_icon = R.drawable.renren_onl;
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			case 'U':
				global_status_icon = R.drawable.weibo_onl;
				switch (status) {
					case 1:
						global_status_icon = R.drawable.weibo_onl;
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			case 'G':
				global_status_icon = R.drawable.hangouts_onl;
				switch (status) {
					case 1:
					case 5:
					case 7:
						global_status_icon = R.drawable.hangouts_onl;
						break;
					default:
						global_status_icon = ThemeUtils.getTransportOfflineIcon(transport);
				}
				break;
			default:
				global_status_icon = R.drawable.status_bar_auth_request;
		}
		return global_status_icon;
	}

	/**
	 * Returns image id. Depends on transport char and transport connection
	 * status
	 */
	public static int getTransportIconByStatus(char transport, int transportStatus) {
		// A web transport gets the shared web-service icon before the switch runs, whatever its
		// status. Other codes get the themed offline icon for status 6 and their online icon for
		// anything else. Example: 'J' with 2 gives the online icon and 'J' with 6 the offline one.
		// An unknown code returns status_bar_auth_request. '4' and 'V' resolve to the same icon.
		int transportIcon;
		if (TransportManager.isWebTransport(transport)) {
			transportIcon = R.drawable.ic_webservice_chrome;
		} else {
			switch (transport) {
				case 'M':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.msn_onl;
					break;
				case 'I':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.icq_onl;
					break;
				case 'P':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.myspace_onl;
					break;
				case 'R':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.mail_ru_onl;
					break;
				case 'A':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.aim_onl;
					break;
				case 'J':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.jabber_onl;
					break;
				case 'Y':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.yahoo_onl;
					break;
				case 'X':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.yandex_onl;
					break;
				case '1':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.gadu_gadu_onl;
					break;
				case 'F':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.facebook_onl;
					break;
				case 'K':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.skype_onl;
					break;
				case '4':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.vk_onl;
					break;
				case 'V':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.vk_onl;
					break;
				case '3':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.mig33_onl;
					break;
				case 'H':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.fetion_onl;
					break;
				case 'O':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.ok_onl;
					break;
				case 'B':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.beep_onl;
					break;
				case '9':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.meinvz_onl;
					break;
				case '8':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.mamba_onl;
					break;
				case 'D':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.renren_onl;
					break;
				case 'U':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.weibo_onl;
					break;
				case 'G':
					transportIcon = transportStatus == 6 ? ThemeUtils.getTransportOfflineIcon(transport) : R.drawable.hangouts_onl;
					break;
				default:
					transportIcon = R.drawable.status_bar_auth_request;
			}
		}
		return transportIcon;
	}

	/**
	 * Returns the contact list image id for the given status
	 */
	public static int getContactStatusImage(int status) {
		// 2 and 4 both map to cl_away; 6 asks ThemeUtils for the offline image; any unlisted
		// status, such as 0 or 9, keeps cl_online.
		int status_image = R.drawable.cl_online;
		switch (status) {
			case 1:
				status_image = R.drawable.cl_online;
				break;
			case 2:
				status_image = R.drawable.cl_away;
				break;
			case 6:
				status_image = ThemeUtils.getContactOfflineStatusImage();
				break;
			case 3:
				status_image = R.drawable.cl_dnd;
				break;
			case 4:
				status_image = R.drawable.cl_away;
				break;
			case 5:
				status_image = R.drawable.cl_invisible;
				break;
			case 8:
				status_image = R.drawable.cl_onmobile;
				break;
			case 7:
				status_image = R.drawable.cl_location;
				break;
		}
		return status_image;
	}

	public static int getConferenceIconByTransport(char transport) {
		// Only ten codes (M, J, I, A, Y, X, F, P, K, G) have conference icons; any other code,
		// including 'R' and '4', returns status_bar_auth_request.
		int res = R.drawable.status_bar_auth_request;
		switch (transport) {
			case 'M':
				res = R.drawable.msn_onl;
				break;
			case 'J':
				res = R.drawable.jabber_onl;
				break;
			case 'I':
				res = R.drawable.icq_onl;
				break;
			case 'A':
				res = R.drawable.aim_onl;
				break;
			case 'Y':
				res = R.drawable.yahoo_onl;
				break;
			case 'X':
				res = R.drawable.yandex_onl;
				break;
			case 'F':
				res = R.drawable.facebook_onl;
				break;
			case 'P':
				res = R.drawable.myspace_onl;
				break;
			case 'K':
				res = R.drawable.skype_onl;
				break;
			case 'G':
				res = R.drawable.hangouts_onl;
				break;
		}
		return res;
	}

	/**
	 * Maps a global status code to the string resource id of its label, for example 4 to st_na and
	 * 5 to st_invisible; the caller gets an id, not text.
	 */
	public static int getPsmByStatus(int globalStatus) {
		// String ids come from de.evrizo.R and are fully qualified because R in this file
		// is the impluslite one. Status 7 and any other unlisted status fall back to st_online,
		// even though getContactStatusImage gives 7 its own location image.
		int key = de.evrizo.R.string.st_online;
		switch (globalStatus) {
			case 1:
				key = de.evrizo.R.string.st_online;
				break;
			case 2:
				key = de.evrizo.R.string.st_away;
				break;
			case 3:
				key = de.evrizo.R.string.st_dnd;
				break;
			case 4:
				key = de.evrizo.R.string.st_na;
				break;
			case 6:
				key = de.evrizo.R.string.st_offline;
				break;
			case 5:
				key = de.evrizo.R.string.st_invisible;
				break;
			case 8:
				key = de.evrizo.R.string.st_onmobile;
				break;
		}
		return key;
	}

	public static int getShortcutIconByTransport(char transportCode) {
		// The app launcher icon is the fallback for any code without an entry.
		int returnIconId = R.mipmap.icon;
		switch (transportCode) {
			case 'M':
				returnIconId = R.drawable.icon_msn;
				break;
			case 'J':
				returnIconId = R.drawable.icon_jabber;
				break;
			case 'I':
				returnIconId = R.drawable.icon_icq;
				break;
			case 'A':
				returnIconId = R.drawable.icon_aim;
				break;
			case 'R':
				returnIconId = R.drawable.icon_mail_ru;
				break;
			case 'Y':
				returnIconId = R.drawable.icon_yahoo;
				break;
			case 'X':
				returnIconId = R.drawable.icon_ya;
				break;
			case 'P':
				returnIconId = R.drawable.icon_myspace;
				break;
			case '1':
				returnIconId = R.drawable.icon_gadugadu;
				break;
			case 'F':
				returnIconId = R.drawable.icon_facebook;
				break;
			case '3':
				returnIconId = R.drawable.icon_mig33;
				break;
			case 'K':
				returnIconId = R.drawable.icon_skype;
				break;
			case '4':
				returnIconId = R.drawable.icon_vk;
				break;
			case 'H':
				returnIconId = R.drawable.icon_fetion;
				break;
			case 'V':
				returnIconId = R.drawable.icon_vk;
				break;
			case 'O':
				returnIconId = R.drawable.icon_ok;
				break;
			case 'B':
				returnIconId = R.drawable.icon_beep;
				break;
			case '9':
				returnIconId = R.drawable.icon_meinvz;
				break;
			case '8':
				returnIconId = R.drawable.icon_mamba;
				break;
			case 'D':
				returnIconId = R.drawable.icon_renren;
				break;
			case 'U':
				returnIconId = R.drawable.icon_weibo;
				break;
			case 'G':
				returnIconId = R.drawable.icon_hangouts;
				break;
			// The lower-case codes from here on appear only in this method, so the other lookups
			// in this class give them their fallback ids.
			case 'h':
				returnIconId = R.drawable.icon_chatwork;
				break;
			case 's':
				returnIconId = R.drawable.icon_slack;
				break;
			case 'a':
				returnIconId = R.drawable.icon_whatsapp;
				break;
			case 'l':
				returnIconId = R.drawable.icon_linkedin;
				break;
			case 'i':
				returnIconId = R.drawable.icon_instagram;
				break;
			case 'p':
				returnIconId = R.drawable.icon_pinterest;
				break;
			case 'r':
				returnIconId = R.drawable.icon_reddit;
				break;
			case 'w':
				returnIconId = R.drawable.icon_twitter;
				break;
			case 't':
				returnIconId = R.drawable.icon_telegram;
				break;
			case 'z':
				returnIconId = R.drawable.icon_gmail;
				break;
			case 'm':
				returnIconId = R.drawable.icon_snapmap;
				break;
			case 'n':
				returnIconId = R.drawable.icon_tinder;
				break;
			case 'u':
				returnIconId = R.drawable.icon_custom;
				break;
		}
		return returnIconId;
	}
}
