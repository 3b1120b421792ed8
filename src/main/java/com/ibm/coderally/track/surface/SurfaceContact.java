package com.ibm.coderally.track.surface;

/**
 * How much of a car, from 0 to 1, touches a surface.
 */
public class SurfaceContact {
	private final Surface surface;
	private final double contactPercentage;

	public SurfaceContact(Surface surface, double contactPercentage) {
		this.surface = surface;
		this.contactPercentage = contactPercentage;
	}

	public Surface getSurface() {
		return surface;
	}

	public double getContactPercentage() {
		return contactPercentage;
	}
}
