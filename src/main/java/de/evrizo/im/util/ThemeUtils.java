/*
 * Maps one stored theme setting to the styles, colors and drawables the UI uses. init() reads the
 * integer setting "activity_theme" (default 0) into one shared static field. Every other method
 * branches on that field: the value 1 selects the black variant and any other value selects the
 * white one, and Google TV builds override some white choices. Most getters return Android
 * resource ids; getDelimiterForContacts builds a Drawable and a few text-color getters return
 * resolved color values. The field is set only in init(), so a changed setting reaches callers
 * only after init() runs again.
 */
package de.evrizo.im.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

public class ThemeUtils {

	// 0 = white theme, 1 = black theme
	private static int sTheme;

	public static int getTheme() {
		return sTheme;
	}

	/**
	 * Needs to run before activities are created for the stored choice to apply. Calling it again
	 * only re-reads the setting; views that already have a style keep it.
	 */
	public static void init() {
		sTheme = SettingsManager.getIntProperty("activity_theme", 0);
	}

	/**
	 * Must be called before the activity sets its content view, since an Android theme set later
	 * does not restyle views that already exist. Google TV only changes the white branch; the
	 * black branch ignores that flag.
	 */
	public static void onActivityCreateSetTheme(Activity activity) {
		if (sTheme != 1)
			activity.setTheme(IMplusApp.isGoogleTV ? R.style.IMplusTV : R.style.AppThemeWhite);
		else
			activity.setTheme(R.style.AppTheme);
	}

	/**
	 * Wraps the caller's context in a ContextThemeWrapper, so layouts inflated through the
	 * returned inflater resolve theme attributes from the chosen style layered over the caller's
	 * theme. On Google TV both branches pick the TV style, so only non-TV devices get the black
	 * style here.
	 */
	public static LayoutInflater getInflater(Context context) {
		Context inflaterContext = (sTheme != 1)
				? new ContextThemeWrapper(context, (!IMplusApp.isGoogleTV) ? R.style.IMplus : R.style.IMplusTV)
				: new ContextThemeWrapper(context, (!IMplusApp.isGoogleTV) ? R.style.IMplusBlack : R.style.IMplusTV);
		return (LayoutInflater) inflaterContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public static int getAccountListSelectorActive() {
		return (sTheme != 1)
				? R.color.ver4_account_label_active_list_selector
				: R.color.ver4_account_label_active_list_selector_black;
	}

	public static int getAccountListSelectorUnactive() {
		return (sTheme != 1)
				? R.color.ver4_account_label_unactive_list_selector
				: R.color.ver4_account_label_unactive_list_selector_black;
	}

	public static int getUploadFile_AudioResourceId() {
		return (sTheme != 1)
					? R.drawable.sound_rec_white : R.drawable.sound_rec_black;
	}

	public static int getAccountListSelectorDisabled() {
		return (sTheme != 1)
				? R.color.ver4_account_item_label_disabled_selector
				: R.color.ver4_account_item_label_disabled_selector_black;
	}

	public static int getAccountDisabledBackground() {
		return (sTheme != 1)
				? R.drawable.ver4_account_disabled
				: R.drawable.ver4_account_disabled_black;
	}

	/**
	 * Unlike most getters, this resolves the color at once and builds a new ColorDrawable on each
	 * call. The color comes from the application instance's resources, not from a caller context.
	 */
	public static Drawable getDelimiterForContacts() {
		return (sTheme != 1)
				? new ColorDrawable(IMplusApp.getInstance().getResources().getColor(R.color.contactdelimiter))
				: new ColorDrawable(IMplusApp.getInstance().getResources().getColor(R.color.chats_divider_bl));
	}

	public static int getFirstTabSelector() {
		return (sTheme != 1)
				? R.drawable.ver4_tab_first_selector
				: R.drawable.ver4_tab_first_selector_black;
	}

	public static int getThirdTabSelector() {
		return (sTheme != 1)
				? R.drawable.ver4_tab_third_selector
				: R.drawable.ver4_tab_third_selector_black;
	}

	public static int getTabSelector() {
		return (sTheme != 1)
				? R.drawable.ver4_tab_drawable
				: R.drawable.ver4_tab_drawable_black;
	}

	/**
	 * In this nested ternary the Google TV check applies only in the white branch. Example: sTheme
	 * 0 on Google TV yields the google_tv selector, and sTheme 1 on Google TV yields the black
	 * selector. The incoming selector below branches the same way.
	 */
	public static int getChatMessageOutgoingSelector() {
		return (sTheme != 1)
				? (IMplusApp.isGoogleTV) ? R.drawable.ver4_chat_bg_outgoing_selector_google_tv : R.drawable.ver4_chat_bg_outgoing_selector
				: R.drawable.ver4_chat_bg_outgoing_selector_black;
	}

	public static int getChatMessageIncomingSelector() {
		return (sTheme != 1)
				? (IMplusApp.isGoogleTV) ? R.drawable.ver4_chat_bg_incoming_selector_google_tv : R.drawable.ver4_chat_bg_incoming_selector
				: R.drawable.ver4_chat_bg_incoming_selector_black;
	}

	public static int getIncomingNickColor() {
		return (sTheme != 1)
				? R.color.message_nick_incoming
				: R.color.message_nick_incoming_bl;
	}

	public static int getOutgoingNickColor() {
		return (sTheme != 1)
				? R.color.message_nick_outcoming
				: R.color.message_nick_outcoming_bl;
	}

	public static int getMessageColor() {
		return (sTheme != 1)
				? R.color.message_text
				: R.color.message_text_bl;
	}

	public static int getSystemMessageColor() {
		return (sTheme != 1)
				? R.color.message_text_system
				: R.color.message_text_system_bl;
	}

	public static int getDefaultAvatar() {
		return (sTheme != 1)
					? R.drawable.no_avatar
						: R.drawable.no_avatar_black;
	}

	public static int getDefaultBigAvatar() {
		return (sTheme != 1)
					? R.drawable.no_avatar_big
						: R.drawable.no_avatar_big_black;
	}

	public static int getDefaultBlockedAvatar() {
		return (sTheme != 1)
					? R.drawable.blocked_avatar
							: R.drawable.blocked_avatar;
	}

	public static int getDialogStyle() {
		return (sTheme != 1)
					? R.style.CustomWhiteDialog
						: R.style.CustomBlackDialog;
	}

	public static int getStatusListSelector() {
		return (sTheme != 1)
				? R.drawable.ver4_status_list_selector
					: R.drawable.ver4_status_list_selector_black;
	}

	public static int getTypingAnimation() {
		return (sTheme != 1)
					? R.drawable.typing_anim
						: R.drawable.typing_anim;
	}

	/**
	 * The shadows flag picks the shadowed drawable inside whichever theme branch applies, giving
	 * four possible results. For example, sTheme 1 with shadows true gives
	 * status_panel_selector_shadow_black. The three tablet selector getters below follow the same
	 * pattern.
	 */
	public static int getStatusPanelTabletSelector(boolean shadows) {
		return (sTheme != 1)
				? (shadows) ? R.drawable.status_panel_selector_shadow : R.drawable.status_panel_selector
					: (shadows) ? R.drawable.status_panel_selector_shadow_black : R.drawable.status_panel_selector_black;
	}

	public static int getTabletContactStaticSelector(boolean shadows) {
		return (sTheme != 1)
				? (shadows) ? R.drawable.contact_selected_bg_sh : R.drawable.contact_selected_bg
					: (shadows) ? R.drawable.contact_selected_bg_sh_black : R.drawable.contact_selected_bg_black;
	}

	public static int getTabletContactSelector(boolean shadows) {
		return (sTheme != 1)
				? (shadows) ? R.drawable.ver5_contact_list_selector_sh : R.drawable.ver5_contact_list_selector
					: (shadows) ? R.drawable.ver5_contact_list_selector_sh_black : R.drawable.ver5_contact_list_selector_black;
	}

	public static int getTabletGroupSelector(boolean shadows) {
		return (sTheme != 1)
				? (shadows) ? R.drawable.ver6_groups_selector_sh : R.drawable.ver6_groups_selector
					: (shadows) ? R.drawable.ver6_groups_selector_sh_black : R.drawable.ver6_groups_selector_black;
	}

	/**
	 * Looks up the offline icon by a one-character transport id. Ids '4' and 'V' share an icon.
	 * Any character not listed falls to the default branch and returns status_bar_auth_request in
	 * both themes. Example: 'V' with sTheme 1 yields vk_off_black, and 'Z' yields
	 * status_bar_auth_request.
	 */
	public static int getTransportOfflineIcon(char transportId) {
		int transport;
		if (sTheme != 1) {
			switch (transportId) {
			case 'I':
				transport = R.drawable.icq_off;
				break;
			case 'G':
				transport = R.drawable.hangouts_off;
				break;
			case 'Y':
				transport = R.drawable.yahoo_off;
				break;
			case 'J':
				transport = R.drawable.jabber_off;
				break;
			case 'M':
				transport = R.drawable.msn_off;
				break;
			case 'A':
				transport = R.drawable.aim_off;
				break;
			case '4':
			case 'V':
				transport = R.drawable.vk_off;
				break;
			case 'O':
				transport = R.drawable.ok_off;
				break;
			case 'R':
				transport = R.drawable.mail_ru_off;
				break;
			case '3':
				transport = R.drawable.mig33_off;
				break;
			case '1':
				transport = R.drawable.gadu_gadu_off;
				break;
			case 'H':
				transport = R.drawable.fetion_off;
				break;
			case '9':
				transport = R.drawable.meinvz_off;
				break;
			case 'X':
				transport = R.drawable.yandex_off;
				break;
			case 'D':
				transport = R.drawable.renren_off;
				break;
			case '8':
				transport = R.drawable.mamba_off;
				break;
			case 'B':
				transport = R.drawable.beep_off;
				break;
			case 'P':
				transport = R.drawable.myspace_off;
				break;
			case 'U':
				transport = R.drawable.weibo_off;
				break;
			case 'F':
				transport = R.drawable.facebook_off;
				break;
			case 'K':
				transport = R.drawable.skype_off;
				break;
			default:
				transport = R.drawable.status_bar_auth_request;
				break;
			}
		}
		else {
			// Covers the same ids and the same default as the white switch above, returning the
			// black drawables.
			switch (transportId) {
			case 'I':
				transport = R.drawable.icq_off_black;
				break;
			case 'G':
				transport = R.drawable.hangouts_off;
				break;
			case 'Y':
				transport = R.drawable.yahoo_off_black;
				break;
			case 'J':
				transport = R.drawable.jabber_off_black;
				break;
			case 'M':
				transport = R.drawable.msn_off_black;
				break;
			case 'A':
				transport = R.drawable.aim_off_black;
				break;
			case '4':
			case 'V':
				transport = R.drawable.vk_off_black;
				break;
			case 'O':
				transport = R.drawable.ok_off_black;
				break;
			case 'R':
				transport = R.drawable.mail_ru_off_black;
				break;
			case '3':
				transport = R.drawable.mig33_off_black;
				break;
			case '1':
				transport = R.drawable.gadu_gadu_off_black;
				break;
			case 'H':
				transport = R.drawable.fetion_off_black;
				break;
			case '9':
				transport = R.drawable.meinvz_off_black;
				break;
			case 'X':
				transport = R.drawable.yandex_off_black;
				break;
			case 'D':
				transport = R.drawable.renren_off_black;
				break;
			case '8':
				transport = R.drawable.mamba_off_black;
				break;
			case 'B':
				transport = R.drawable.beep_off_black;
				break;
			case 'P':
				transport = R.drawable.myspace_off_black;
				break;
			case 'U':
				transport = R.drawable.weibo_off_black;
				break;
			case 'F':
				transport = R.drawable.facebook_off_black;
				break;
			case 'K':
				transport = R.drawable.skype_off_black;
				break;
			default:
				transport = R.drawable.status_bar_auth_request;
				break;
			}
		}
		return transport;
	}

	/**
	 * Delegates to one of two private lookups that use the same status codes. Codes 1, 2, 3, 5 and
	 * 7 get their own icons. Every other number, including 0, 4, 6 and negatives, falls back to
	 * the offline icon. Example: status 5 with sTheme 0 gives R.drawable.invisible, and status 4
	 * gives R.drawable.offline.
	 */
	public static int getStatusImage(int status) {
		int statusImage;
		if (sTheme != 1) {
			statusImage = getStatusImageIm(status);
		}
		else {
			statusImage = getStatusImageBlack(status);
		}
		return statusImage;
	}

	public static int getGroupArrow(boolean groupOpened) {
		int groupArrow = (sTheme != 1) ? groupOpened ? R.drawable.arrow_opened_black
					: R.drawable.arrow_closed_black : groupOpened ? R.drawable.arrow_opened_black
							: R.drawable.arrow_closed_black;
		return groupArrow;
	}

	/**
	 * Both branches overwrite the initial value. In the white theme Google TV changes only the
	 * background shown when contacts exist. Without contacts, every device in the white theme gets
	 * contacts_background_empty.
	 */
	public static int getTabletContactsBackground(boolean hasContacts) {
		int bg = R.drawable.contacts_background_empty;
		if (sTheme != 1) {
			if (IMplusApp.isGoogleTV)
				bg = (hasContacts) ? R.drawable.contacts_background_google_tv : R.drawable.contacts_background_empty;
			else
				bg = (hasContacts) ? R.drawable.contacts_background : R.drawable.contacts_background_empty;
		}
		else {
			bg = (hasContacts) ? R.drawable.contacts_background_black : R.drawable.contacts_background_empty_black;
		}
		return bg;
	}

	/**
	 * Only eight transport ids have conference icons: I, G, Y, J, M, A, X and K. Any other id
	 * returns status_bar_auth_request, even one such as 'V' that has an offline icon in
	 * getTransportOfflineIcon.
	 */
	public static int getConferenceAvatarByTransport(char transport) {
		return (sTheme != 1)
				? getConferenceIconIm(transport)
				: getConferenceIconBlack(transport);
	}
	
	public static int getContactOfflineStatusImage() {
		return (sTheme != 1)
				? R.drawable.cl_offline
				: R.drawable.cl_offline_black;
	}

	public static int getTabletBottomButtonsBackground(boolean shadows) {
		return (sTheme != 1)
				? (shadows) ? R.drawable.bottom_buttons_background_sh : R.drawable.bottom_buttons_background
						: (shadows) ? R.drawable.bottom_buttons_background_sh_black : R.drawable.bottom_buttons_background_black;
	}

	public static int getTabletBottomButton(boolean selected) {
		return (sTheme != 1)
				? (selected) ? R.drawable.btn_default_holo_light_pressed : R.drawable.btn_default_holo_light
						: (selected) ? R.drawable.btn_default_holo_light_pressed_black
								: R.drawable.btn_default_holo_light_black;
	}

	public static int getChatDateColor() {
		return (sTheme != 1)
					? R.color.chat_date_text
							: R.color.tablet_date_text_bl;
	}

	/**
	 * In the black theme the signed-in flag picks dedicated signed and unsigned drawables. The
	 * white theme uses the beep_onl and beep_off icons instead.
	 */
	public static int getTransportBeepPanelIcon(boolean isSignedIn) {
		return (sTheme != 1)
					? (isSignedIn) ? R.drawable.beep_onl
							: R.drawable.beep_off
										: (isSignedIn) ? R.drawable.beep_signed_black
												: R.drawable.beep_unsigned_black;
	}

	public static int getPhoneDateColor() {
		return (sTheme != 1)
					? R.color.message_text
							: R.color.date_text_bl;
	}

	public static int getActiveStatusColor() {
		return (sTheme != 1)
					? R.color.black
							: R.color.active_status_bl;
	}

	public static int getUnactiveStatusColor() {
		return (sTheme != 1)
					? R.color.ver4_template_item_text
							: R.color.ver4_template_item_text_black;
	}

	public static int getHighLigtColor() {
		return (sTheme != 1)
					? R.color.blue
							: R.color.green_hl;
	}

	/**
	 * Unlike the other checks, this tests sTheme == 0. Only the white setting applies the settings
	 * style; for 1 or any other stored value the activity keeps its current theme. Like
	 * onActivityCreateSetTheme, it has to run before the content view is set.
	 */
	public static void onActivityCreateSetSettingsTheme(Activity activity) {
		if (sTheme == 0)
			activity.setTheme(R.style.IMplusSettingsTheme);
	}

	/**
	 * Returns a resolved color value, not a resource id, so callers must not pass it to a method
	 * that expects an id. getHoneyCombTabTextColor below works the same way.
	 */
	public static int getWhatsNewTextColor() {
		return (sTheme != 1)
					? IMplusApp.getInstance().getResources().getColor(R.color.black)
							: IMplusApp.getInstance().getResources().getColor(R.color.white);
	}

	/**
	 * Switches on the exact value rather than testing != 1. A stored value other than 0 or 1
	 * therefore yields the empty string, not the white marker.
	 */
	public static String getPointer() {
		String p = "";
		switch (sTheme) { 
		case 0:
			p = "● ";
			break;
		case 1:
			p = "○ ";
			break;
		}
		return p;
	}

	public static int getMediaImageFailed() {
		return (sTheme != 1)
					? R.drawable.image_img_white
							: R.drawable.image_img_black;
	}

	public static int getMediaVideoFailed() {
		return (sTheme != 1) 
					? R.drawable.video_img_white : R.drawable.video_img_black;
	}

	public static int getMediaLoading() {
		return (sTheme != 1) 
					? R.drawable.blank_img_white : R.drawable.blank_img_black;
	}

	public static int getOTRTextfieldIndicatorIcon() {
		return (sTheme != 1) 
					? R.drawable.textfield_otr_white : R.drawable.textfield_otr_black;
	}

	public static int getOTRMessageIndicatorIcon() {
		return (sTheme != 1) 
					? R.drawable.timestamp_otr_white : R.drawable.timestamp_otr_black;
	}

	public static int getHoneyCombTabTextColor() {
		return (sTheme != 1)
				? IMplusApp.getInstance().getResources().getColor(R.color.black)
						: IMplusApp.getInstance().getResources().getColor(R.color.white);
	}

	public static int getRageButton() {
		return (sTheme != 1)
					? R.drawable.newdialog_rage_btn
							: R.drawable.newdialog_rage_btn_black;
	}

	public static int getSmileButton() {
		return (sTheme != 1)
					? R.drawable.newdialog_smiles_btn
							: R.drawable.newdialog_smiles_btn_black;
	}

	public static int getItemInShopButton() {
		return (sTheme != 1)
					? R.drawable.ver6_iap_gray_button
							: R.drawable.ver6_iap_gray_button_black;
	}

	/**
	 * The caller supplies both candidates, black first and white second. The second argument is
	 * returned for any value other than 1, and the first only for the black theme.
	 */
	public static int getOfflineContactsButton(int bCollapsedButton, int wCollapsedButton) {
		return (sTheme != 1) ? wCollapsedButton : bCollapsedButton;
	}

	/**
	 * Starts from the fallback drawable, so transport ids without a case need no default branch.
	 * getConferenceIconIm below does the same.
	 */
	private static int getConferenceIconBlack(char transport) {
		int resId = R.drawable.status_bar_auth_request;
		switch (transport) {
		case 'I':
			resId = R.drawable.group_chat_icq_black;
			break;
		case 'G':
			resId = R.drawable.group_chat_gtalk_black;
			break;
		case 'Y':
			resId = R.drawable.group_chat_yahoo_black;
			break;
		case 'J':
			resId = R.drawable.group_chat_jabber_black;
			break;
		case 'M':
			resId = R.drawable.group_chat_msn_black;
			break;
		case 'A':
			resId = R.drawable.group_chat_aim_black;
			break;
		case 'X':
			resId = R.drawable.group_chat_yandex_black;
			break;
		case 'K':
			resId = R.drawable.group_chat_skype_black;
			break;
		}
		return resId;
	}

	private static int getConferenceIconIm(char transport) {
		int resId = R.drawable.status_bar_auth_request;
		switch (transport) {
		case 'I':
			resId = R.drawable.group_chat_icq;
			break;
		case 'G':
			resId = R.drawable.group_chat_gtalk;
			break;
		case 'Y':
			resId = R.drawable.group_chat_yahoo;
			break;
		case 'J':
			resId = R.drawable.group_chat_jabber;
			break;
		case 'M':
			resId = R.drawable.group_chat_msn;
			break;
		case 'A':
			resId = R.drawable.group_chat_aim;
			break;
		case 'X':
			resId = R.drawable.group_chat_yandex;
			break;
		case 'K':
			resId = R.drawable.group_chat_skype;
			break;
		}
		return resId;		
	}

	/**
	 * Ignores sTheme, so both themes get the black star drawables; getContactFavoriteStarBig does
	 * the same.
	 */
	public static int getContactFavoriteStar(boolean favorite) {
		return (favorite) ? R.drawable.user_favorite_black
							: R.drawable.user_favorite_disabled_black;
	}

	public static int getContactFavoriteStarBig(boolean favorite) {
		return (favorite) ? R.drawable.user_favorite_big_black
							: R.drawable.user_favorite_disabled_big_black;
	}

	/**
	 * Status codes without a case keep the offline icon set before the switch.
	 */
	private static int getStatusImageBlack(int status) {
		int statusImage = R.drawable.offline_black;
		switch (status) {
		case 1:
			statusImage = R.drawable.online_black;
			break;
		case 2:
			statusImage = R.drawable.away_black;
			break;
		case 3:
			statusImage = R.drawable.dnd_black;
			break;
		case 5:
			statusImage = R.drawable.invisible_black;
			break;
		case 7:
			statusImage = R.drawable.location_black;
			break;
		}
		return statusImage;
	}

	private static int getStatusImageIm(int status) {
		int statusImage = R.drawable.offline;
		switch (status) {
		case 1:
			statusImage = R.drawable.online;
			break;
		case 2:
			statusImage = R.drawable.away;
			break;
		case 3:
			statusImage = R.drawable.dnd;
			break;
		case 5:
			statusImage = R.drawable.invisible;
			break;
		case 7:
			statusImage = R.drawable.location;
			break;
		}
		return statusImage;
		
	}
}
