/*
 * Reads a car's point allocation from JSON with Jackson, filling the private fields directly
 * because getters are hidden from detection. It then derives physical values from those points on
 * each call. Scale starts at 1, can be read from JSON, and can be changed later through setScale.
 */
package com.ibm.coderally.entity.cars.attributes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.entity.cars.CarAttributes;

import java.io.IOException;
import java.io.InputStream;

/**
 * Car attributes read from JSON: a name and the points for acceleration, weight, armor,
 * traction and turning.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class JsonCarAttributes implements CarAttributes {
	private String name;
	private int acceleration;
	private int weight;
	private int armor;
	private int traction;
	private int turning;
	private float scale = 1.0f;

	public static JsonCarAttributes fromJson(InputStream stream) {
		ObjectMapper mapper = new ObjectMapper();
		// Unknown keys are ignored. Missing keys leave a field at 0, or leave scale at 1.0.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		try {
			return mapper.readValue(stream, JsonCarAttributes.class);
		} catch (IOException e) {
			// Read and parse failures are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getAccelerationPoints() {
		return acceleration;
	}

	@Override
	public int getWeightPoints() {
		return weight;
	}

	@Override
	public int getArmorPoints() {
		return armor;
	}

	@Override
	public int getTractionPoints() {
		return traction;
	}

	@Override
	public int getTurningPoints() {
		return turning;
	}

	@Override
	public int getTotalPoints() {
		// Sums all five point fields; for example, 20, 20, 10, 30 and 20 give 100.
		return acceleration + weight + armor + traction + turning;
	}

	@Override
	public double getAcceleration() {
		// Only acceleration is scaled; for example, 50 points at scale 0.5 give 50 / 10.0 * 0.5 =
		// 2.5.
		return acceleration / 10.0 * scale;
	}

	@Override
	public double getWeight() {
		// For example, 30 points give a mass of 3.0, whatever the scale.
		return weight / 10.0;
	}

	@Override
	public double getTractionCoefficient() {
		// For example, 75 points give a coefficient of 0.75.
		return traction / 100.0;
	}

	@Override
	public double getTurningDegrees() {
		// Integer multiply, widened to double; for example, 10 points give 40 degrees.
		return turning * 4;
	}

	@Override
	public float getScale() {
		return scale;
	}

	@Override
	public void setScale(float scale) {
		this.scale = scale;
	}
}
