/*
 * Dirt ground whose mask sits at the origin, adding a fixed 0.2 to traction whatever the car.
 */
package com.ibm.coderally.track.surface.types;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;

/**
 * Ground of dirt.
 */
public class DirtSurface extends Surface {
	public DirtSurface(BufferedImage mask) {
		super("DIRT", mask, 0, 0);
	}

	@Override
	public double getTractionModifier(RaceCar car) {
		return 0.2;
	}
}
