package flipboard.toolbox;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class JavaUtil {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, ?> map, String key) {
        // Throws ClassCastException when the value is not a Map; its key and value types are not
        // checked. A missing key gives null.
        return (Map<String, Object>) map.get(key);
    }

    public static String getString(Map<String, ?> map, String key) {
        Object value = map.get(key);
        // Any value becomes text through toString, so the number 5 comes back as "5".
        return value != null ? value.toString() : null;
    }

    public static boolean getBoolean(Map<String, ?> map, String key, boolean defaultValue) {
        Object value = map.get(key);
        // Only a real Boolean counts; the string "true" gives the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /**
     * A byte count in the largest unit that keeps it at 1 or more, for example 1536 gives "1.5KB".
     */
    public static String formatBytes(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        // Stops at TB, so larger counts show as thousands of TB; 1048576 gives "1.0MB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Below 1024, negatives included, the count stays in whole bytes: 512 gives "512B".
        return unit == 0 ? bytes + "B" : String.format(Locale.US, "%.1f%s", value, units[unit]);
    }

    /** The string cut to at most maxLength characters, the last of them an ellipsis when cut. */
    public static String truncate(String s, int maxLength) {
        // maxLength 10 on a 12-character string keeps 9 characters plus the ellipsis; when
        // cutting, maxLength must be at least 1.
        return s.length() <= maxLength ? s : s.substring(0, maxLength - 1) + "\u2026";
    }

    /** Deletes a file, or a directory with everything in it; null does nothing. */
    public static void deleteFile(File file) {
        if (file == null) {
            return;
        }
        // listFiles gives null for a plain file, so only the file itself is deleted; children go
        // first because a directory must be empty to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /** [value] kept between [min] and [max]. */
    public static float clamp(float value, float min, float max) {
        // When min is above max, min is returned.
        return Math.max(min, Math.min(max, value));
    }
}
