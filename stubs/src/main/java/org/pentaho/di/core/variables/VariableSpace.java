package org.pentaho.di.core.variables;

/** Stand-in for PDI's API: resolves ${NAME} variables in a setting. */
public interface VariableSpace {

	String environmentSubstitute(String text);
}
