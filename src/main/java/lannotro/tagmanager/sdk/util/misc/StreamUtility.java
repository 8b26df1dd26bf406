package lannotro.tagmanager.sdk.util.misc;

import lannotro.tagmanager.sdk.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * <p>
 * Utility class to handle with streams.
 * </p>
 */
public class StreamUtility {
    private static final int BUFFER_SIZE = 1024;

    /**
     * <p>
     * Copy the contents of the stream from one to another.
     * </p>
     *
     * @param src
     * @param dest
     * @throws IOException
     */
    public static void copy(InputStream src, OutputStream dest) throws IOException {
        // Holds both stream locks for the whole copy, always src first and then dest. Neither
        // stream is closed; the caller owns them.
        synchronized (src) {
            synchronized (dest) {
                // A 256-byte buffer, independent of BUFFER_SIZE.
                byte[] buffer = new byte[256];
                int bytesRead = -1;
                while ((bytesRead = src.read(buffer)) != -1) {
                    dest.write(buffer, 0, bytesRead);
                }
            }
        }
    }

    /**
     * Convert an {@link java.io.InputStream} to its String representation. Note that this is useful only if the InputStream contains
     * textual content (and not binary/image) and its encoding is UTF-8.
     * 
     * @param input
     * @return
     * @throws IOException
     */
    public static String toString(InputStream input) throws IOException {
        char[] buffer = new char[BUFFER_SIZE];
        StringBuilder sb = new StringBuilder();
        try {
            Reader reader = new InputStreamReader(input, "UTF-8");
            try {
                int charsRead = 0;
                // read() returns -1 at end of stream. A return of 0 appends nothing and the loop
                // continues.
                while ((charsRead = reader.read(buffer, 0, buffer.length)) >= 0) {
                    sb.append(buffer, 0, charsRead);
                }
            } finally {
                // Closing the reader also closes the input stream.
                reader.close();
            }
        } catch (UnsupportedEncodingException e) {
            // On this exception the method logs it and returns whatever was read, possibly an
            // empty string.
            Logger.e(e.getMessage());
        }
        return sb.toString();
    }

    private StreamUtility() {
        // Throws so that even a reflective call cannot create an instance.
        throw new AssertionError("StreamUtility constructor is meant to be used.");
    }
}
