package com.ibm.coderally.track.surface;

import com.ibm.coderally.entity.cars.RaceCar;

import java.awt.image.BufferedImage;

/**
 * A kind of ground on the track. Its mask is black where the ground lies, placed at the offsets.
 */
public abstract class Surface {
	private final String name;
	private final BufferedImage mask;
	private final int xOffset;
	private final int yOffset;

	protected Surface(String name, BufferedImage mask, int xOffset, int yOffset) {
		this.name = name;
		this.mask = mask;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}

	public String getName() {
		return name;
	}

	public BufferedImage getMask() {
		return mask;
	}

	public int getXOffset() {
		return xOffset;
	}

	public int getYOffset() {
		return yOffset;
	}

	/** What this ground adds to a car's traction; less than zero makes it slide. */
	public abstract double getTractionModifier(RaceCar car);

	public String toJson() {
		return name;
	}
}
