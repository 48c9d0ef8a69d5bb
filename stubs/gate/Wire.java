package gate;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The client's wire format, as Poster, Compressor, CommandParser and ProtocolCommand write and read
 * it: frames of 0xfc, a type byte (1 UTF-8 text, 2 zlib-deflated UTF-8 text), a 4-byte big-endian
 * length and the payload; inside, commands of the form {@code Name p1(v1) p2(v2)} with the escapes
 * {@code \\ \( \) \l \n \r}.
 */
final class Wire {

    private Wire() {
    }

    /** Frames above this size are refused; the client never sends anything near it. */
    private static final int MAX_FRAME = 16 * 1024 * 1024;

    /**
     * Reads one frame. Bytes before the 0xfc marker are skipped, as the client does. Returns null
     * at end of stream and "" for the client's empty keep-alive frame or a frame of another type.
     */
    static String readFrame(DataInputStream in) throws IOException {
        int first = in.read();
        while (first != 0xfc && first != -1) {
            first = in.read();
        }
        if (first == -1) return null;
        byte type = in.readByte();
        int size = in.readInt();
        if (size < 0 || size > MAX_FRAME) throw new IOException("bad frame length " + size);
        byte[] buf = new byte[size];
        in.readFully(buf);
        if (size == 0) return "";
        if (type == 1) return new String(buf, StandardCharsets.UTF_8);
        if (type == 2) return inflate(buf);
        return "";
    }

    /** Writes one type-1 frame; callers never pass an empty text, which the client rejects. */
    static void writeFrame(DataOutputStream out, String text) throws IOException {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        out.writeByte(0xfc);
        out.writeByte(1);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    static String inflate(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("truncated compressed frame");
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException("bad compressed frame: " + e.getMessage());
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** One parsed command line. A repeated parameter keeps its last value, as in the client. */
    static final class Cmd {
        final String name;
        final Map<String, String> params = new LinkedHashMap<String, String>();

        Cmd(String name) {
            this.name = name;
        }

        String get(String key) {
            return params.get(key);
        }

        String get(String key, String def) {
            String v = params.get(key);
            return v == null ? def : v;
        }

        boolean has(String key) {
            return params.get(key) != null;
        }

        /** Only the exact text "true" is true, as ProtocolCommand reads booleans. */
        boolean flag(String key) {
            return "true".equals(params.get(key));
        }

        /** The transport char, or 0 when tr is absent or empty. */
        char tr() {
            String v = params.get("tr");
            return v == null || v.length() == 0 ? 0 : v.charAt(0);
        }
    }

    /** Parses a line with the grammar of CommandParser; throws IllegalArgumentException if bad. */
    static Cmd parse(String s) {
        int pos = 0;
        int len = s.length();
        while (pos < len && isLetter(s.charAt(pos))) {
            pos++;
        }
        Cmd cmd = new Cmd(s.substring(0, pos));
        if (pos < len && s.charAt(pos) != ' ') throw new IllegalArgumentException("bad command name at " + pos);
        while (pos < len && s.charAt(pos) == ' ') {
            pos++;
        }
        while (pos < len) {
            int start = pos;
            while (pos < len && s.charAt(pos) != '(') {
                char c = s.charAt(pos);
                if (!isLetter(c) && !(c >= '0' && c <= '9')) {
                    throw new IllegalArgumentException("bad parameter name at " + pos);
                }
                pos++;
            }
            if (pos >= len) throw new IllegalArgumentException("missing '(' after parameter name");
            String key = s.substring(start, pos);
            pos++;
            StringBuilder val = new StringBuilder();
            while (true) {
                if (pos >= len) throw new IllegalArgumentException("unclosed value of " + key);
                char c = s.charAt(pos);
                if (c == ')') break;
                if (c == '\\') {
                    pos++;
                    if (pos >= len) throw new IllegalArgumentException("dangling escape in " + key);
                    char e = s.charAt(pos);
                    switch (e) {
                        case '\\': val.append('\\'); break;
                        case '(': val.append('('); break;
                        case ')': val.append(')'); break;
                        case 'l': val.append('|'); break;
                        case 'n': val.append('\n'); break;
                        case 'r': val.append('\r'); break;
                        default: throw new IllegalArgumentException("bad escape \\" + e + " in " + key);
                    }
                } else {
                    val.append(c);
                }
                pos++;
            }
            pos++;
            cmd.params.put(key, val.toString());
            if (pos < len && s.charAt(pos) != ' ') throw new IllegalArgumentException("missing space at " + pos);
            while (pos < len && s.charAt(pos) == ' ') {
                pos++;
            }
        }
        return cmd;
    }

    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /** The escapes of ProtocolCommand.escape: backslash, parentheses, CR, LF and '|'. */
    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case ')': b.append("\\)"); break;
                case '(': b.append("\\("); break;
                case '\\': b.append("\\\\"); break;
                case '\r': b.append("\\r"); break;
                case '\n': b.append("\\n"); break;
                case '|': b.append("\\l"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** Builds {@code Name k1(v1) k2(v2)}; a pair with a null value is left out. */
    static String line(String name, Object... kv) {
        StringBuilder b = new StringBuilder(name);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] == null) continue;
            b.append(' ').append(kv[i]).append('(').append(escape(String.valueOf(kv[i + 1]))).append(')');
        }
        return b.toString();
    }

    /**
     * Splits an extOpts value {@code k1=v1&k2=v2} at '&' and each piece at its first '=' (a piece
     * without '=' gives an empty value). Values are URL-decoded when decode is set.
     */
    static Map<String, String> ext(String s, boolean decode) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null || s.length() == 0) return m;
        for (String token : s.split("&")) {
            if (token.length() == 0) continue;
            int eq = token.indexOf('=');
            String k = eq < 0 ? token : token.substring(0, eq);
            String v = eq < 0 ? "" : token.substring(eq + 1);
            m.put(k, decode ? dec(v) : v);
        }
        return m;
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** URL-decodes, or returns the text unchanged when it is not valid URL encoding. */
    static String dec(String s) {
        if (s == null) return null;
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Reverses the client's password encoding: 4 hex digits per char, each XORed with the session
     * id repeated (ProtocolCommand.stringToHex(xor(password, sid))).
     */
    static String unxor(String hex, String sid) {
        if (hex == null || sid == null || sid.length() == 0) return "";
        StringBuilder b = new StringBuilder(hex.length() / 4);
        for (int i = 0; i + 4 <= hex.length(); i += 4) {
            int c = Integer.parseInt(hex.substring(i, i + 4), 16);
            b.append((char) (c ^ sid.charAt((i / 4) % sid.length())));
        }
        return b.toString();
    }

    /** The client's encoding of a password for a given session id (used by hand checks and tests). */
    static String xorHex(String password, String sid) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < password.length(); i++) {
            b.append(String.format("%04X", (password.charAt(i) ^ sid.charAt(i % sid.length())) & 0xffff));
        }
        return b.toString();
    }

    static String md5(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder b = new StringBuilder(32);
            for (byte x : d) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
