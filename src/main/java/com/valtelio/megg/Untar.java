/*
 * Unpacks a gzipped tar archive by layering gunzip and tar readers over the file, then passes each
 * entry's name, modification time and directory flag to the inherited extractFile with the target
 * directory.
 */
package com.valtelio.megg;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

/**
 * An extension of Expand for handling Tar Files.
 */
public class Untar extends Expand {

    /**
     * Untar a gzipped tar file into the given directory.
     */
    public void expandFile(File srcF, File dir) throws IOException {
        TarInputStream   tis = null;

        try {
            // Input must be gzip-compressed; a plain tar fails here with an IOException.
            tis = new TarInputStream(
                new GZIPInputStream(
                new BufferedInputStream(
                    new FileInputStream(srcF))));
            TarEntry te = null;
            // Reading stops once getNextEntry returns null.
            while ((te = tis.getNextEntry()) != null) {
extractFile(srcF, dir, tis, te.getName(), te.getModTime(), te.isDirectory());
            }
        } finally {
            if (tis != null) {
                // Close errors are swallowed so they never replace an exception already thrown
                // from the loop.
                try {
                    tis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
