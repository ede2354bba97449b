/*
 * Declares fewer constructors than PDI's.
 */
package org.pentaho.di.core.exception;

/** Stand-in for PDI's API. */
public class KettleFileException extends KettleException {

	public KettleFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
