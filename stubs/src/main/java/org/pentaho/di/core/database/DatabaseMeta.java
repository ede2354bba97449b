package org.pentaho.di.core.database;

import java.util.List;

/** Stand-in for PDI's API: a named database connection of a transformation. */
public class DatabaseMeta {

	private String name;
	private String type;
	private String hostname;
	private String databaseName;
	private String port;
	private String username;
	private String password;

	public DatabaseMeta(String name, String type, String hostname, String databaseName, String port, String username, String password) {
		this.name = name;
		this.type = type;
		this.hostname = hostname;
		this.databaseName = databaseName;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	/**
	 * Only the POSTGRESQL type yields a driver class here and any other gives null, while PDI maps
	 * each type it supports to its driver.
	 */
	public String getDriverClass() {
		return "POSTGRESQL".equalsIgnoreCase(type) ? "org.postgresql.Driver" : null;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getDatabasePortNumberString() {
		return port;
	}

	public String getHostname() {
		return hostname;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public static DatabaseMeta findDatabase(List<DatabaseMeta> databases, String name) {
		for (DatabaseMeta database : databases) {
			if (database.getName().equalsIgnoreCase(name)) {
				return database;
			}
		}
		return null;
	}
}
