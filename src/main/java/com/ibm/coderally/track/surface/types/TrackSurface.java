package com.ibm.coderally.track.surface.types;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;

/**
 * Ground of tarmac, which counts as on track.
 */
public class TrackSurface extends Surface {
	public TrackSurface(BufferedImage mask) {
		super("TRACK", mask, 0, 0);
	}

	@Override
	public double getTractionModifier(RaceCar car) {
		return 0.5;
	}
}
