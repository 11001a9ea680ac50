/*
 * Checked exception that carries only a message string.
 */
package com.valmefen.gyoa.trans;

@SuppressWarnings("serial")
public class ServerException extends Exception {
	public ServerException(String msg) {
		super(msg);
	}
}
