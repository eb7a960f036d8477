package com.drarito.api.tools;

/**
 * The content API answered 400 Bad Request.
 */
public class BadRequestException extends Exception {

	public BadRequestException() {
	}
}
