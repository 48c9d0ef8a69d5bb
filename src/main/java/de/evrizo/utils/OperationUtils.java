/*
 * Static helpers for the config download: one reads a whole stream into a string, the other
 * applies a repeating-key XOR to each character. The two are used in sequence, with a Base64 step
 * between them.
 */
package de.evrizo.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class OperationUtils {

    /**
     * Reads lines as UTF-8 and appends "\n" after each, so the result always ends in a newline
     * when not empty. On an IOException it returns whatever was read before the failure.
     */
    public static String readConfig(InputStream inputStream) throws UnsupportedEncodingException {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line;
        StringBuilder fraudWords = new StringBuilder();
        try {
            while ((line = in.readLine()) != null) {
                fraudWords.append(line + "\n");
            }
        } catch (IOException ex) {
            Logger.e("--> reading config io error: ", ex);
        } finally {
            try {
                // The stream is closed in every case, even after a read error.
                inputStream.close();
            } catch (IOException ex) {
                Logger.e("--> reading config error: ", ex);
            }
        }
        return fraudWords.toString();
    }

    /**
     * Character i is XORed with code character i mod codeLength. For input length 5 and code
     * length 2, the key indices are 0,1,0,1,0. Running the result through again with the same code
     * restores the input.
     */
    public static String xor(String input, String code) throws IllegalArgumentException {
        int i, codeIndex, inputLength = input.length();
        int codeLength = code.length();

        // A null input or code fails earlier with a NullPointerException at the length calls.
        if (codeLength < 1)
            throw new IllegalArgumentException("'code' can't be empty string");

        StringBuilder xor = new StringBuilder(inputLength);

        for (i = 0, codeIndex = 0; i < inputLength; i++) {
            xor.append((char) (input.charAt(i) ^ code.charAt(codeIndex)));
            codeIndex = (codeIndex + 1) % codeLength;
        }
        return xor.toString();
    }
}
