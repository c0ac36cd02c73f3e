/*
 * Stand-in for the Oracle JDBC driver's character set class, which cannot be
 * had here. A small table maps common Oracle character-set ids to Java
 * charsets; any other id is unknown.
 */
package oracle.sql;

import java.nio.charset.Charset;
import java.util.Map;

public class CharacterSet {

    private static final Map<Integer, String> JAVA_CHARSETS = Map.of(
            1, "US-ASCII",          // US7ASCII
            31, "ISO-8859-1",       // WE8ISO8859P1
            178, "windows-1252",    // WE8MSWIN1252
            871, "UTF-8",           // UTF8
            873, "UTF-8",           // AL32UTF8
            2000, "UTF-16BE");      // AL16UTF16

    private final Charset charset;

    private CharacterSet(Charset charset) {
        this.charset = charset;
    }

    public static CharacterSet make(int id) {
        String name = JAVA_CHARSETS.get(id);
        return new CharacterSet(name == null ? null : Charset.forName(name));
    }

    public boolean isUnknown() {
        return charset == null;
    }
}
