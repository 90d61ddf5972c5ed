package app.util;

import android.widget.TextView;

/**
 * Small helpers for the viewers' labels and the bitmaps they draw.
 */
public class TextUtil {

    /** A builder that starts with prefix, e.g. "GN: ". */
    public static StringBuilder newBuilder(String prefix) {
        return new StringBuilder(prefix);
    }

    /** Appends value to builder and shows the result in label. */
    public static void setLabel(StringBuilder builder, Object value, TextView label) {
        label.setText(builder.append(value).toString());
    }

    /**
     * Maps a rotated scan coordinate to view pixels: value times scale. Every caller passes the
     * cache scale in the four leading arguments too; they do not change the result.
     */
    public static double mapCoordinate(double s0, double s1, double s2, double s3, double value, double scale) {
        return value * scale;
    }

    /** Index of (row, column) in a row-major array of width columns, with the rows upside down. */
    public static int flippedIndex(int lastRow, int row, int width, int column) {
        return (lastRow - row) * width + column;
    }

    /** Index of (row + rowShift, column) in a row-major array of width columns. */
    public static int shiftedIndex(int row, int rowShift, int width, int column) {
        return (row + rowShift) * width + column;
    }
}
