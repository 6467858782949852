package xyz.syrofen.clicktodownload;

import android.text.TextUtils;
import android.util.Patterns;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;

/**
 * Utility class for Url tasks
 */
public class UrlUtility {


    // Pattern to remove HTML tags
    private static final Pattern REMOVE_TAGS = Pattern.compile("<.+?>");

    // Allowed chars for encoding
    public static final String ALLOWED_ENCODE_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" + "-_.!~*'()";

    /*
    Return true when WebAddress was contained in text
     */
    public static boolean isUrl(String str) {
        // This is true if any part of the text matches Patterns.WEB_URL, not only when the whole
        // string is a URL.
        return getWebAddressFromText(str) != null;
    }

    /*
    Return the first Url Address from str, else null
     */
    public static String getWebAddressFromText(String str) {
        Matcher matcher = Patterns.WEB_URL.matcher(str);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    /*
    retrieves the Domain from the first WebAddress in str
     */
    public static String getDomain(String str) {
        URL url = UrlUtility.getUrl(str);
        String domain = null;
        if (url != null) {
            domain = url.getHost();
        }
        return domain;
    }


    /*
    retrieves the first valid WebAddress from str
     */
    public static URL getUrl(String str) {
        String myUrlStr = getWebAddressFromText(str);

        if (myUrlStr != null) {
            try {
                // WEB_URL also matches addresses without a scheme, such as "example.com/a". The
                // prefix lets new URL() accept them.
                if (!myUrlStr.startsWith("https://") && !myUrlStr.startsWith("http://")) {
                    myUrlStr = "http://" + myUrlStr;
                }
                return new URL(myUrlStr);
            } catch (MalformedURLException exception) {
                return null;
            }
        }

        return null;
    }


    /*
    retrive the text from the document doc (extract Text from html)
     */
    public static String getTextFromDocument(Document doc) {
        String result = null;
        if (doc != null) {
            try {
                // Any parser exception is swallowed and gives null.
                result = PlainTextParser.html2PlainText(doc);
            } catch (Exception e) {
            }
        }
        return result;
    }


    /*
    return an input-stream-object from the text
     */
    public static InputStream getInputStreamFromText(String text) throws Exception {
        ByteArrayInputStream bs = null;
        if (text != null) {
            try {
                bs = new ByteArrayInputStream(
                        text.getBytes("UTF-8"));
            } catch (Exception e) {
            }
        }
        return bs;
    }


    /*
    get the filename of the file pointed by urlString
     */
    public static String getFileNameFromUrl(String urlString) {
        String name = null;
        try {
            name = urlString.substring(urlString.lastIndexOf('/') + 1).
                    split("\\?")[0].split("#")[0].split(":")[0];
        } catch (Exception e) {
        }
        return name;
    }

    /*
    remove all html tags from string
     */
    public static String removeTags(String string) {
        if (string == null || string.length() == 0) {
            return string;
        }
        // The pattern is non-greedy, so each tag ends at its first '>'. '.' does not match line
        // breaks, so a tag spanning lines is kept.
        Matcher m = REMOVE_TAGS.matcher(string);
        return m.replaceAll("");
    }

    /*
    encode an URI Component
     */
    public static String encodeURIComponent(String component) {
        String result = component;
        // only if input not null or ""
        if (!TextUtils.isEmpty(component)) {

            // The capacity covers the worst case where each char becomes "%XX".
            StringBuilder outBuf = new StringBuilder(component.length() * 3);

            try {
                for (int i = 0; i < component.length(); ) {

                    // Each code point is checked on its own against ALLOWED_ENCODE_CHARS. "ä"
                    // becomes bytes C3 A4, written as "%C3%A4", and a space becomes "%20".
                    int next = component.offsetByCodePoints(i, 1);
                    String subs = component.substring(i, next);
                    if (ALLOWED_ENCODE_CHARS.indexOf(subs) == -1) {
                        subs = getHex(subs.getBytes("utf-8"));
                    }
                    outBuf.append(subs);
                    i = next;
                }
                result = outBuf.toString();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /*
    return the percent-encoded Hex - Values of the bytes (like %C3%A4)
     */
    private static String getHex(byte[] buf) {
        StringBuilder builder = new StringBuilder(buf.length * 3);
        for (int i = 0; i < buf.length; i++) {
            // The mask turns a signed byte into 0..255: (byte)0xC3 is -61, which becomes 195 and
            // is written "C3".
            int n = buf[i] & 0xFF;
            builder.append("%");
            // This pads to two hex digits: 0x0A gives "%0A", not "%A".
            if (n < 0x10) {
                builder.append("0");
            }
            builder.append(Long.toString(n, 16).toUpperCase());
        }
        return builder.toString();
    }

    /*
    replace a UTF-8 encoded unicode string (like %C3%A4) by the decoded chars
     */
    public static String decodeURIComponent(String encodedURI) {
        // Decodes %XX escapes and '+' as a space, rebuilding UTF-8 sequences by hand. Every '%'
        // must be followed by two more chars, or charAt throws. Non-hex digits are not rejected;
        // they are only masked to 4 bits.
        char actualChar;

        StringBuffer buffer = new StringBuffer();

        int bytePattern, sumb = 0;

        for (int i = 0, more = -1; i < encodedURI.length(); i++) {
            actualChar = encodedURI.charAt(i);

            switch (actualChar) {
                case '%': {
                    actualChar = encodedURI.charAt(++i);
                    int hb = (Character.isDigit(actualChar)
                            ? actualChar - '0'
                            : 10 + Character.toLowerCase(actualChar) - 'a') & 0xF;
                    actualChar = encodedURI.charAt(++i);
                    int lb = (Character.isDigit(actualChar)
                            ? actualChar - '0'
                            : 10 + Character.toLowerCase(actualChar) - 'a') & 0xF;
                    // Example "%C3%A4": C3 is a 110xxxxx lead byte, so sumb=3 and more=1. Then A4
                    // gives sumb=(3<<6)|0x24=0xE4, which is 'ä'.
                    bytePattern = (hb << 4) | lb;
                    break;
                }
                case '+': {
                    bytePattern = ' ';
                    break;
                }
                default: {
                    // A literal non-ASCII char is kept as it is, not read as a UTF-8 byte.
                    if (actualChar > 0x7f) {
                        buffer.append(actualChar);
                        continue;
                    }
                    bytePattern = actualChar;
                }
            }

            // Only the last continuation byte of a sequence, when more reaches 0, emits a char,
            // or a surrogate pair above U+FFFF.
            if ((bytePattern & 0xc0) == 0x80) { // 10xxxxxx
                sumb = (sumb << 6) | (bytePattern & 0x3f);
                if (--more == 0)
                    buffer.appendCodePoint(Character.isValidCodePoint(sumb) ? sumb : (char) sumb);
            } else if ((bytePattern & 0x80) == 0x00) { // 0xxxxxxx
                buffer.append((char) bytePattern);
            } else if ((bytePattern & 0xe0) == 0xc0) { // 110xxxxx
                sumb = bytePattern & 0x1f;
                more = 1;
            } else if ((bytePattern & 0xf0) == 0xe0) { // 1110xxxx
                sumb = bytePattern & 0x0f;
                more = 2;
            } else if ((bytePattern & 0xf8) == 0xf0) { // 11110xxx
                sumb = bytePattern & 0x07;
                more = 3;
            } else if ((bytePattern & 0xfc) == 0xf8) { // 111110xx
                sumb = bytePattern & 0x03;
                more = 4;
            } else { // 1111110x
                sumb = bytePattern & 0x01;
                more = 5;
            }
        }
        return buffer.toString();
    }

    /*
    Convert string to SEO-Format
     */
    private static String stringToSeoFormat(String string) throws Exception {
        String result = "";
        if (string != null && string.length() != 0) {
            // The order matters: accents are stripped first, then whitespace runs, punctuation and
            // digits become '-', then lowercase and URL-encode. "Hällo Welt 2!" gives
            // "hallo-welt---".
            result = URLEncoder.encode(
                            normalize(string).replaceAll("\\s+", "-")
                                    .replaceAll("\\p{Punct}|\\d", "-").toLowerCase(), "UTF-8")
            ;
        }
        return result;
    }

    /*
    Return a unique SEO-String-ID (SEO text plus a random UUID)
     */
    public static String getSeoUriFromText(String text, int lenght) {
        String uri = null;
        try {
            uri = stringToSeoFormat(text);
        } catch (Exception ignored) {
        }
        String uuid = UUID.randomUUID().toString();

        // Empty SEO text, from null, "" or input that is all non-ASCII, falls back to the bare
        // UUID.
        if (uri == null
                || uri != null && (TextUtils.isEmpty(uri))) {
            uri = uuid;
        } else {
            // Text longer than lenght is cut to lenght chars before "-" and the 36-char UUID are
            // added.
            if (uri.length() > lenght) {
                uri = uri.substring(0, lenght);
            }
            uri = uri + "-" + uuid;
        }

        return uri;
    }

    /*
    Return a normalized Text without accents, umlauts and other non-ASCII chars
     */
    private static String normalize(String string) {
        String result = "";
        if (string != null && string.length() != 0) {
            // NFD splits an accented letter into its base letter plus a combining mark, so
            // dropping non-ASCII turns "ä" into "a". Chars with no ASCII base vanish completely.
            result = Normalizer.normalize(string, Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "");
        }
        return result;
    }
}
