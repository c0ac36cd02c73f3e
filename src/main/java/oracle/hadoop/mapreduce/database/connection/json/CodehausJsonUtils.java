/*
 * Builds typed JSON readers and writers on the Codehaus Jackson library behind the package's
 * ObjectReaderWrapper and ObjectWriterWrapper interfaces. Each factory call rejects a null type
 * reference, makes a fresh ObjectMapper, binds a reader or writer to the given type, and hands it
 * to an anonymous wrapper that only forwards calls to it.
 */
package oracle.hadoop.mapreduce.database.connection.json;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectReader;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.type.TypeReference;

public class CodehausJsonUtils
{
  public static <G> ObjectReaderWrapper<G> getObjectReaderWrapper(TypeReference<G> typeReference)
  {
    if (null == typeReference)
      throw new IllegalArgumentException("Codehaus TypeReference is null");

    ObjectMapper om = new ObjectMapper();
    ObjectReader or = om.reader(typeReference);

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

  public static <G> ObjectWriterWrapper<G> getObjectWriterWrapper(TypeReference<G> typeReference)
  {
    if (null == typeReference)
      throw new IllegalArgumentException("Codehaus TypeReference is null");

    ObjectMapper om = new ObjectMapper();
    // A writer bound to the type reference serialises values as that declared type.
    ObjectWriter ow = om.typedWriter(typeReference);

    return new ObjectWriterWrapper<G>()
    {
      private ObjectWriter ow;

      // Same pattern as the reader: init fills the field and returns the wrapper.
      private ObjectWriterWrapper<G> init(ObjectWriter ow)
      {
        this.ow = ow;
        return this;
      }

      public byte[] writeValueAsBytes(G e)
        throws IOException
      {
        return ow.writeValueAsBytes(e);
      }

      public String writeValueAsString(G e)
        throws IOException
      {
        return ow.writeValueAsString(e);
      }
    }
    .init(ow);
  }
}
