package org.pentaho.di.trans;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.database.DatabaseMeta;

/** Stand-in for PDI's API: a transformation, here only its connections. */
public class TransMeta {

	private List<DatabaseMeta> databases = new ArrayList<DatabaseMeta>();

	public List<DatabaseMeta> getDatabases() {
		return databases;
	}
}
