package com.brareno.network.multipart;

/**
 * One part of a multipart/form-data body: a form field, or a file when a file name is given.
 */
public class PPPart {
    final String name;
    final String fileName;
    final String contentType;
    final byte[] data;

    public PPPart(String name, String fileName, String contentType, byte[] data) {
        this.name = name;
        this.fileName = fileName;
        this.contentType = contentType;
        this.data = data;
    }
}
