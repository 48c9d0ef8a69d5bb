package de.evrizo.im.net;

/**
 * Frame type of a request: STANDARD is sent as plain UTF-8 (type byte 1), COMPRESSED deflated
 * by Compressor (type byte 2).
 */
public enum RequestType {
    STANDARD, COMPRESSED
}
