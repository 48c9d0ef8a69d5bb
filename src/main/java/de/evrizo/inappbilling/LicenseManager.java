/*
 * Runs license checks through one shared ImplusLicenseChecker, which is created lazily with the
 * hash of the installation ID as its nonce. A signed response is saved through SettingsManager,
 * while errors and exceptions are only logged.
 */
package de.evrizo.inappbilling;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

public class LicenseManager {

	private static ImplusLicenseChecker licenseChecker;

	public static void checkLicenseIfNeeded() {
		if (!isLicenseCheckingNeeded()) {
			return;
		}
		String inctid = SettingsManager.getInstID();
		// The checker is built once, so later calls reuse its nonce and its service binding.
		if (licenseChecker == null) {
			licenseChecker = new ImplusLicenseChecker(IMplusApp.getInstance().getApplicationContext(),
					inctid.hashCode());
		}
		Logger.d("checking license");
		try {
			licenseChecker.checkAccess(new ImplusLicenseCheckerCallback() {

				@Override
				public void responseReceived(String signedData, String signature) {
					Logger.i("responce reseived " + signedData + "  " + signature);
					SettingsManager.setLicenseServerResponce(signedData, signature);
				}

				@Override
				public void errorOcures(int errorcode) {
					Logger.w("check license error ocures. " + errorcode);
				}
			});
		} catch (Exception e) {
			Logger.e("Error checking license ", e);
		}
	}

	/**
	 * Returns false, so checkLicenseIfNeeded returns before any checker is built.
	 */
	public static boolean isLicenseCheckingNeeded() {
		Logger.d("isLicenseCheckingNeeded");
		return false;
	}
}
