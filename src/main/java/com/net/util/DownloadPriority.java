package com.net.util;

/** Queued downloads start in this order, higher first; equal ones in the order they were added. */
public enum DownloadPriority {
	LOW, NORMAL, HIGH
}
