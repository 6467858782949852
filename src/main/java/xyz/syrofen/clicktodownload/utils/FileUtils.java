/*
 * Reads a whole file into a String, collecting the raw bytes first and decoding them as UTF-8 only
 * once at the end.
 */
package xyz.syrofen.clicktodownload.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class for file tasks
 */
public class FileUtils {

    /*
    Return the content of the text file as UTF-8 text, or what could be read before an error
     */
    public static String readTextFile(File file) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // try-with-resources closes the stream whether the loop ends normally or read throws.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
        } catch (IOException e) {
            // Errors are swallowed here: a missing file gives an empty string, and a read that
            // fails partway gives the bytes collected before it.
            e.printStackTrace();
        }
        // Decoding only after all bytes are in keeps a multi-byte character intact even when it is
        // split across two 1024-byte reads.
        return new String(bos.toByteArray(), java.nio.charset.Charset.forName("UTF-8"));
    }
}
