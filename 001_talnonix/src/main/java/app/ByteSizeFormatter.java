package app;

/**
 * Sizes for people to read.
 */
public class ByteSizeFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    /**
     * For example 512 gives "512 B" and 1536 gives "1.5 KB".
     */
    public static String format(long bytes) {
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " " + UNITS[0] : String.format("%.1f %s", size, UNITS[unit]);
    }
}
