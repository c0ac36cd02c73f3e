/*
 * Checks the SQL-name helpers: dotted names split only at separators outside double quotes, quoted
 * parts keep their quotes and case, unquoted names are upper-cased when normalized, and malformed
 * names raise ParseException.
 */
package oracle.hadoop.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.text.ParseException;
import java.util.Arrays;

import org.junit.Test;

import oracle.hadoop.common.utils.SqlUtils;

public class SqlNamesTest {

    @Test
    public void parsesDelimitedIdentifiers() throws ParseException {
        assertEquals(Arrays.asList("scott", "\"My.Table\"", "c$1"),
                DBUtils.parseSQLIdentifiers("scott.\"My.Table\".c$1", '.'));
        // Empty input is expected to give null, not an empty list.
        assertNull(DBUtils.parseSQLIdentifiers("", '.'));
        assertThrows(ParseException.class, () -> DBUtils.parseSQLIdentifiers("a..b", '.'));
        // A part that starts with a digit is not a valid unquoted identifier.
        assertThrows(ParseException.class, () -> DBUtils.parseSQLIdentifiers("1abc", '.'));
    }

    @Test
    public void splitsTableNames() throws ParseException {
        // A name with no schema comes back with a null schema slot.
        assertArrayEquals(new String[] {null, "emp"}, DBUtils.splitTableName("emp"));
        assertArrayEquals(new String[] {"\"Scott\"", "\"E.M.P\""}, DBUtils.splitTableName("\"Scott\".\"E.M.P\""));
        assertThrows(ParseException.class, () -> DBUtils.splitTableName("a.b.c"));
        assertThrows(ParseException.class, () -> DBUtils.splitTableName("scott."));
        // Null input is an argument error, not a ParseException.
        assertThrows(IllegalArgumentException.class, () -> DBUtils.splitTableName(null));
    }

    @Test
    public void normalizesAndQuotesNames() {
        assertEquals("EMP", DBUtils.normalizeSQLName("emp"));
        assertEquals("Emp", DBUtils.normalizeSQLName("\"Emp\""));
        // Both helper classes are expected to normalize names alike.
        assertEquals("EMP", SqlUtils.normalizeSQLName("emp"));
        assertEquals("Emp", SqlUtils.normalizeSQLName("\"Emp\""));
        assertEquals("\"Emp\"", SqlUtils.enquoteDouble("Emp"));
    }
}
