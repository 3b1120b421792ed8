/*
 * Water ground whose mask sits at the origin, adding a fixed 0.05 to traction, less than grass or
 * dirt.
 */
package com.ibm.coderally.track.surface.types;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;

/**
 * Ground of water.
 */
public class WaterSurface extends Surface {
	public WaterSurface(BufferedImage mask) {
		super("WATER", mask, 0, 0);
	}

	@Override
	public double getTractionModifier(RaceCar car) {
		return 0.05;
	}
}
