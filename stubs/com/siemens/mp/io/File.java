/*
 * Stand-in for the Siemens phone API's file store, which no registry serves: plain files in the
 * working folder. Only the members that SlideShow calls.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class File {
    private static Vector files = new Vector();

    /**
     * Opens the file, creating it when it is missing, and returns its descriptor.
     */
    public int open(String name) throws IOException {
        files.addElement(new RandomAccessFile(name, "rw"));
        return files.size() - 1;
    }

    public void close(int descriptor) throws IOException {
        ((RandomAccessFile) files.elementAt(descriptor)).close();
        files.setElementAt(null, descriptor);
    }

    public void delete(String name) {
        new java.io.File(name).delete();
    }
}
