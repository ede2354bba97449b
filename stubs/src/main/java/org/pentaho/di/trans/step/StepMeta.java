package org.pentaho.di.trans.step;

/** Stand-in for PDI's API: a step of a transformation, here only its name. */
public class StepMeta {

	private String name;

	public StepMeta(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
