/*
 * Holds one URL in a final field; VideoModule.Play receives it as the stream to play.
 */
package com.telvovia.stbemu.libcommon;

public class FileMetadata {
    public final String url;

    public FileMetadata(String url) {
        this.url = url;
    }
}
