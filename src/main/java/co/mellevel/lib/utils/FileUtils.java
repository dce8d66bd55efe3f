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
        FileOutputStream out = null;
        try {
            File tmp = new File(path + ".tmp");
            out = new FileOutputStream(tmp);
            out.write(content.getBytes(charset));
            out.close();
            out = null;
            return tmp.renameTo(new File(path));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    public static boolean writeList(String path, List<?> list) {
        ObjectOutputStream out = null;
        try {
            File tmp = new File(path + ".tmp");
            out = new ObjectOutputStream(new FileOutputStream(tmp));
            out.writeObject(new ArrayList<>(list));
            out.close();
            out = null;
            return tmp.renameTo(new File(path));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }
}
