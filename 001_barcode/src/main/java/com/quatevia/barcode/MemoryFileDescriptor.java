package com.quatevia.barcode;

import android.os.MemoryFile;

import java.io.FileDescriptor;

public class MemoryFileDescriptor
{
    /**
     * Get the file descriptor of the MemoryFile.
     *
     * @param memoryFile MemoryFile
     * @return FileDescriptor of the MemoryFile
     */
    public static FileDescriptor fileDescriptorOf(MemoryFile memoryFile)
    {
		// Returns null if the reflective call fails, because invokeMethod catches every exception.
		return (FileDescriptor) ReflectionInvoker.invokeMethod(
                "android.os.MemoryFile",
                memoryFile,
                "getFileDescriptor"
        );
    }
}
