package org.pentaho.di.trans.step;

/** Stand-in for PDI's API: the run-time data of a step. */
public interface StepDataInterface {
}
