package com.ibm.coderally.entity;

import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;

/**
 * A thing on the track: a car or an obstacle.
 */
public interface Entity {
	Point getPosition();

	Rotation getRotation();

	Dimension getSize();

	/** The scale the entity's image is drawn at. */
	float getScale();
}
