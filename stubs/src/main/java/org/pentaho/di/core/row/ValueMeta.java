package org.pentaho.di.core.row;

/** Stand-in for PDI's API: the name and type of a row field. */
public class ValueMeta implements ValueMetaInterface {

	private String name;
	private int type;

	public ValueMeta(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
