package org.pentaho.di.trans.step;

import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.trans.TransMeta;

/** Stand-in for PDI's API: base of step settings. */
public class BaseStepMeta implements Cloneable {

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A step without a dialog keeps this. */
	public StepDialogInterface getDialog(Shell shell, StepMetaInterface meta, TransMeta transMeta, String name) {
		return null;
	}
}
