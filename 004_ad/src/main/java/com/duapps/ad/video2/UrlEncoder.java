/*
 * Builds form-style query strings from name/value pairs. buildQuery encodes each name and value
 * through encodeComponent and percentEncode as UTF-8 bytes: bytes in FORM_SAFE are copied, a space
 * becomes '+', and every other byte becomes %XX in uppercase hex. The static block fills the
 * character-class BitSets once at class load; the encoding path reads only FORM_SAFE.
 */
package com.duapps.ad.video2;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.BitSet;

import org.apache.http.NameValuePair;

public final class UrlEncoder {
    public static final Charset UTF8 = Charset.forName("UTF-8");

    private static final char[] QUERY_SEPARATORS = new char[] {'&', ';'};
    /**
     * Regex character class matching either query separator.
     */
    private static final String SEPARATOR_PATTERN = "[" + new String(QUERY_SEPARATORS) + "]";

    /**
     * Each BitSet is indexed by byte value 0–255; a set bit means the byte may appear unescaped.
     */
    private static final BitSet UNRESERVED = new BitSet(256);
    private static final BitSet SUB_DELIMS = new BitSet(256);
    private static final BitSet USERINFO_CHARS = new BitSet(256);
    private static final BitSet PATH_CHARS = new BitSet(256);
    private static final BitSet FRAGMENT_CHARS = new BitSet(256);
    private static final BitSet QUERY_CHARS = new BitSet(256);
    private static final BitSet FORM_SAFE = new BitSet(256);

    static {
        for (int i = 'a'; i <= 'z'; ++i) {
            UNRESERVED.set(i);
        }
        for (int i = 'A'; i <= 'Z'; ++i) {
            UNRESERVED.set(i);
        }
        for (int i = '0'; i <= '9'; ++i) {
            UNRESERVED.set(i);
        }
        UNRESERVED.set('_');
        UNRESERVED.set('-');
        UNRESERVED.set('.');
        UNRESERVED.set('*');
        // Form-safe characters are taken before the remaining unreserved marks are added.
        FORM_SAFE.or(UNRESERVED);
        // Added after FORM_SAFE was copied, so these marks are escaped in queries, e.g. '!'
        // becomes "%21".
        UNRESERVED.set('!');
        UNRESERVED.set('~');
        UNRESERVED.set('\'');
        UNRESERVED.set('(');
        UNRESERVED.set(')');

        SUB_DELIMS.set(',');
        SUB_DELIMS.set(';');
        SUB_DELIMS.set(':');
        SUB_DELIMS.set('$');
        SUB_DELIMS.set('&');
        SUB_DELIMS.set('+');
        SUB_DELIMS.set('=');

        // Userinfo characters are the unreserved set plus the sub-delimiters.
        USERINFO_CHARS.or(UNRESERVED);
        USERINFO_CHARS.or(SUB_DELIMS);

        PATH_CHARS.or(UNRESERVED);
        PATH_CHARS.set('/');
        PATH_CHARS.set(';');
        PATH_CHARS.set(':');
        PATH_CHARS.set('@');
        PATH_CHARS.set('&');
        PATH_CHARS.set('=');
        PATH_CHARS.set('+');
        PATH_CHARS.set('$');
        PATH_CHARS.set(',');

        QUERY_CHARS.set(';');
        QUERY_CHARS.set('/');
        QUERY_CHARS.set('?');
        QUERY_CHARS.set(':');
        QUERY_CHARS.set('@');
        QUERY_CHARS.set('&');
        QUERY_CHARS.set('=');
        QUERY_CHARS.set('+');
        QUERY_CHARS.set('$');
        QUERY_CHARS.set(',');
        QUERY_CHARS.set('[');
        QUERY_CHARS.set(']');

        // Fragments accept everything queries accept plus the unreserved characters.
        FRAGMENT_CHARS.or(QUERY_CHARS);
        FRAGMENT_CHARS.or(UNRESERVED);
    }

    /**
     * Pairs are joined with '&', and a null value leaves the name without '=', e.g. (a,"x
     * y"),(b,null) gives "a=x+y&b"; an empty iterable gives "".
     */
    public static String buildQuery(final Iterable<? extends NameValuePair> parameters) {
        final Charset charset = UTF8;
        final StringBuilder result = new StringBuilder();
        for (final NameValuePair parameter : parameters) {
            final String encodedName = encodeComponent(parameter.getName(), charset);
            final String encodedValue = encodeComponent(parameter.getValue(), charset);
            if (result.length() > 0) {
                result.append(QUERY_SEPARATORS[0]);
            }
            result.append(encodedName);
            if (encodedValue != null) {
                result.append("=");
                result.append(encodedValue);
            }
        }
        return result.toString();
    }

    private static String encodeComponent(final String content, final Charset charset) {
        if (content == null) {
            return null;
        }
        // buildQuery always passes UTF8, so the fallback only matters for a null charset.
        return percentEncode(content, charset != null ? charset : UTF8, FORM_SAFE);
    }

    private static String percentEncode(final String content, final Charset charset,
                                        final BitSet safechars) {

        if (content == null) {
            return null;
        }
        final StringBuilder buf = new StringBuilder();
        // Characters outside ASCII produce several bytes and so several escapes, e.g. "é" becomes
        // "%C3%A9".
        final ByteBuffer bb = charset.encode(content);
        while (bb.hasRemaining()) {
            // Masking turns the signed byte into 0–255; without it bytes from 0x80 up would be
            // negative and BitSet.get would throw.
            final int b = bb.get() & 0xff;
            if (safechars.get(b)) {
                buf.append((char) b);
            } else if (b == ' ') {
                buf.append('+');
            } else {
                // High nibble then low nibble, e.g. '/' (0x2F) becomes "%2F".
                final char hex1 = Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16));
                final char hex2 = Character.toUpperCase(Character.forDigit(b & 0xF, 16));
                buf.append('%');
                buf.append(hex1);
                buf.append(hex2);
            }
        }
        return buf.toString();
    }

}
