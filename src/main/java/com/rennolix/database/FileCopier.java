/*
 * Copies one file to another through a fixed 8192-byte buffer; any IOException goes to the caller.
 */
package com.rennolix.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a file byte for byte; an existing target is overwritten.
 */
public class FileCopier {

    public static void copyFile(File in, File out) throws IOException {
        // The try/finally blocks are nested so that the input is closed even when opening the
        // output fails, and the output is closed before the input.
        InputStream is = new FileInputStream(in);
        try {
            OutputStream os = new FileOutputStream(out);
            try {
                byte[] buffer = new byte[8192];
                int size;
                // read returns -1 at end of file, which ends the loop. Each pass writes only the
                // size bytes actually read, so a short last block is never padded.
                while ((size = is.read(buffer)) > 0) {
                    os.write(buffer, 0, size);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }
}
