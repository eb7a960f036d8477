package com.net.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/** Makes the GET of a download; the downloader reads the answer through a Connection. */
public interface HttpEngine {
	Connection open(FileDownloadRequest request) throws IOException;

	interface Connection extends Closeable {
		int code() throws IOException;

		/** The Content-Length of the answer, or -1 if unknown. */
		long length();

		InputStream stream() throws IOException;
	}
}
