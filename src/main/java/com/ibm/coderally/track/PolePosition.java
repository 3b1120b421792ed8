package com.ibm.coderally.track;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.ibm.coderally.api.ai.json.PolePositionJson;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;

/**
 * A starting place on the grid, read from track.json as x, y and a rotation in degrees.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class PolePosition {
	private double x;
	private double y;
	private double rotation;

	public Point getPosition() {
		return new Point(x, y);
	}

	public Rotation getRotation() {
		return new Rotation(rotation);
	}

	public PolePositionJson toJson() {
		return new PolePositionJson(getPosition().toJson(), rotation);
	}
}
