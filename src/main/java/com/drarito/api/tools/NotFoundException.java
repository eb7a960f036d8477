package com.drarito.api.tools;

/**
 * The content API answered 404 Not Found.
 */
public class NotFoundException extends Exception {

	public NotFoundException() {
	}
}
