package org.pentaho.di.core;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Stand-in for PDI's API: constants and helpers. */
public class Const {

	public static String getStackTracker(Throwable e) {
		StringWriter stringWriter = new StringWriter();
		e.printStackTrace(new PrintWriter(stringWriter));
		return stringWriter.toString();
	}
}
