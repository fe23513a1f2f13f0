package dordevio;

import java.util.Vector;

/**
 * String helpers that CLDC lacks.
 */
public class StringUtil {
    /**
     * Returns the pieces between the separators in order. Empty pieces are kept, so n separators
     * give n + 1 pieces and "" gives {""}.
     */
    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + separator.length();
        }
        parts.addElement(text.substring(start));

        String result[] = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
