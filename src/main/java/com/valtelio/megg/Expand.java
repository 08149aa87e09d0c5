package com.valtelio.megg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks zip, jar and war files.
 */
public class Expand {

    /**
     * Unzip a zip, jar or war file into the given directory.
     */
    public void expandFile(File srcF, File dir) throws IOException {
        ZipFile zf = null;

        try {
            zf = new ZipFile(srcF);
            Enumeration entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) entries.nextElement();
                extractFile(srcF, dir, zf.getInputStream(ze), ze.getName(), new Date(ze.getTime()), ze.isDirectory());
            }
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Write one entry of an archive under the given directory, its folders made and its date set.
     */
    protected void extractFile(File srcF, File dir, InputStream compressedInputStream,
                               String entryName, Date entryDate, boolean isDirectory) throws IOException {
        File f = new File(dir, entryName);

        if (isDirectory) {
            f.mkdirs();
        } else {
            f.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(f);
            try {
                copy(compressedInputStream, out);
            } finally {
                out.close();
            }
        }
        f.setLastModified(entryDate.getTime());
    }

    /**
     * Copy what is left of a stream into another
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n = -1;

        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
