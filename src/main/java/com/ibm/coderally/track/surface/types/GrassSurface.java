/*
 * Grass ground whose mask sits at the origin, adding a fixed 0.1 to traction for any car.
 */
package com.ibm.coderally.track.surface.types;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;

/**
 * Ground of grass.
 */
public class GrassSurface extends Surface {
	public GrassSurface(BufferedImage mask) {
		super("GRASS", mask, 0, 0);
	}

	@Override
	public double getTractionModifier(RaceCar car) {
		return 0.1;
	}
}
