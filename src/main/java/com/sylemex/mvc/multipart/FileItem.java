package com.sylemex.mvc.multipart;

import lombok.Data;

/**
 * A file uploaded in a multipart form, held in memory.
 */
@Data
public class FileItem {

    /**
     * form field name
     */
    private String name;

    private String fileName;

    private String contentType;

    private byte[] data;

}
