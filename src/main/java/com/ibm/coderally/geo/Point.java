/*
 * Holds an immutable 2-D point in doubles, which Jackson reads through the annotated constructor.
 * Moving returns a new point. Distance is squared, heading is in degrees, and equality compares
 * exact coordinates.
 */
package com.ibm.coderally.geo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.coderally.api.ai.json.PointJson;

/**
 * An immutable point in track pixels.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class Point {
	private final double x;
	private final double y;

	@JsonCreator
	public Point(@JsonProperty("x") double x, @JsonProperty("y") double y) {
		this.x = x;
		this.y = y;
	}

	public Point(PointJson json) {
		this(json.getX(), json.getY());
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public int getIntX() {
		// The cast truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
		return (int) x;
	}

	public int getIntY() {
		return (int) y;
	}

	/** Returns a new point moved by the given amounts. */
	public Point move(double dx, double dy) {
		return new Point(x + dx, y + dy);
	}

	/**
	 * Skips the square root, so compare the result against a squared radius; for example, points 3
	 * and 4 apart give 25.
	 */
	public double getDistanceSquared(Point other) {
		double dx = other.x - x;
		double dy = other.y - y;
		return dx * dx + dy * dy;
	}

	/** The heading from this point to the other in degrees, 0 along +x, from 0 up to 360. */
	public double getHeadingTo(Point other) {
		// atan2 gives -180 to 180, and negative values are shifted up; for example, from (0,0) to
		// (0,-1), -90 becomes 270.
		double degrees = Math.toDegrees(Math.atan2(other.y - y, other.x - x));
		return degrees < 0 ? degrees + 360 : degrees;
	}

	public PointJson toJson() {
		return new PointJson(x, y);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Point)) {
			return false;
		}
		Point p = (Point) o;
		// Exact comparison with no tolerance, so values reached by different arithmetic may not be
		// equal.
		return p.x == x && p.y == y;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 31 + Double.hashCode(y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
