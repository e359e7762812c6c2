package GarnoTec;

import java.util.regex.Pattern;

/**
 * String helpers shared by the query code.
 */
final class TextUtil {

    private TextUtil() {
    }

    /**
     * Reads "true" or "false" ignoring case; null or anything else gives the default.
     */
    public static boolean toBoolean(String value, boolean defaultValue) {
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Null-safe comparison ignoring case: two nulls are equal.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String nameOf(Enum<?> value) {
        return value == null ? null : value.name();
    }

    /**
     * Replaces each {n} with the n-th argument.
     */
    public static String format(String pattern, Object... args) {
        String result = pattern;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    /**
     * Splits at each occurrence of the literal delimiter.
     */
    public static String[] split(String value, String delimiter) {
        return value.split(Pattern.quote(delimiter));
    }

    public static boolean contains(String value, String part, boolean ignoreCase) {
        if (value == null || part == null) {
            return false;
        }
        return ignoreCase ? value.toLowerCase().contains(part.toLowerCase()) : value.contains(part);
    }

    /**
     * Replaces the first occurrence only.
     */
    public static String replace(String value, String oldPart, String newPart) {
        int index = value.indexOf(oldPart);
        return index < 0 ? value : value.substring(0, index) + newPart + value.substring(index + oldPart.length());
    }

    /**
     * The exception's message, or its class name when it has none.
     */
    public static String getMessage(Throwable exc) {
        return exc.getMessage() != null ? exc.getMessage() : exc.getClass().getName();
    }
}
