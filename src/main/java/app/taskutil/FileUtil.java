/*
 * Static file helpers. They copy a stream in 8 KB chunks, copy one FileEx to another while logging
 * failures through AppLog, check runtime or all-files storage access for the running API level,
 * and read the first line from the start of a file.
 */
package app.taskutil;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileUtil {

    /**
     * Reads until read() returns -1, writes each chunk, then flushes once. Neither stream is
     * closed here, so the caller owns both.
     */
    public static void copyStream(InputStream in, OutputStream out)
            throws IOException {
        byte[] buf = new byte[8192];
        int c;
        while ((c = in.read(buf)) != -1) {
            out.write(buf, 0, c);
        }
        out.flush();
    }

    public static boolean copyFile(FileEx fs, FileEx ft) {
        boolean res = true;
        String sp = fs.getPathString();
        if (sp != null) {
            String sp2 = ft.getPathString();
            // Equal path strings skip the copy and count as success, so a file is never opened for
            // reading and writing at once. If either path is null the copy goes ahead.
            if (sp.equals(sp2)) return true; // same file
        }

        InputStream in = null;
        OutputStream out = null;
        // Any exception, from opening either side or from copying, makes the result false. The
        // finally block closes whichever streams were opened and ignores close errors.
        try {
            in = fs.openInputStream2();
            out = ft.openOutputStream2();
            copyStream(in , out);
        } catch (Exception e) {
            AppLog.error("Exception in FileUtil.copyFile(FileEx, FileEx): ", e);
            e.printStackTrace();
            res = false;
        } finally {
            if (in != null) try {
                in.close();
            } catch (IOException e) {
            }
            if (out != null) try {
                out.close();
            } catch (IOException e) {
            }
        }

        return res;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Below API 23 permissions are granted at install time, so the check is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AppLog.warn("hasPermissions: API version < M, returning true by default");
            return true;
        }
        if (context == null) {
            throw new IllegalArgumentException("Can't check permissions for null context");
        }
        // Stops at the first permission that is not granted. An empty list returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasAllFilesAccess() {
        // Below API 30 read permission stands in for full access. From API 30 on, only the
        // all-files-access grant counts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return hasPermissions(AppContext.getAppContext2(), Manifest.permission.READ_EXTERNAL_STORAGE);
        else
            return Environment.isExternalStorageManager();
    }


    /**
     * Reads at most 1024 bytes from the given path.
     */
    public static String readFirstLine(String pstr) {
        FileEx fs = new FileEx(pstr);
        return readFirstLine(fs, 1024);
    }

    /**
     * Does a single read() of up to length bytes, which may return fewer than the file holds. A
     * line longer than what was read comes back cut. A missing stream, empty file or any exception
     * gives "".
     */
    public static String readFirstLine(FileEx fs, int length) {
        InputStream is = null;
        byte[] b = new byte[length];
        int ml = 0;
        try {
            is = fs.openInputStream2();
            if (is == null) return "";
            int rd = is.read(b);
            if (rd <= 0) return "";

            String text = new String(b, 0, rd, "UTF-8");
            ml = text.indexOf('\n');
            if (ml > -1) {
                // Strips a CR before the LF. With "ab\r\ncd", ml is 3 and drops to 2, giving "ab".
                if (ml > 0 && text.charAt(ml - 1) == '\r') ml--;
                return text.substring(0, ml);
            } else
                return text;
        } catch (Exception oe) {
            return "";
        } finally {
            if (is != null) try { is.close();} catch (IOException e) {}
        }
    }


}
