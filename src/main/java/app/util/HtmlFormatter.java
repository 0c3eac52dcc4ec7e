/*
 * Wraps text in one HTML tag pair for big, bold, italic or small styling, inserting the text
 * unchanged.
 */
package app.util;

public class HtmlFormatter {

    public static String wrapBig(String text) {
        return "<big>" + text + "</big>";
    }

    public static String wrapBold(String text) {
        return "<b>" + text + "</b>";
    }

    public static String wrapItalic(String text) {
        return "<i>" + text + "</i>";
    }

    public static String wrapSmall(String text) {
        return "<small>" + text + "</small>";
    }
}
