/*
 * Declares far fewer methods than PDI's StepInterface.
 */
package org.pentaho.di.trans.step;

import org.pentaho.di.core.exception.KettleException;

/** Stand-in for PDI's API: a running step. */
public interface StepInterface extends Runnable {

	boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException;

	boolean init(StepMetaInterface smi, StepDataInterface sdi);

	void dispose(StepMetaInterface smi, StepDataInterface sdi);
}
