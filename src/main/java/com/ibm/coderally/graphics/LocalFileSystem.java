/*
 * Resolves each resource path against the classpath; a leading slash makes the path absolute
 * rather than package-relative.
 */
package com.ibm.coderally.graphics;

import java.io.InputStream;

/**
 * Reads resources from the classpath.
 */
public class LocalFileSystem implements FileSystem {
	@Override
	public InputStream getResourceAsStream(String path) {
		return LocalFileSystem.class.getResourceAsStream(path);
	}
}
