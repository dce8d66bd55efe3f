/*
 * Reads and writes whole files: strings in a given charset, and lists stored as Java-serialized
 * ArrayLists. Every write goes through writeBytes. The write methods return success as a boolean
 * and print IO errors, while readString throws them.
 */
package co.mellevel.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static String readString(String path, String charset) throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole file is copied into memory in 4096-byte chunks before decoding, so it must
            // fit in memory.
            byte[] buf = new byte[4096];
            int count;
            while ((count = in.read(buf)) != -1) {
                out.write(buf, 0, count);
            }
            return out.toString(charset);
        } finally {
            closeQuietly(in);
        }
    }

    public static boolean writeString(String path, String content, String charset) {
        try {
            // An unknown charset raises an IOException here, so the method also returns false in
            // that case.
            return writeBytes(path, content.getBytes(charset));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean writeList(String path, List<?> list) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // Copied into an ArrayList, so the stored type is the same whatever List was passed.
            // An element that is not serializable fails with an IOException and returns false.
            out.writeObject(new ArrayList<>(list));
            out.close();
            return writeBytes(path, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Writes beside the file first, so a reader never sees it half written. */
    private static boolean writeBytes(String path, byte[] data) throws IOException {
        File tmp = new File(path + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
            // Closed inside the try, so a close error is thrown before the rename. The
            // closeQuietly call after it then has nothing left to close.
            out.close();
        } finally {
            closeQuietly(out);
        }
        // The rename result is returned, so false means the target was not replaced.
        return tmp.renameTo(new File(path));
    }
}
