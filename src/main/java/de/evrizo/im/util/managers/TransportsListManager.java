/*
 * Builds the lists of service entries a user can pick from, and converts fixed dp sizes into pixel
 * sizes for the grids that show them. initDefaultWebTransports calls one add helper per service in
 * a fixed order. Each helper turns a transport id, a string resource and a drawable into a
 * SimpleIconifiedText through createSimpleIconifiedText. Most helpers first check
 * IMplusApp.getTransport().hasAccount and skip their entry when that returns true. The size
 * getters read display metrics from the application context. The constructor registers a listener
 * that copies IP-based location results into SettingsManager.
 */
package de.evrizo.im.util.managers;

import android.content.Context;
import android.util.TypedValue;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.SimpleIconifiedText;
import de.evrizo.utils.LocationConfig;
import de.evrizo.utils.iptolocation.IpToLocationListener;
import de.evrizo.utils.iptolocation.IpToLocationManager;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class TransportsListManager {

	/**
	 * Each instance registers its own ApplicationLocationListener with the IpToLocationManager
	 * singleton as soon as it is constructed, so location results are stored even if no list is
	 * ever requested.
	 */
	public TransportsListManager() {
		IpToLocationManager.getInstance().addListener(new ApplicationLocationListener());
	}

	public ArrayList<SimpleIconifiedText> getTabletPreviewTransports() {
		return initTabletPreviewTransports();
	}

	/**
	 * Builds a new ArrayList on every call, so each call re-checks which accounts exist; nothing
	 * is cached between calls.
	 */
	public ArrayList<SimpleIconifiedText> getCountryWebTransportsAdapter() {
		return initDefaultWebTransports();
	}

	/**
	 * Column width is 60 dp on tablets and 40 dp otherwise. applyDimension multiplies by the
	 * display density and the int cast truncates: 40 dp at density 1.5 gives 60 px, and at density
	 * 1.33 gives 53.2, cut to 53.
	 */
	private int getColumnSize(boolean forTablet) {
		float sizeDps = forTablet ? 60.0F : 40.0F;
		int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDps, IMplusApp.getInstance().getApplicationContext().getApplicationContext().getResources().getDisplayMetrics());
		return sizePx;
	}

	/**
	 * The shift by one halves the converted value. On a phone, 10 dp at density 2.0 is 20 px and
	 * the result is 10; at density 1.5 it is 15 px and the shift yields 7. Tablets always get 0.
	 */
	public int getSpacing(boolean forTablet) {
		float sizeDps = forTablet ? 0.0F : 10.0F;
		int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDps, IMplusApp.getInstance().getApplicationContext().getApplicationContext().getResources().getDisplayMetrics());
		return sizePx >> 1;
	}

	public int getPadding(boolean forTablet) {
		float sizeDps = forTablet ? 36.0F : 30.0F;
		int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDps, IMplusApp.getInstance().getApplicationContext().getApplicationContext().getResources().getDisplayMetrics());
		return sizePx;
	}

	/**
	 * Each part is truncated on its own before the two are added. At density 1.5 the 40 dp column
	 * is 60 px and the 30 dp padding is 45 px, giving 105 px.
	 */
	public int getBottomGridColumnSize() {
		return getColumnSize(false) + getPadding(false);
	}

	public int getTabletUIPadding() {
		int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F, IMplusApp.getInstance().getApplicationContext().getApplicationContext().getResources().getDisplayMetrics());
		return sizePx;
	}

	/**
	 * The 60 dp column plus 8 dp padding gives 120 + 16 = 136 px at density 2.0.
	 */
	public int getTabletUIGridColumnSize() {
		return getColumnSize(true) + getTabletUIPadding();
	}

	/**
	 * Shared factory for every entry. It resolves the title through the application context and
	 * the icon through ResourceManager, and passes null as the third SimpleIconifiedText argument.
	 */
	private SimpleIconifiedText createSimpleIconifiedText(char transportId, int titleId, int iconId) {
		Context context = IMplusApp.getInstance().getApplicationContext();
		return new SimpleIconifiedText(context.getString(titleId), transportId, null, ResourceManager.getImageById(iconId));
	}

	private ArrayList<SimpleIconifiedText> initTabletPreviewTransports() {
		ArrayList<SimpleIconifiedText> previewTransports = new ArrayList<SimpleIconifiedText>();
		return previewTransports;
	}

	/**
	 * Each helper appends to the same list, so the order of these calls is the order of the
	 * returned entries. The custom entry is always first, and reordering these lines reorders the
	 * list.
	 */
	private ArrayList<SimpleIconifiedText> initDefaultWebTransports() {
		ArrayList<SimpleIconifiedText> defaultWebTransports = new ArrayList<SimpleIconifiedText>();

		addCustomWebService(defaultWebTransports);
		addFacebookWebService(defaultWebTransports);
		addTelegramAppWebService(defaultWebTransports);
		addInstagramWebService(defaultWebTransports);
		addHangoutsService(defaultWebTransports);
		addTwitterWebService(defaultWebTransports);
		addSkypeWebService(defaultWebTransports);
		addLinkedinWebService(defaultWebTransports);
		addGmailWebService(defaultWebTransports);
		addRedditWebService(defaultWebTransports);
		addPinterestWebService(defaultWebTransports);
		addVKontakteService(defaultWebTransports);
		addICQService(defaultWebTransports);
		addSlackAppWebService(defaultWebTransports);
		addTinderWebService(defaultWebTransports);
		addChatworkWebService(defaultWebTransports);
		addSnapMapWebService(defaultWebTransports);

		// From here on, helpers do not check for an existing account, unlike most of those above.
		addJabberService(defaultWebTransports);
		addMailruService(defaultWebTransports);
		addOdnoklasnikiService(defaultWebTransports);
		addRenRenService(defaultWebTransports);
		addMambaService(defaultWebTransports);
		addGGSerivce(defaultWebTransports);

		return defaultWebTransports;
	}


	private void addICQService(ArrayList<SimpleIconifiedText> transports) {
		transports.add(createSimpleIconifiedText('I', R.string.service_detailed_name_icq, de.evrizo.impluslite.R.drawable.icon_icq));
	}

	private void addHangoutsService(ArrayList<SimpleIconifiedText> transports) {
		transports.add(createSimpleIconifiedText('G', R.string.service_detailed_name_hangouts, de.evrizo.impluslite.R.drawable.icon_hangouts));
	}

	/**
	 * Omits the '4' entry when hasAccount returns true for '4' and its TransportManager name.
	 * Every conditional helper below uses the same test with its own id.
	 */
	private void addVKontakteService(ArrayList<SimpleIconifiedText> transports) {
		if (!IMplusApp.getTransport().hasAccount('4', TransportManager.getTransportName('4'))) {
			transports.add(createSimpleIconifiedText('4', R.string.service_detailed_name_vkontakte, de.evrizo.impluslite.R.drawable.icon_vk));
		}
	}

	private void addJabberService(ArrayList<SimpleIconifiedText> transports) {
		transports.add(createSimpleIconifiedText('J', R.string.service_detailed_name_jabber, de.evrizo.impluslite.R.drawable.icon_jabber));
	}

	private void addMailruService(ArrayList<SimpleIconifiedText> transports) {
		transports.add(createSimpleIconifiedText('R', R.string.service_detailed_name_mailru, de.evrizo.impluslite.R.drawable.icon_mail_ru));
	}

	private void addOdnoklasnikiService(ArrayList<SimpleIconifiedText> transports) {
		transports.add(createSimpleIconifiedText('O', R.string.service_detailed_name_odnoklasniki, de.evrizo.impluslite.R.drawable.icon_ok));
	}

	private void addRenRenService(ArrayList<SimpleIconifiedText> transports) {
		transports.add(createSimpleIconifiedText('D', R.string.service_detailed_name_renren, de.evrizo.impluslite.R.drawable.icon_renren));
	}

	private void addMambaService(ArrayList<SimpleIconifiedText> transports) {
	}

	private void addGGSerivce(ArrayList<SimpleIconifiedText> transports) {
		transports.add(createSimpleIconifiedText('1', R.string.service_detailed_name_gadugadu, de.evrizo.impluslite.R.drawable.icon_gadugadu));
	}

	private void addSlackAppWebService(ArrayList<SimpleIconifiedText> transports) {
		if (!IMplusApp.getTransport().hasAccount('s', TransportManager.getTransportName('s'))) {
			SimpleIconifiedText slackWeb = createSimpleIconifiedText('s', R.string.service_detailed_name_slack, de.evrizo.impluslite.R.drawable.icon_slack);
			transports.add(slackWeb);
		}
	}

	private void addTelegramAppWebService(ArrayList<SimpleIconifiedText> transports) {
		if (!IMplusApp.getTransport().hasAccount('t', TransportManager.getTransportName('t'))) {
			SimpleIconifiedText slackWeb = createSimpleIconifiedText('t', R.string.service_detailed_name_telegram, de.evrizo.impluslite.R.drawable.icon_telegram);
			transports.add(slackWeb);
		}
	}

	private void addInstagramWebService(ArrayList<SimpleIconifiedText> transports) {
		if (!IMplusApp.getTransport().hasAccount('i', TransportManager.getTransportName('i'))) {
			SimpleIconifiedText instagramWeb = createSimpleIconifiedText('i', R.string.service_detailed_name_instagram, de.evrizo.impluslite.R.drawable.icon_instagram);
			transports.add(instagramWeb);
		}
	}

	private void addTinderWebService(ArrayList<SimpleIconifiedText> transports) {
		if (!IMplusApp.getTransport().hasAccount('n', TransportManager.getTransportName('n'))) {
			SimpleIconifiedText tinderWeb = createSimpleIconifiedText('n', R.string.service_detailed_name_tinder, de.evrizo.impluslite.R.drawable.icon_tinder);
			transports.add(tinderWeb);
		}
	}

	private void addChatworkWebService(ArrayList<SimpleIconifiedText> transports) {
		if (!IMplusApp.getTransport().hasAccount('h', TransportManager.getTransportName('h'))) {
			SimpleIconifiedText chatworkWeb = createSimpleIconifiedText('h', R.string.service_detailed_name_chatwork, de.evrizo.impluslite.R.drawable.icon_chatwork);
			transports.add(chatworkWeb);
		}
	}

	private void addSnapMapWebService(ArrayList<SimpleIconifiedText> transports) {
		if (!IMplusApp.getTransport().hasAccount('m', TransportManager.getTransportName('m'))) {
			SimpleIconifiedText snapmapWeb = createSimpleIconifiedText('m', R.string.service_detailed_name_snapmap, de.evrizo.impluslite.R.drawable.icon_snapmap);
			transports.add(snapmapWeb);
		}
	}


	private void addRedditWebService(ArrayList<SimpleIconifiedText> transports) {
		if (!IMplusApp.getTransport().hasAccount('r', TransportManager.getTransportName('r'))) {
			SimpleIconifiedText redditWeb = createSimpleIconifiedText('r', R.string.service_detailed_name_reddit, de.evrizo.impluslite.R.drawable.icon_reddit);
			transports.add(redditWeb);
		}
	}

	private void addPinterestWebService(ArrayList<SimpleIconifiedText> transports) {
		if (!IMplusApp.getTransport().hasAccount('p', TransportManager.getTransportName('p'))) {
			SimpleIconifiedText pinterestWeb = createSimpleIconifiedText('p', R.string.service_detailed_name_pinterest, de.evrizo.impluslite.R.drawable.icon_pinterest);
			transports.add(pinterestWeb);
		}
	}

	private void addTwitterWebService(ArrayList<SimpleIconifiedText> transports) {
		if (!IMplusApp.getTransport().hasAccount('w', TransportManager.getTransportName('w'))) {
			SimpleIconifiedText twitterWeb = createSimpleIconifiedText('w', R.string.service_detailed_name_twitter, de.evrizo.impluslite.R.drawable.icon_twitter);
			transports.add(twitterWeb);
		}
	}

	private void addFacebookWebService(ArrayList<SimpleIconifiedText> transports) {
		if (!IMplusApp.getTransport().hasAccount('F', TransportManager.getTransportName('F'))) {
			SimpleIconifiedText facebookWeb = createSimpleIconifiedText('F', R.string.service_detailed_name_facebook, de.evrizo.impluslite.R.drawable.icon_facebook);
			transports.add(facebookWeb);
		}
	}

	private void addSkypeWebService(ArrayList<SimpleIconifiedText> transports) {
		if (!IMplusApp.getTransport().hasAccount('K', TransportManager.getTransportName('K'))) {
			SimpleIconifiedText skypeWeb = createSimpleIconifiedText('K', R.string.service_detailed_name_skype, de.evrizo.impluslite.R.drawable.icon_skype);
			transports.add(skypeWeb);
		}
	}

	private void addLinkedinWebService(ArrayList<SimpleIconifiedText> transports) {
		if (!IMplusApp.getTransport().hasAccount('l', TransportManager.getTransportName('l'))) {
			SimpleIconifiedText skypeWeb = createSimpleIconifiedText('l', R.string.service_detailed_name_linkedin, de.evrizo.impluslite.R.drawable.icon_linkedin);
			transports.add(skypeWeb);
		}
	}

	private void addGmailWebService(ArrayList<SimpleIconifiedText> transports) {
		if (!IMplusApp.getTransport().hasAccount('z', TransportManager.getTransportName('z'))) {
			SimpleIconifiedText gmailWeb = createSimpleIconifiedText('z', R.string.service_detailed_name_gmail, de.evrizo.impluslite.R.drawable.icon_gmail);
			transports.add(gmailWeb);
		}
	}

	/**
	 * Added without any account check, so the returned list always holds at least this 'u' entry.
	 */
	private void addCustomWebService(ArrayList<SimpleIconifiedText> transports) {
		SimpleIconifiedText customWeb = createSimpleIconifiedText('u', R.string.service_detailed_name_custom, de.evrizo.impluslite.R.drawable.icon_custom);
		transports.add(customWeb);
	}

    /**
     * Receives callbacks from IpToLocationManager and writes results through SettingsManager
     * without keeping state of its own. As an inner class, each instance holds a reference to the
     * TransportsListManager that created it.
     */
    public class ApplicationLocationListener implements IpToLocationListener {
        @Override
        public void locationUpdated(LocationConfig locationResult) {
            // Starts empty, so a null result or a null country code skips the write below.
            // defaultString turns a null code into "". In that case the previously stored
            // CURRENT_COUNTRY_CODE stays in place.
            String countryCode = "";
            if (locationResult != null) {
                countryCode = StringUtils.defaultString(locationResult.getCountryCode());
            }
            if (StringUtils.isNotEmpty(countryCode)) {
                SettingsManager.setStringProperty("CURRENT_COUNTRY_CODE", countryCode);
            }
            // The time is stored on every callback, including those without a country code, so it
            // marks the last update rather than the last successful lookup.
            SettingsManager.setLongProperty("ads-location-update", System.currentTimeMillis());
        }

        @Override
        public void configLoaded(String response) {
            // Stores the raw response unparsed, overwriting any earlier value.
            SettingsManager.setStringProperty("ads-location-config", response);
        }
	}

}
