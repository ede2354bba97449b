package org.pentaho.di.core.database;

/** Stand-in for PDI's API: an open database; only its type is used. */
public class Database {
}
