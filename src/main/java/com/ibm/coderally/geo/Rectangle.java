package com.ibm.coderally.geo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.Random;

/**
 * An axis-aligned area of the track, read from track.json as x, y, width and height.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class Rectangle {
	private double x;
	private double y;
	private double width;
	private double height;

	/** A point drawn uniformly inside this area. */
	public Point getRandomPoint(Random random) {
		return new Point(x + random.nextDouble() * width, y + random.nextDouble() * height);
	}
}
