/*
 * Holds one process-wide image cache keyed by string, which every caller shares through
 * getInstance. It is backed by a ConcurrentHashMap, so threads may read and write it at the same
 * time. Entries are never removed.
 */
package com.ibm.coderally.graphics;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The images loaded so far, shared by key.
 */
public class BufferedImageSingleton {
	private static final BufferedImageSingleton instance = new BufferedImageSingleton();

	/**
	 * ConcurrentHashMap rejects nulls, so getImage(null) and putImage with a null key or image
	 * throw NullPointerException.
	 */
	private final Map<String, BufferedImage> images = new ConcurrentHashMap<String, BufferedImage>();

	private BufferedImageSingleton() {
	}

	public static BufferedImageSingleton getInstance() {
		return instance;
	}

	/** The cached image, or null. */
	public BufferedImage getImage(String key) {
		return images.get(key);
	}

	public void putImage(String key, BufferedImage image) {
		images.put(key, image);
	}
}
