package com.net.util;

/** DownloadPriority under the name the update checker uses. */
public final class Priority {
	public static final DownloadPriority HIGH = DownloadPriority.HIGH;

	private Priority() {
	}
}
