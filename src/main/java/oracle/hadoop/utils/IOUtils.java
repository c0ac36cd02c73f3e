package oracle.hadoop.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * As the name suggests, encapsulates generally useful IO helpers.
 */
public class IOUtils {
    /**
     * Null is ignored and IOException swallowed, for cleanup where a failed close does not matter.
     */
    public static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // NOOP
        }
    }


    /*
     * Creates an input stream reader on an input stream, properly closing it on failure
     * in order to minimize the window of opportunity during which a resource may leak.
     */
    public static InputStreamReader newInputStreamReader(InputStream is) throws IOException {
        // On success the reader owns the stream. If construction throws, the stream is closed
        // before the exception propagates.
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(is);
            return isr;
        } finally {
            if (null == isr) {
                IOUtils.close(is);
            }
        }
    }

    /*
     * Creates an BufferedReader on an Reader, properly closing it on failure
     * in order to minimize the window of opportunity during which a resource may leak.
     */
    public static BufferedReader newBufferedReader(Reader r) throws IOException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(r);
            return br;
        } finally {
            if (null == br) {
                IOUtils.close(r);
            }
        }
    }

    /*
     * Creates an BufferedWriter on an Writer, properly closing it on failure
     * in order to minimize the window of opportunity during which a resource may leak.
     */
    public static BufferedWriter newBufferedWriter(Writer w) throws IOException {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(w);
            return bw;
        } finally {
            if (null == bw) {
                IOUtils.close(w);
            }
        }
    }

    /*
     * Creates an OutputStreamWriter on an OutputStream, properly closing it if an exception
     * occurs
     */
    public static OutputStreamWriter newOutputStreamWriter(OutputStream os, String charsetName)
          throws IOException {
        // An unknown charset name throws UnsupportedEncodingException, after os has been closed.
        OutputStreamWriter osw = null;
        try {
            osw = new OutputStreamWriter(os, charsetName);
            return osw;
        } finally {
            if (null == osw) {
                IOUtils.close(os);
            }
        }
    }
}
