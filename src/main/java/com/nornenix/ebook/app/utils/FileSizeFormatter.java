package com.nornenix.ebook.app.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;

/**
 * Byte sizes as text, and the chapter-file writer.
 */
public class FileSizeFormatter {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * For example 1048576 gives "1MB" and 1536 gives "1.5KB".
     */
    public static String format(long bytes) {
        double size = bytes < 0 ? 0 : bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return new DecimalFormat("#.##").format(size) + UNITS[unit];
    }

    /**
     * Writes content as UTF-8 to dir/fileName, creating dir and replacing an old file.
     */
    public static void writeFile(String dir, String fileName, String content) throws IOException {
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        FileOutputStream out = new FileOutputStream(new File(folder, fileName));
        try {
            out.write(content.getBytes(Charset.forName("UTF-8")));
        } finally {
            out.close();
        }
    }
}
