package com.drarito.api.tools;

/**
 * The content API answered 403 Forbidden.
 */
public class PermissionDeniedException extends Exception {

	public PermissionDeniedException() {
	}
}
