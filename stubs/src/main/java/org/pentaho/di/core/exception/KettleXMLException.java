package org.pentaho.di.core.exception;

/** Stand-in for PDI's API. */
public class KettleXMLException extends KettleException {

	public KettleXMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
