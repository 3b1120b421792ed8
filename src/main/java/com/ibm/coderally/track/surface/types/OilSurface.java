/*
 * Oil ground whose mask sits at the origin or at given offsets; it takes a fixed 0.3 off traction
 * for every car.
 */
package com.ibm.coderally.track.surface.types;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;

/**
 * A slick of oil, on which cars lose grip.
 */
public class OilSurface extends Surface {
	public OilSurface(BufferedImage mask) {
		this(mask, 0, 0);
	}

	public OilSurface(BufferedImage mask, int xOffset, int yOffset) {
		super("OIL", mask, xOffset, yOffset);
	}

	@Override
	public double getTractionModifier(RaceCar car) {
		return -0.3;
	}
}
