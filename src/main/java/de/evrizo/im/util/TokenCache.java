package de.evrizo.im.util;

import android.os.Bundle;

import com.facebook.AccessTokenSource;
import com.facebook.TokenCachingStrategy;

import de.evrizo.im.util.managers.SettingsManager;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps a Facebook session's token in the settings, one store per token cache id, as session
 * token ids "&lt;id&gt;:&lt;bundle key&gt;" (settings keys "FB_APPLICATION_KEY:&lt;id&gt;:&lt;bundle
 * key&gt;", the form in which the gate's session key for a login is stored too).
 */
public class TokenCache extends TokenCachingStrategy {

	private final String cacheId;

	public TokenCache(String cacheId) {
		this.cacheId = cacheId;
	}

	private String key(String bundleKey) {
		return cacheId + ":" + bundleKey;
	}

	/**
	 * A token stored without an expiration date is taken as never expiring.
	 */
	@Override
	public Bundle load() {
		Bundle bundle = new Bundle();
		String token = SettingsManager.getSessionTokenId(key(TOKEN_KEY));
		if (StringUtils.isEmpty(token)) {
			return bundle;
		}
		putToken(bundle, token);
		putExpirationMilliseconds(bundle, SettingsManager.getLongProperty("FB_APPLICATION_KEY:" + key(EXPIRATION_DATE_KEY), Long.MAX_VALUE));
		putLastRefreshMilliseconds(bundle, SettingsManager.getLongProperty("FB_APPLICATION_KEY:" + key(LAST_REFRESH_DATE_KEY), 0));
		String permissions = SettingsManager.getSessionTokenId(key(PERMISSIONS_KEY));
		putPermissions(bundle, permissions.length() == 0 ? Arrays.<String>asList() : Arrays.asList(permissions.split(",")));
		String source = SettingsManager.getSessionTokenId(key(TOKEN_SOURCE_KEY));
		if (source.length() > 0) {
			putSource(bundle, AccessTokenSource.valueOf(source));
		}
		return bundle;
	}

	@Override
	public void save(Bundle bundle) {
		SettingsManager.setSessionTokenId(key(TOKEN_KEY), getToken(bundle));
		SettingsManager.setLongProperty("FB_APPLICATION_KEY:" + key(EXPIRATION_DATE_KEY), getExpirationMilliseconds(bundle));
		SettingsManager.setLongProperty("FB_APPLICATION_KEY:" + key(LAST_REFRESH_DATE_KEY), getLastRefreshMilliseconds(bundle));
		List<String> permissions = getPermissions(bundle);
		SettingsManager.setSessionTokenId(key(PERMISSIONS_KEY), permissions == null ? "" : StringUtils.join(permissions, ","));
		AccessTokenSource source = getSource(bundle);
		SettingsManager.setSessionTokenId(key(TOKEN_SOURCE_KEY), source == null ? "" : source.name());
	}

	/**
	 * An empty token reads as no token.
	 */
	@Override
	public void clear() {
		SettingsManager.setSessionTokenId(key(TOKEN_KEY), "");
	}
}
