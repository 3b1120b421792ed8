package com.ibm.coderally.entity.cars;

/**
 * The points a player spent on a car, and the physical values they give.
 */
public interface CarAttributes {
	/** The vehicle name, whose NAMEObject.json holds the body shape. */
	String getName();

	int getAccelerationPoints();

	int getWeightPoints();

	int getArmorPoints();

	int getTractionPoints();

	int getTurningPoints();

	int getTotalPoints();

	/** The pushing acceleration, scaled with the track. */
	double getAcceleration();

	/** The mass of the car's body. */
	double getWeight();

	double getTractionCoefficient();

	double getTurningDegrees();

	float getScale();

	void setScale(float scale);
}
