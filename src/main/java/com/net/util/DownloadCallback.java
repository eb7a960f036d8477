package com.net.util;

/** FileDownloadCallback under the name the update checker uses. */
public interface DownloadCallback extends FileDownloadCallback {
}
