/*
 * Holds an immutable width and height and can give them as a map ready for JSON.
 */
package com.ibm.coderally.geo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A width and height in pixels.
 */
public class Dimension {
	private final double width;
	private final double height;

	public Dimension(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public Map<String, Double> toJson() {
		// A linked map keeps width before height in the output.
		Map<String, Double> result = new LinkedHashMap<String, Double>();
		result.put("width", width);
		result.put("height", height);
		return result;
	}
}
