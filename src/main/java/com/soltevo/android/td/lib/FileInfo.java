/*
 * A plain holder with mutable public fields; no field is validated, and a null name or redirect is
 * allowed.
 */
package com.soltevo.android.td.lib;

/**
 * What a server tells about a file before it is downloaded: the name from Content-Disposition,
 * the Location of a redirect, and the Content-Length (-1 when unknown).
 */
public class FileInfo {
    public String fileName;
    public String redirectUrl;
    public long length;

    public FileInfo(String fileName, String redirectUrl, long length) {
        this.fileName = fileName;
        this.redirectUrl = redirectUrl;
        this.length = length;
    }
}
