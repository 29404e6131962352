/*
 * Small string helpers: a blank check, extraction of text between tags, and random alphanumeric
 * strings.
 */
package com.cynenix.mirhythm.util;

import java.util.Random;

public class StringUtil {
	public static boolean isEmpty(final String pStr) {
		// Whitespace-only strings count as empty.
		return pStr == null || "".equals(pStr.trim());
	}

    /**
     * Takes the text between the first start tag and the last end tag, then repeats while both
     * tags are still present, so nested pairs peel down to the innermost. If either tag is
     * missing, the input comes back with only its line breaks removed.
     */
    public static String getMiddle(String str, String startTag, String endTag) {
        str = str.replaceAll("\r","");
        str = str.replaceAll("\n","");
        if (str.contains(startTag) && str.contains(endTag)) {
            str = str.substring(str.indexOf(startTag) + startTag.length(), str.lastIndexOf(endTag));
            return getMiddle(str, startTag, endTag);
        }
        return str;
    }

	public static String getRandomString(int length) {
		String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		// Each character is drawn uniformly from the 62 in base; a length of zero or less gives
		// "".
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		return sb.toString();
	}
}
