package org.pentaho.di.core;

/** Stand-in for PDI's API: one remark of a step check. */
public interface CheckResultInterface {
	int TYPE_RESULT_OK = 1;
	int TYPE_RESULT_ERROR = 4;

	int getType();

	String getText();
}
