/*
 * Loads the user interface texts for a language from a bundled UTF-8 resource, English when that
 * language is missing, into a static array indexed by line.
 */
package Main;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/** The user interface texts: /lang/<language>, UTF-8, one text a line, line N is texts[N]. */
public final class Strings {
    public static String[] texts;

    public static void load(String language) {
        Vector lines = new Vector();
        try {
            InputStream in = Strings.class.getResourceAsStream("/lang/" + language);
            // If English is missing too, the reader throws, and texts ends up empty.
            if (in == null) {
                in = Strings.class.getResourceAsStream("/lang/en");
            }
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // Keeps a last line that has no trailing newline.
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also runs after a failure, keeping the lines read so far.
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }
}
