package com.ibm.coderally.graphics;

import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;

import java.awt.image.BufferedImage;

/**
 * Something drawn on the track: its image centred on its position and turned by its rotation.
 */
public interface Renderable {
	/** The centre of the image in track pixels. */
	Point getPosition();

	Rotation getRotation();

	float getOpacity();

	BufferedImage getImage();

	/** The resource path of the image, or null for an image made at run time. */
	String getImageURL();
}
