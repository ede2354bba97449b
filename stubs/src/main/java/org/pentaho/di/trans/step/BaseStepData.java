package org.pentaho.di.trans.step;

/** Stand-in for PDI's API: base of the run-time data of a step. */
public class BaseStepData {
}
