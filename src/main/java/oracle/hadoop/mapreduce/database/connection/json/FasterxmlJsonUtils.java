/*
 * Builds typed JSON readers and writers on the FasterXML Jackson library behind the package's
 * ObjectReaderWrapper and ObjectWriterWrapper interfaces. Each factory call rejects a null type
 * reference, makes a fresh ObjectMapper, asks it for its library version, and picks the factory
 * method that version offers. The resulting reader or writer goes into an anonymous wrapper that
 * only forwards calls.
 */
package oracle.hadoop.mapreduce.database.connection.json;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;

public class FasterxmlJsonUtils
{
  /**
   * get ObjectReader for the specified TypeReference
   * If Jackson version < 2.5 use ObjectMapper.reader
   * otherwise use ObjectMapper.readerFor
   * @return wrapper around the ObjectReader
   */
  public static <G> ObjectReaderWrapper<G> getObjectReaderWrapper(TypeReference<G> typeReference)
  {
    if (null == typeReference)
      throw new IllegalArgumentException("Invalid method parameter <typeReference>: null");

    ObjectMapper om = new ObjectMapper();
    Version version = om.version();
    ObjectReader or = null;

    // The version reported by the loaded library selects the method: for 2.9, major 2 and minor 9
    // pass the test, so readerFor is used; for 2.4, minor 4 fails it, so reader is used.
    if ((version.getMajorVersion() >= 2) && (version.getMinorVersion() >= 5))
      or = om.readerFor(typeReference);
    else
      or = om.reader(typeReference);

    return new ObjectReaderWrapper<G>()
    {
      private ObjectReader or;

      // Anonymous classes have no constructor, so init stores the reader and returns this instance
      // for the chained call; inside the wrapper, or means this field.
      private ObjectReaderWrapper<G> init(ObjectReader or)
      {
        this.or = or;
        return this;
      }

      public G readValue(byte[] src)
        throws IOException
      {
        return or.readValue(src);
      }

      public G readValue(String src)
        throws IOException
      {
        return or.readValue(src);
      }
    }
    .init(or);
  }

  public static <H> ObjectWriterWrapper<H> getObjectWriterWrapper(TypeReference<H> typeReference)
  {
    if (null == typeReference)
      throw new IllegalArgumentException("Invalid method parameter <typeReference>: null");

    ObjectMapper om = new ObjectMapper();
    Version version = om.version();
    ObjectWriter ow = null;

    // Same version test as the reader: writerFor when it passes, writerWithType otherwise.
    if ((version.getMajorVersion() >= 2) && (version.getMinorVersion() >= 5))
      ow = om.writerFor(typeReference);
    else
      ow = om.writerWithType(typeReference);

    return new ObjectWriterWrapper<H>()
    {
      private ObjectWriter ow;

      private ObjectWriterWrapper<H> init(ObjectWriter ow)
      {
        this.ow = ow;
        return this;
      }

      public byte[] writeValueAsBytes(H e)
        throws IOException
      {
        return ow.writeValueAsBytes(e);
      }

      public String writeValueAsString(H e)
        throws IOException
      {
        return ow.writeValueAsString(e);
      }
    }
    .init(ow);
  }
}
