package org.pentaho.di.core;

import org.pentaho.di.trans.step.StepMeta;

/** Stand-in for PDI's API: a remark of a step check. */
public class CheckResult implements CheckResultInterface {

	private int type;
	private String text;

	public CheckResult(int type, String text, StepMeta stepMeta) {
		this.type = type;
		this.text = text;
	}

	public int getType() {
		return type;
	}

	public String getText() {
		return text;
	}
}
