package org.pentaho.di.repository;

/** Stand-in for PDI's API: the id of an object in a repository. */
public interface ObjectId {

	String getId();
}
