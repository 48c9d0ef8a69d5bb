package de.evrizo.inappbilling;

/**
 * Receives the outcome of one ImplusLicenseChecker.checkAccess call.
 */
public interface ImplusLicenseCheckerCallback {

	/**
	 * The licensing service answered; the signed data and its signature are passed on as
	 * received, unchecked.
	 */
	void responseReceived(String signedData, String signature);

	/**
	 * The check could not be made: 1 when binding to the service was refused, 0 for a remote
	 * error or a lost connection.
	 */
	void errorOcures(int errorcode);
}
