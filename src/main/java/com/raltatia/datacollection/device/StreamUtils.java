/*
 * Reads a stream into memory in 8 KB blocks and decodes the bytes as one UTF-8 string at the end.
 */
package com.raltatia.datacollection.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readToString(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                content.write(buffer, 0, read);
            }
            // Decoding once at the end keeps a multi-byte character that is split across two reads
            // intact.
            return content.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }
}
