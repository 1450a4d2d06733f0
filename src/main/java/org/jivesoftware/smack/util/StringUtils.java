package org.jivesoftware.smack.util;

import java.util.Random;

/**
 * String helpers for JIDs (user@server/resource), XML and base64.
 */
public class StringUtils {

    private static final Random randGen = new Random();
    private static final char[] numbersAndLetters =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private StringUtils() {
    }

    /**
     * Returns the user part of a JID: "user" for "user@server/resource", "" if there is none.
     */
    public static String parseName(String XMPPAddress) {
        if (XMPPAddress == null) {
            return null;
        }
        int atIndex = XMPPAddress.indexOf('@');
        return (atIndex <= 0) ? "" : XMPPAddress.substring(0, atIndex);
    }

    /**
     * Returns the server part of a JID: "server" for "user@server/resource".
     */
    public static String parseServer(String XMPPAddress) {
        if (XMPPAddress == null) {
            return null;
        }
        int atIndex = XMPPAddress.indexOf('@');
        int slashIndex = XMPPAddress.indexOf('/');
        if (slashIndex > 0 && slashIndex > atIndex) {
            return XMPPAddress.substring(atIndex + 1, slashIndex);
        }
        return XMPPAddress.substring(atIndex + 1);
    }

    /**
     * Returns the resource of a JID: "resource" for "user@server/resource", "" if there is none.
     */
    public static String parseResource(String XMPPAddress) {
        if (XMPPAddress == null) {
            return null;
        }
        int slashIndex = XMPPAddress.indexOf('/');
        if (slashIndex < 0) {
            return "";
        }
        return XMPPAddress.substring(slashIndex + 1);
    }

    /**
     * Returns the JID without its resource: "user@server" for "user@server/resource".
     */
    public static String parseBareAddress(String XMPPAddress) {
        if (XMPPAddress == null) {
            return null;
        }
        int slashIndex = XMPPAddress.indexOf('/');
        if (slashIndex < 0) {
            return XMPPAddress;
        }
        return XMPPAddress.substring(0, slashIndex);
    }

    /**
     * Returns a short display name for a JID with no nickname: its user part, or the bare
     * address when it has none.
     */
    public static String parseAbbrevAddress(String XMPPAddress) {
        String name = parseName(XMPPAddress);
        return (name == null || name.length() == 0) ? parseBareAddress(XMPPAddress) : name;
    }

    /**
     * Escapes &, <, >, " and ' for use in XML text and attributes.
     */
    public static String escapeForXML(String string) {
        if (string == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Encodes bytes as standard base64 (RFC 4648, padded, no line breaks).
     */
    public static String encodeBase64(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Returns a random string of letters and digits, or null for a length below 1.
     */
    public static String randomString(int length) {
        if (length < 1) {
            return null;
        }
        char[] randBuffer = new char[length];
        for (int i = 0; i < randBuffer.length; i++) {
            randBuffer[i] = numbersAndLetters[randGen.nextInt(numbersAndLetters.length)];
        }
        return new String(randBuffer);
    }
}
