/*
 * Round-trips a long command through Compressor and checks that an empty string is refused with
 * InvalidParameterException.
 */
package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;

import java.security.InvalidParameterException;

import org.junit.Test;

public class CompressorTest {

	@Test
	public void compressedCommandComesBackWhole() throws Exception {
		// Umlauts, CJK characters and 2000 repeated x's check that multi-byte and long text
		// survive.
		String cmd = "Msg tr(I) lg(alice) to(bob) txt(Hello \u00e4\u00f6\u00fc \u4f60\u597d) " + "x".repeat(2000);
		assertEquals(cmd, Compressor.decompress(Compressor.compress(cmd)));
	}

	@Test(expected = InvalidParameterException.class)
	public void emptyTextIsRefused() throws Exception {
		Compressor.compress("");
	}
}
