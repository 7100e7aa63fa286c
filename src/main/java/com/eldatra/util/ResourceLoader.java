/*
 * Opens a classpath resource once at construction; notEmpty reports whether it was found, and
 * result returns the stream.
 */
package com.eldatra.util;

import java.io.InputStream;

/**
 * 获取指定资源
 */
public class ResourceLoader {

    private InputStream inputStream;

    public ResourceLoader(String uri){
        inputStream = this.getClass().getResourceAsStream(uri);
    }

    public boolean notEmpty(){
        return inputStream != null;
    }

    public InputStream result(){
        return inputStream;
    }

}
