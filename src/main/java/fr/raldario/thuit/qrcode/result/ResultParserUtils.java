package fr.raldario.thuit.qrcode.result;

/**
 * Field extraction shared by the parsers, after ZXing's package-private
 * ResultParser.matchSinglePrefixedField: the prefix counts only where a field begins (at the start,
 * after the code's type prefix or after an unescaped endChar), the value runs to the next endChar
 * not escaped by a backslash, escapes are removed, and a field without its endChar or with an empty
 * value gives null.
 */
public final class ResultParserUtils {

    private ResultParserUtils() {
    }

    public static String matchSinglePrefixedField(String prefix, String rawText, char endChar, boolean trim) {
        int i = 0;
        int max = rawText.length();
        // where the first field begins, after the code's type prefix
        int afterType = rawText.indexOf(':') + 1;
        while (i < max) {
            i = rawText.indexOf(prefix, i);
            if (i < 0) {
                break;
            }
            if (i > 0 && i != afterType
                    && (rawText.charAt(i - 1) != endChar || countPrecedingBackslashes(rawText, i - 1) % 2 != 0)) {
                i++;
                continue;
            }
            int start = i += prefix.length();
            int end = -1;
            while (end < 0) {
                i = rawText.indexOf(endChar, i);
                if (i < 0) {
                    i = max;
                    break;
                }
                if (countPrecedingBackslashes(rawText, i) % 2 != 0) {
                    i++;
                }
                else {
                    end = i;
                }
            }
            if (end < 0) {
                continue;
            }
            String element = unescapeBackslash(rawText.substring(start, end));
            if (trim) {
                element = element.trim();
            }
            if (!element.isEmpty()) {
                return element;
            }
            i = end + 1;
        }
        return null;
    }

    private static int countPrecedingBackslashes(CharSequence s, int pos) {
        int count = 0;
        for (int i = pos - 1; i >= 0 && s.charAt(i) == '\\'; i--) {
            count++;
        }
        return count;
    }

    private static String unescapeBackslash(String escaped) {
        int backslash = escaped.indexOf('\\');
        if (backslash < 0) {
            return escaped;
        }
        StringBuilder unescaped = new StringBuilder(escaped.length());
        unescaped.append(escaped, 0, backslash);
        boolean nextIsEscaped = false;
        for (int i = backslash; i < escaped.length(); i++) {
            char c = escaped.charAt(i);
            if (nextIsEscaped || c != '\\') {
                unescaped.append(c);
                nextIsEscaped = false;
            }
            else {
                nextIsEscaped = true;
            }
        }
        return unescaped.toString();
    }
}
