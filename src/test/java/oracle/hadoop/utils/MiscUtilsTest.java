/*
 * Covers the string, hex, manifest, duplicate-counting and file helpers in MiscUtils, the parser
 * and schema factories in XMLUtils, and IOUtils.close. The manifest test builds a jar that holds
 * only Marker and a manifest, loads Marker from it through an isolated class loader, and compares
 * what MiscUtils reads with what was written.
 */
package oracle.hadoop.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MiscUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Put into a jar of the test's own. */
    public static class Marker {
    }

    /**
     * PLAIN has no DOCTYPE; DOCTYPE declares an internal entity and uses it, and the XMLUtils
     * parsers must refuse it.
     */
    private static final String PLAIN = "<a><b>1</b></a>";
    private static final String DOCTYPE = "<!DOCTYPE a [<!ENTITY e \"x\">]><a>&e;</a>";

    @Test
    public void stringHelpers() throws IOException {
        // The fragment runs from the start tag through the end tag inclusive; a missing start or
        // end tag throws IOException.
        assertEquals("<b>1</b>", MiscUtils.getXMLFragment(PLAIN, "<b>", "</b>"));
        assertThrows(IOException.class, () -> MiscUtils.getXMLFragment(PLAIN, "<c>", "</c>"));
        assertThrows(IOException.class, () -> MiscUtils.getXMLFragment(PLAIN, "<b>", "</c>"));
        assertEquals("", MiscUtils.unquoteSingle("''"));
        assertEquals("x", MiscUtils.unquoteDouble("\"x\""));
        assertEquals("007", MiscUtils.lpad("7", 3, '0'));
        // A string already longer than the width comes back unchanged.
        assertEquals("1234", MiscUtils.lpad("1234", 3, '0'));
        // 90061001 ms is 86400000 + 3600000 + 60000 + 1000 + 1, one of each unit; negative input
        // gives all zeros.
        assertEquals("1D:1h:1m:1s:1ms", MiscUtils.formatMilliseconds(90061001L));
        assertEquals("0D:0h:0m:0s:0ms", MiscUtils.formatMilliseconds(-5));
    }

    @Test
    public void hexConversions() throws IOException {
        // An odd-length string is read as if it had a leading 0, so abc becomes the bytes 0a and
        // bc; upper and lower case are both accepted.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xBC}, MiscUtils.hexStringToByte("abc"));
        assertArrayEquals(new byte[] {0x0A, (byte) 0xBC}, MiscUtils.hexTextToByte(new Text("ABC")));
        assertThrows(NumberFormatException.class, () -> MiscUtils.hexStringToByte("0g"));
        assertThrows(NumberFormatException.class, () -> MiscUtils.hexTextToByte(new Text("x1")));
        // Each byte prints as two upper-case digits, so -1 becomes FF and 0 becomes 00.
        assertEquals("00FF7F", MiscUtils.toUpperHexString(new byte[] {0, -1, 127}));
        // The character is converted through its UTF-8 bytes, two of them here.
        assertEquals("C3A9", MiscUtils.toUTF8Hex("\u00e9"));
    }

    @Test
    public void buildInfoComesFromTheJarManifest() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Built-Against", "Hadoop 2.10.2");
        // Repository-Id goes into a named section, while Built-Against is a main attribute.
        manifest.getEntries().put("section", new Attributes());
        manifest.getAttributes("section").putValue("Repository-Id", "r1");
        File jar = tmp.newFile("marker.jar");
        String entry = Marker.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
             InputStream in = Marker.class.getClassLoader().getResourceAsStream(entry)) {
            out.putNextEntry(new JarEntry(entry));
            out.write(in.readAllBytes());
        }
        // With a null parent, Marker can only be loaded from the new jar, so its code source is
        // that jar and its manifest.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
            Class<?> inJar = loader.loadClass(Marker.class.getName());
            // Build info is the main attribute formatted as name, colon, space, value.
            assertEquals("Built-Against: Hadoop 2.10.2", MiscUtils.getBuildInfo(inJar));
            // Values are read from the named section only, so the main-section attribute comes
            // back null.
            assertArrayEquals(new String[] {"r1", null},
                    MiscUtils.getInfoFromJar(inJar, "section", new String[] {"Repository-Id", "Built-Against"}));
        }
        // A class from a jar without the attribute, and Marker loaded from the test classes, both
        // give BUILD_INFO_NOT_FOUND; getInfoFromJar returns null for the latter.
        assertEquals(MiscUtils.BUILD_INFO_NOT_FOUND, MiscUtils.getBuildInfo(Test.class));
        assertEquals(MiscUtils.BUILD_INFO_NOT_FOUND, MiscUtils.getBuildInfo(Marker.class));
        assertNull(MiscUtils.getInfoFromJar(Marker.class, null, new String[] {"Built-Against"}));
    }

    @Test
    public void duplicatesAndSameFile() throws IOException {
        // The count is of extra copies: three 1s give two duplicates.
        assertEquals(2, MiscUtils.ensureSortedAndFindDuplicates(new int[] {1, 1, 1, 2}));
        int[] unsorted = {3, 1, 3, 2, 1};
        assertEquals(2, MiscUtils.ensureSortedAndFindDuplicates(unsorted));
        // The array is sorted in place.
        assertArrayEquals(new int[] {1, 1, 2, 3, 3}, unsorted);
        File dir = tmp.newFolder("d");
        // Paths containing '..' are compared after resolution, so dir/.. matches the temporary
        // root.
        assertTrue(MiscUtils.isSameFile(tmp.getRoot(), new File(dir, "..")));
    }

    @Test
    public void xmlParsersRefuseDoctypes() throws Exception {
        javax.xml.parsers.SAXParser parser = XMLUtils.newSAXParserFactory().newSAXParser();
        parser.parse(new InputSource(new StringReader(PLAIN)), new DefaultHandler());
        // A DOCTYPE makes both the parser from the factory and the reader throw SAXException.
        assertThrows(SAXException.class,
                () -> parser.parse(new InputSource(new StringReader(DOCTYPE)), new DefaultHandler()));

        org.xml.sax.XMLReader reader = XMLUtils.newSAXParser();
        reader.parse(new InputSource(new StringReader(PLAIN)));
        assertThrows(SAXException.class, () -> reader.parse(new InputSource(new StringReader(DOCTYPE))));
    }

    @Test
    public void schemaFactoryFetchesNoExternalSchema() throws Exception {
        String xs = "http://www.w3.org/2001/XMLSchema";
        SchemaFactory factory = XMLUtils.newSchemaFactory();
        factory.newSchema(new StreamSource(new StringReader(
                "<xs:schema xmlns:xs='" + xs + "'><xs:element name='a' type='xs:string'/></xs:schema>")));
        File other = tmp.newFile("other.xsd");
        Files.write(other.toPath(), ("<xs:schema xmlns:xs='" + xs + "' targetNamespace='urn:o'/>")
                .getBytes(StandardCharsets.UTF_8));
        // An import of another schema by URI is refused even when the URI names a local file.
        assertThrows(SAXException.class, () -> factory.newSchema(new StreamSource(new StringReader(
                "<xs:schema xmlns:xs='" + xs + "'><xs:import namespace='urn:o' schemaLocation='"
                        + other.toURI() + "'/></xs:schema>"))));
    }

    @Test
    public void closeIgnoresNullAndFailures() {
        IOUtils.close(null);
        // A one-element array lets the lambda record that close ran.
        boolean[] closed = {false};
        // The close still runs, and its IOException is not passed on.
        IOUtils.close((Closeable) () -> {
            closed[0] = true;
            throw new IOException("failing close");
        });
        assertTrue(closed[0]);
    }
}
