package org.pentaho.di.core.row;

/** Stand-in for PDI's API: the name and type of a row field. */
public interface ValueMetaInterface {
	int TYPE_NUMBER = 1;
	int TYPE_STRING = 2;
	int TYPE_DATE = 3;
	int TYPE_BOOLEAN = 4;
	int TYPE_INTEGER = 5;
	int TYPE_BIGNUMBER = 6;

	String getName();

	int getType();
}
