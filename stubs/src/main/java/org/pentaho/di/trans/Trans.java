package org.pentaho.di.trans;

/** Stand-in for PDI's API: a running transformation; the runner plays its part. */
public class Trans {
}
