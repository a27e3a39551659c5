package com.weldabex.TtsSetup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File work that the speech screens run on their background tasks.
 */
public abstract class AsyncTaskRunner {
    /** Copies source over target; false when the copy fails. */
    public static boolean copyFile(File source, File target) {
        try {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            TtsLog.err("copyFile " + source + " to " + target + ": " + e);
            return false;
        }
    }
}
