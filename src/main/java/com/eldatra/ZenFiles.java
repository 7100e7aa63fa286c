package com.eldatra;

import com.sylemex.mvc.multipart.FileItem;

import java.util.Map;

/**
 * The request's uploaded files by form field name, handed to controller methods that take a
 * ZenFiles.
 */
public class ZenFiles {

    private final Map<String, FileItem> fileItems;

    public ZenFiles(Map<String, FileItem> fileItems) {
        this.fileItems = fileItems;
    }

    public FileItem get(String name) {
        return fileItems.get(name);
    }
}
