/*
 * Checks that FileUtils.getBaseName drops the directories and the extension, and returns a name
 * with no extension, such as README, as it is.
 */
package com.torsazo.appstore.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void baseNameOfAFileWithoutExtensionIsItsName() {
        assertEquals("apk", FileUtils.getBaseName("/sdcard/downloads/apk.dat"));
        assertEquals("README", FileUtils.getBaseName("/sdcard/downloads/README"));
    }
}
