package org.pentaho.di.core;

/** Stand-in for PDI's API: a sequence counter of a transformation. */
public class Counter {
}
