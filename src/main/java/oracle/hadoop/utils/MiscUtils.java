package oracle.hadoop.utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Formatter;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.hadoop.io.Text;

/**
 * Static helpers for quoting, hex conversion, elapsed-time and padding formatting, jar manifest
 * lookup, host names and int-array duplicate counting.
 */
public final class MiscUtils {

    /**
     * Get a substring from a string starting with startTag and ending with endTag (inclusive).
     * @param xml xml string to process
     * @param startTag beginning tag
     * @param endTag ending tag
     * @return xml fragment between and including startTag and endTag
     * @throws java.io.IOException thrown if startTag or endTag is not found in xml
     * @throws IllegalArgumentException thrown if xml, startTag or endTag is null or empty
     */
     public static String getXMLFragment(String xml, String startTag,
        String endTag) throws IOException {
        if (isNullOrEmpty(xml)) {
            throw new IllegalArgumentException("xml is null or empty");
        }
        if (isNullOrEmpty(startTag) || isNullOrEmpty(endTag)) {
            throw new IllegalArgumentException("startTag or endTag is null or empty");
        }
        int startIdx = xml.indexOf(startTag);
        if (startIdx == -1) {
            throw new IOException("Unknown xml format: " +startTag + " not found");
        }
        // The end tag is searched only after the whole start tag, so a start tag that contains the
        // end tag cannot match itself. The first endTag after startTag wins, and nested tags with
        // the same name are not balanced.
        int endIdx = xml.indexOf(endTag, startIdx+startTag.length());
        if (endIdx == -1) {
            throw new IOException("Unknown xml format: " +endTag + " not found");
        }
        // For xml "<a><b>1</b></a>", startTag "<b>" and endTag "</b>" this returns "<b>1</b>".
        return xml.substring(startIdx, endIdx+endTag.length());
    }

    /**
     * At least two characters are required, so a lone quote character is not counted as both
     * opening and closing. Null gives false.
     */
    public static boolean isQuoted(String value, char quote) {
        final int len = value != null ? value.length() : 0;
        return len > 1 && value.charAt(0) == quote &&
                value.charAt(len-1) == quote;
    }

    /**
     * Quote characters inside value are not escaped. Null is passed through as null.
     */
    public static String enquote(String value, char quote) {
        if (value == null) return value;
        return (quote + value + quote);
    }

    public static String unquote(String value, char quote) {
        if (value == null) return value;
        int first = 0;
        int last = value.length()-1;
        // A single character, even a quote, is returned unchanged because last must exceed first.
        if (last>first && quote == value.charAt(first) &&
                quote == value.charAt(last)) {
            ++first;
            // Exactly two quote characters, such as "''", leave nothing between them and yield the
            // empty string.
            if (--last<first) value = ""; // no value
            else value = value.substring(first, last + 1);
        }
        return value;
    }

    public static String unquoteSingle(String value) {
        return unquote(value, '\'');
    }

    public static String enquoteSingle(String value) {
        return enquote(value, '\'');
    }

    public static String unquoteDouble(String value) {
        return unquote(value, '\"');
    }

    public static String enquoteDouble(String value) {
        return enquote(value, '\"');
    }

    public static boolean isNullOrEmpty(String val) {
        return val==null || val.isEmpty();
    }

    // Convert a hex string to an array of bytes. An exception is thrown if a
    // character is encountered that is not a valid hexadecimal digit.
    public static byte[] hexStringToByte(String strInput) {
        int i, j; // Position in output and strInput respectively
        byte hbit, lbit; // High order and low order bits in a byte (nibble)
        int stringLen = strInput.length();
        // An odd length is treated as if a leading '0' were present. "ABC" gives two bytes, 0x0A
        // and 0xBC. An empty string gives an empty array.
        int byteNum = (stringLen + 1)/2;
        byte[] bytes = new byte[byteNum];
        boolean oddLen = (stringLen % 2 == 1);
        for (i = j = 0; i < byteNum; i++) {
            // Only the first byte of an odd-length input takes a single digit. Every other byte
            // consumes two digits.
            hbit = (i == 0 && oddLen)? 0 : hexDigitToByte(strInput.charAt(j++));
            lbit = hexDigitToByte(strInput.charAt(j++));
            bytes[i] = (byte)((hbit << 4) | lbit);
        }
        return bytes;
    }

    // Convert a hex string to an array of bytes (byte[]).
    // An exception is thrown if a character is encountered that is not a valid hexadecimal digit.
    public static byte[] hexTextToByte(Text text) {
        if (null == text) {
            throw new IllegalArgumentException("text is null");
        }
        int i, j; // Position in output and text respectively
        byte hbit, lbit; // High order and low order bits in a byte (nibble)
        // Text length and positions are UTF-8 byte offsets, which match character positions for
        // ASCII hex digits. The odd-length handling matches hexStringToByte.
        final int len = text.getLength();
        final int byteNum = (len + 1)/2;
        final byte[] bytes = new byte[byteNum];
        final boolean oddLen = (len & 1) == 1; // odd len: true; even len: false
        i = j = 0;
        for (; i < byteNum; i++) {
            // For the first byte and odd text len, high order of first byte is 0.
            // For other cases, convert high order.
            hbit = (i == 0 && oddLen)? 0 : hexDigitToByte(text.charAt(j++));
            lbit = hexDigitToByte(text.charAt(j++));
            bytes[i] = (byte)((hbit << 4) | lbit);
        }
        return bytes;
    }

    // Convert an integer to a byte (byte)
    // An exception is thrown if 'c' is not a valid hexadecimal digit
    public static byte hexDigitToByte(int c) {
        // Character.digit accepts both upper and lower case, so "ff" and "FF" both convert. Any
        // non-hex character returns -1 and is rejected here.
        int digit = Character.digit(c, 0x10);
        if (digit < 0) throw new NumberFormatException("Bad hexa digit char: " + c);
        return (byte)digit;
    }

    private static final char[] HEX_CHARS =
            "0123456789ABCDEF".toCharArray();
    private static final String CHARSET_UTF8 = "UTF-8";

    /**
     * Get a hex representation of the byte buffer. Lower-case a-f are not used.
     */
    public static String toUpperHexString(byte[] buf) {
        StringBuilder sb = new StringBuilder(2*buf.length);
        for (int i=0; i<buf.length; i++) {
            byte b = buf[i];
            // The byte is promoted to a sign-extended int, so the mask is needed to keep the index
            // in 0..15. For example, byte -1 becomes "FF".
            sb.append(HEX_CHARS[(b & 0xF0) >>> 4]);
            sb.append(HEX_CHARS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Null is passed through. "é" encodes to two UTF-8 bytes and gives "C3A9".
     */
    public static String toUTF8Hex(String s) throws UnsupportedEncodingException {
        if (s == null) return null;
        return toUpperHexString(s.getBytes(CHARSET_UTF8));
    }

    /**
     * returns a formatted representation of elapsed time expressed in milliseconds
     */
    public static String formatMilliseconds(long diffMilliseconds) {
        // Negative durations are clamped to zero and print as "0D:0h:0m:0s:0ms".
        if (diffMilliseconds < 0) diffMilliseconds = 0;
        int days = 0;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        // 90061001 ms splits into 90061 s and 1 ms, then cascades to 1D:1h:1m:1s:1ms. Each unit is
        // carried only when it reaches its limit.
        int milliseconds = (int)(diffMilliseconds%1000);
        if (diffMilliseconds>=1000L) {
            seconds = (int)(diffMilliseconds/1000L);
            if (seconds>=60) {
                minutes = seconds / 60;
                seconds = seconds % 60;
                if (minutes >= 60) {
                    hours = minutes/60;
                    minutes = minutes%60;
                    if (hours >= 24) {
                        days = hours/24;
                        hours = hours%24;
                    }
                }
            }
        }
        StringBuffer sb = new StringBuffer();
        Formatter fmt = new Formatter(sb);
        fmt.format("%dD:%dh:%dm:%ds:%dms", days, hours, minutes, seconds, milliseconds);
        return sb.toString();
    }

    /**
     * @param input string into which padding is to be inserted on the left
     * @param length desired length of string
     * @param pad a character that will be inserted to fill the difference in
     * lengths if the length of input is smaller than length
     * @return input padded on the left if the length of input is less than length;
     * input if the length of input is greater than or equal to length
     */
    public static String lpad(String input, int length, char pad){
        if(input == null) return input;
        // lpad("7", 3, '0') gives "007". Input already at or over the requested length is returned
        // as is, never truncated. Null stays null.
        int padLength = length - input.length();
        if(padLength<=0) return input;
        StringBuilder sb = new StringBuilder(length);
        for(int i=0;i<padLength;++i)sb.append(pad);
        sb.append(input);
        return sb.toString();
    }


    public static final String VALUE_NOT_FOUND = ": not available";
    public static final String BUILD_INFO_PROPERTY = "Built-Against";
    public static final String BUILD_INFO_NOT_FOUND = BUILD_INFO_PROPERTY+VALUE_NOT_FOUND;
    public static final String REPOSITORY_ID_PROPERTY = "Repository-Id";

    /**
     * @param classInJar jar containing the class
     * @return 'Built-Against' property string in the MANIFEST.MF file, if any, in a configuration independent format;
     * returns "Built-Against: not available" if 'Built-Against' is not found
     */
    public static final String getBuildInfo(Class<?> classInJar) {
        String val = null;
        Attributes attributes = getJarManifestAttributes(classInJar, null);
        if (null != attributes) {
            val = attributes.getValue(BUILD_INFO_PROPERTY);
        }
        // The result is always prefixed with the property name. It is either "Built-Against:
        // <value>" or "Built-Against: not available".
        return (null==val)? BUILD_INFO_NOT_FOUND : BUILD_INFO_PROPERTY + ": " + val;
    }

    /**
     * @param classInJar jar containing the class
     * @param entryName attributes of interest are in the manifest section labeld along with this name;
     * if null is passed for this, main attributes are used
     * @param properties attributes to extract information from, one value for each element
     * of the <code>properties</code> array
     * @return return an array of the attributes for each element of <code>properties</code> array;
     * null if the attributes are not available
     */
    public static final String[] getInfoFromJar(Class<?> classInJar, String entryName, String[] properties) {
        Attributes attributes = getJarManifestAttributes(classInJar, entryName);
        if (null == attributes) return null;
        // Each element is null where that property is absent from the section, so result positions
        // line up with properties.
        String[] result = new String[properties.length];
        for (int i=0; i<properties.length; i++) {
            result[i] = attributes.getValue(properties[i]);
        }
        return result;
    }

    /**
     * @param classInJar class to be found in the jar from which to extract the attributes
     * @param entryName the name of the manifest section whose attributes to return; if null main attributes is used
     * @return attributes associated with the Manifest entry {@code entryName} from the manifest; null EXCEPTIONALLY
     * if the class did not come from a jar or the manifest is not accesible  or {@code entryName} was not found
     */
    public static final Attributes getJarManifestAttributes(Class<?> classInJar, String entryName) {
        final Manifest manifest = getManifest(classInJar);
        if (null==manifest) return null;
        // Manifest.getAttributes returns null for an unknown section name, which is passed on to
        // callers.
        return (null==entryName)? manifest.getMainAttributes() : manifest.getAttributes(entryName);
    }

    /**
     * @param classInJar class to be found in the jar
     * @return jar file containing class {@code classInJar} if class is in a jar file; null otherswise
     * The jar file may not exist.
     */
    public static final File getJarAsFile(Class<?> classInJar) {
        final URL url = classInJar.getProtectionDomain().getCodeSource().getLocation();
        // Only a code source location ending in "jar" is treated as a jar. A class directory
        // yields null.
        if (url.getFile().endsWith("jar")) {
            // running from a jar
            try {
                return new File(url.toURI());
            } catch (URISyntaxException e) {
                // A location that cannot be turned into a URI is treated the same as not running
                // from a jar.
                return null;
            }
        }
        // running from a class
        return null;
    }

    /**
     * @param classInJar class to be found in the jar from which to extract the manifest
     * @return manifest from the jar that contains {@code classInJar}, or null if it can't read the manifest
     */
    public static final Manifest getManifest(Class<?> classInJar) {
        final File jarAsFile = getJarAsFile(classInJar);
        if (jarAsFile != null) {
            // Try-with-resources closes the jar before returning. JarFile.getManifest returns null
            // when the jar has no manifest.
            try (final JarFile jar = new JarFile(jarAsFile)) {
                return jar.getManifest();
            } catch (IOException ioe) {
               // treat as if the jarfile wasn't found
            }
        }
        return null;
    }

    /**
     * @return short form of the simplest host name available or empty string; invokes  <code>InetAddress.getLocalHost()</code> and
     * <code>getHostAddress()</code>;
     * if the IP address corresponds to the host address, then that string is returned. Otherwise, the portion
     * of the fully qualified string from the first character through the last character before the first "."
     * is returned
     */
    public static final String getSimpleHostName() {
        try {
            final InetAddress localHost = InetAddress.getLocalHost();
            String hostName = localHost.getHostName();
            String hostIP = localHost.getHostAddress();
            if (!hostIP.equals(hostName)) {
                int pos = hostName.indexOf('.');
                if (-1!=pos) {
                    hostName = hostName.substring(0, pos);
                }
            }
            return hostName;
        } catch (UnknownHostException ex) {
        }
        // the host name is not essential, so an unknown host yields an empty string
        return "";
    }

    /**
     * @param f1 first file to be compared
     * @param f2 second file to be compared
     * @return true if there is a unique canonichal names corresponding to (f1, f2), false otherwise
     */
    public static boolean isSameFile(File f1, File f2) throws IOException {
        // Canonical paths resolve "." and ".." segments and symbolic links, so two different
        // spellings of one file compare equal. IOException from resolving either path is passed to
        // the caller.
        return f1.getCanonicalPath().equals(f2.getCanonicalPath());
    }

    /**
     * Sort the input array (if necessary) and find the number of duplicates
     * @param a input array to be sorted if necessary
     * @return number of consecutive duplicate values found
     */
    public static int ensureSortedAndFindDuplicates(int[] a) {
        int lastVal, val;
        int countDuplicates = 0;
        boolean isSorted = true;
        // An empty array has no duplicates and is not touched.
        if (a.length==0) return countDuplicates;
        lastVal = a[0];
        // find out if it is sorted
        for (int i=1; i<a.length; i++) {
            val = a[i];
            // Adjacent equal values are counted, so {1,1,1,2} gives 2. A value repeated k times
            // contributes k-1.
            if (lastVal==val) countDuplicates++;
            if (lastVal>val) {
                isSorted = false;
                // Counting stops at the first descent. The partial count is discarded and
                // recomputed after sorting.
                break;
            }
            lastVal = val;
        }
        if (!isSorted) {
            // sort and count duplicates again
            Arrays.sort(a);
            countDuplicates = 0;
            lastVal = a[0];
            for (int i=1; i<a.length; i++) {
                val = a[i];
                if (lastVal==val) countDuplicates++;
                lastVal = val;
            }
        }
        return countDuplicates;
    }

}
