package com.ibm.coderally.geo;

/**
 * A mutable angle, kept in radians; 0 points up the screen and angles grow clockwise.
 */
public class Rotation {
	private double radians;

	/** @param degrees the starting angle in degrees */
	public Rotation(double degrees) {
		this.radians = Math.toRadians(degrees);
	}

	public double getDegrees() {
		double degrees = Math.toDegrees(radians) % 360;
		return degrees < 0 ? degrees + 360 : degrees;
	}

	public double getRadians() {
		return radians;
	}

	public void setRadians(double radians) {
		this.radians = radians;
	}

	/** Turns this rotation further by the given radians. */
	public void rotate(double radians) {
		this.radians += radians;
	}

	public double toJson() {
		return radians;
	}
}
