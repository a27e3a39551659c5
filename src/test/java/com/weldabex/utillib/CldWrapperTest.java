/*
 * Checks CldWrapper's native calls on a real open file. fdToFileNameNative maps a raw descriptor
 * to the file's canonical path, and closeFdNative returns 0 on the first close. After that close,
 * the lookup gives null and a second close gives -1.
 */
package com.weldabex.utillib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CldWrapperTest {
    @Test
    public void nativesMapDescriptorToPathAndClose() throws Exception {
        // SyncApp's start loaded the library through NativeSupport.
        File file = Files.createTempFile("natsup", ".txt").toFile();
        try (FileInputStream in = new FileInputStream(file)) {
            // The raw int descriptor is read by reflection from FileDescriptor's private fd field.
            Field fdField = FileDescriptor.class.getDeclaredField("fd");
            fdField.setAccessible(true);
            int fd = fdField.getInt(in.getFD());
            assertEquals(file.getCanonicalPath(), CldWrapper.fdToFileNameNative(fd));
            assertEquals(0, CldWrapper.closeFdNative(fd));
            assertNull(CldWrapper.fdToFileNameNative(fd));
            assertEquals(-1, CldWrapper.closeFdNative(fd));
        } catch (IOException closedAlready) {
            // the stream's own close finds the descriptor closed
        }
    }
}
