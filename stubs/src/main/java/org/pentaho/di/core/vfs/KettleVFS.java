package org.pentaho.di.core.vfs;

import java.io.File;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.VFS;
import org.pentaho.di.core.exception.KettleFileException;

/** Stand-in for PDI's API: file names through commons-vfs, relative ones from the working directory. */
public class KettleVFS {

	public static FileObject getFileObject(String name) throws KettleFileException {
		try {
			return VFS.getManager().resolveFile(new File("").getAbsoluteFile(), name);
		} catch (FileSystemException e) {
			throw new KettleFileException("Unable to get VFS file object for " + name, e);
		}
	}
}
