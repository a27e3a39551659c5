/*
 * Describes one cloud voice by locale, id, name, gender and sample rate, and keeps a local copy of
 * a cloud voices config file fresh. downloadVoicesConfig returns that file's path, downloading it
 * first when it is missing or too old. isSameVoice compares two voices.
 */
package com.weldabex.CloudTts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import app.state.StateManager;
import app.taskutil.AppLog;
import app.taskutil.FileTypes;

public class Voice2 extends TtsJobBase {
    private Gender gender = Gender.Unspecified;
    private String locale;
    private String id;
    private String name;
    private int sampleRate = 0;


    public Voice2(String lc, String i, String n, Gender g, int sRate) {
        locale = lc;
        // A null or empty id falls back to the locale, as the other constructors always do.
        id = (i != null && !i.isEmpty()) ? i : lc;
        name = n;
        gender = g;
        sampleRate = sRate;
    }

    public Voice2(String lc, String n, Gender g) {
        locale = lc;
        id = lc;
        name = n;
        gender = g;
        sampleRate = 0;
    }

    /**
     * Gender stays Unspecified from its field initializer.
     */
    public Voice2(String lc, String n) {
        locale = lc;
        id = lc;
        name = n;
        sampleRate = 0;
    }

    // Returns the path of the local cloud voices config, downloading it first when missing or outdated.
    static String downloadVoicesConfig() {
        final String filename = "/CloudVoices.txt";
        // Download cloud voices config
        final String url = "https://tts-app.example/app/config" + filename;

        File f1 = new File(StateManager.getBaseDir() + filename);
        // A file younger than FileTypes.CACHE_MAX_AGE is returned without any network call.
        if (!f1.exists() || System.currentTimeMillis() - f1.lastModified() > FileTypes.CACHE_MAX_AGE) {
            int n;
            final byte[] b = new byte[8192];
            // Data goes to a .tmp file first. The old file is deleted and replaced only after the
            // whole download succeeds, so a failed download leaves any old copy in place but the
            // method returns null.
            File ofile = new File(f1.getAbsolutePath() + ".tmp");
            boolean success;
            InputStream in = null;
            try (FileOutputStream out = new FileOutputStream(ofile)) {
                URLConnection conn = new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                in = conn.getInputStream();
                while ((n = in.read(b)) >= 0)
                    out.write(b, 0, n);

                f1.delete();
                success = ofile.renameTo(f1);
            } catch (Exception e) {
                AppLog.error("Exception in downloadVoicesCfg(): " + e);
                e.printStackTrace();
                success = false;
            } finally {
                if (in != null)
                    try { in.close(); } catch (Exception e) { }
            }
            if (success)
                return f1.getAbsolutePath();
        } else {
            return f1.getAbsolutePath();
        }
        return null;
    }

    public boolean isSameVoice(Voice2 v) {
        if (v == null)
            return false;
        // id is not compared: two voices with the same locale, name, gender and sample rate but
        // different ids count as the same.
        return (gender == v.gender && sampleRate == v.sampleRate && locale.equals(v.locale) && name.equals(v.name));
    }

    public String getLocale() {
        return locale;
    }

    public String getName() {
        return name;
    }
}
