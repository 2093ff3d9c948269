/*
 * A Robolectric test that fileDescriptorOf returns a valid FileDescriptor for a new 16-byte
 * MemoryFile.
 */
package com.quatevia.barcode;

import static org.junit.Assert.assertTrue;

import android.os.MemoryFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryFileDescriptorTest {

    @Test
    public void aMemoryFileHasAValidDescriptor() throws Exception {
        MemoryFile memoryFile = new MemoryFile("frame", 16);
        assertTrue(MemoryFileDescriptor.fileDescriptorOf(memoryFile).valid());
    }
}
