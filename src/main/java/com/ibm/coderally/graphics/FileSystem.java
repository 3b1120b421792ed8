package com.ibm.coderally.graphics;

import java.io.InputStream;

/**
 * Where the race's resources (car shapes, sprites, lights) are read from.
 */
public interface FileSystem {
	/** The resource at a path that starts with "/", or null when there is none. */
	InputStream getResourceAsStream(String path);
}
