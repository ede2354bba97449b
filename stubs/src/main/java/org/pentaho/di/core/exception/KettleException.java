package org.pentaho.di.core.exception;

/** Stand-in for PDI's API: the error a step reports. */
public class KettleException extends Exception {

	public KettleException(String message, Throwable cause) {
		super(message, cause);
	}

	public KettleException(Throwable cause) {
		super(cause);
	}
}
