package org.pentaho.di.trans.step;

/** Stand-in for PDI's API: a step's settings dialog; open() returns the step name, or null on cancel. */
public interface StepDialogInterface {

	String open();
}
