package com.nornenix.ebook.app.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the zipped chapter of the recommended source.
 */
public class ZipUtils {

    /**
     * Extracts every entry of zipFile into destDir (created when missing). nameEncoding is the
     * charset of the entry names, null for UTF-8. Entries that would land outside destDir fail
     * the unzip. Returns true on success.
     */
    public static boolean unzip(File zipFile, File destDir, String nameEncoding) {
        ZipInputStream zin = null;
        try {
            Charset charset = Charset.forName(nameEncoding == null ? "UTF-8" : nameEncoding);
            zin = new ZipInputStream(new FileInputStream(zipFile), charset);
            String root = destDir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(out);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = zin.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    fos.close();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (zin != null) {
                    zin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
