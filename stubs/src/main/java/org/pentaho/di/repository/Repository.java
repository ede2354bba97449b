package org.pentaho.di.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.database.DatabaseMeta;

/** Stand-in for PDI's API: a repository that keeps step attributes in memory. */
public class Repository {

	private Map<String, String> attributes = new HashMap<String, String>();

	private String key(ObjectId id_step, int nr, String code) {
		return id_step.getId() + "/" + nr + "/" + code;
	}

	/**
	 * Unlike a PDI repository, this keys values by step, number and code only, ignoring the
	 * transformation id.
	 */
	public void saveStepAttribute(ObjectId id_transformation, ObjectId id_step, int nr, String code, String value) {
		attributes.put(key(id_step, nr, code), value);
	}

	public void saveStepAttribute(ObjectId id_transformation, ObjectId id_step, String code, String value) {
		saveStepAttribute(id_transformation, id_step, 0, code, value);
	}

	public void saveStepAttribute(ObjectId id_transformation, ObjectId id_step, String code, boolean value) {
		saveStepAttribute(id_transformation, id_step, 0, code, value ? "Y" : "N");
	}

	public String getStepAttributeString(ObjectId id_step, int nr, String code) {
		return attributes.get(key(id_step, nr, code));
	}

	public String getStepAttributeString(ObjectId id_step, String code) {
		return getStepAttributeString(id_step, 0, code);
	}

	public boolean getStepAttributeBoolean(ObjectId id_step, String code) {
		return "Y".equals(getStepAttributeString(id_step, code));
	}

	/** How many numbered values of the code the step holds, from number 0 on. */
	public int countNrStepAttributes(ObjectId id_step, String code) {
		// Counting stops at the first unused number, so values saved past a gap are missed.
		int nr = 0;
		while (attributes.containsKey(key(id_step, nr, code))) {
			nr++;
		}
		return nr;
	}

	/** Keeps the connection by its name. */
	public void saveDatabaseMetaStepAttribute(ObjectId id_transformation, ObjectId id_step, String code, DatabaseMeta database) {
		saveStepAttribute(id_transformation, id_step, code, database == null ? null : database.getName());
	}

	public DatabaseMeta loadDatabaseMetaFromStepAttribute(ObjectId id_step, String code, List<DatabaseMeta> databases) {
		return DatabaseMeta.findDatabase(databases, getStepAttributeString(id_step, code));
	}
}
