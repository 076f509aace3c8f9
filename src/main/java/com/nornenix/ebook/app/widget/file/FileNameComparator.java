/*
 * Sorts directories before files, and entries in each group by name with case ignored.
 */
package com.nornenix.ebook.app.widget.file;

import java.io.File;
import java.util.Comparator;

/**
 * Directories first, then by name, case ignored.
 */
public class FileNameComparator implements Comparator<File> {

    @Override
    public int compare(File a, File b) {
        if (a.isDirectory() != b.isDirectory()) {
            return a.isDirectory() ? -1 : 1;
        }
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
