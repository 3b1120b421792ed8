package com.ibm.coderally.geo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.ibm.coderally.api.ai.json.CheckPointJson;

/**
 * A line across the track from start to end that the cars drive through in turn.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class CheckPoint {
	private Point start;
	private Point end;

	public Point getStart() {
		return start;
	}

	public Point getEnd() {
		return end;
	}

	public Point getCenter() {
		return new Point((start.getX() + end.getX()) / 2, (start.getY() + end.getY()) / 2);
	}

	/**
	 * Where a car at the given position and rotation would cross this line if it kept its
	 * heading, kept between start and end. A heading parallel to the line gives the centre.
	 */
	public Point getIntersectionPoint(Rotation rotation, Point position) {
		double heading = rotation.getRadians() - Math.PI / 2;
		double dx = Math.cos(heading);
		double dy = Math.sin(heading);
		double lx = end.getX() - start.getX();
		double ly = end.getY() - start.getY();
		double denominator = lx * dy - ly * dx;
		if (Math.abs(denominator) < 1e-9) {
			return getCenter();
		}
		double t = ((position.getX() - start.getX()) * dy - (position.getY() - start.getY()) * dx) / denominator;
		t = Math.max(0, Math.min(1, t));
		return new Point(start.getX() + t * lx, start.getY() + t * ly);
	}

	public CheckPointJson toJson() {
		return new CheckPointJson(start.toJson(), end.toJson());
	}
}
