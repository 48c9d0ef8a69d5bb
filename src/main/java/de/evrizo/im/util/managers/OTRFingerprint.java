/*
 * Pairs fingerprint bytes with an authorized flag; the one-argument constructor starts it
 * unauthorized.
 */
package de.evrizo.im.util.managers;

class OTRFingerprint {
	public byte[] bytes;
	public boolean isAuthorized;

	public OTRFingerprint(byte[] bytes, boolean isAuthorized) {
		this.bytes = bytes;
		this.isAuthorized = isAuthorized;
	}

	public OTRFingerprint(byte[] bytes) {
		this(bytes, false);
	}
}
