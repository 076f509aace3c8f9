package com.nornenix.ebook.app.widget.file;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts directories and files whose extension is one of the given ones (case ignored).
 */
public class ExtensionFileFilter implements FileFilter {

    private final String[] extensions;

    public ExtensionFileFilter(String[] extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName().toLowerCase();
        for (String extension : extensions) {
            if (name.endsWith("." + extension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
