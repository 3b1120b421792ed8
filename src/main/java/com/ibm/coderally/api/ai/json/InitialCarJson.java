/*
 * Written from its fields as carId and size, both filled through setters. size is a map of named
 * doubles, so its keys appear verbatim in the JSON.
 */
package com.ibm.coderally.api.ai.json;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * A car's id and size in the race header.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class InitialCarJson {
	private int carId;
	private Map<String, Double> size;

	public void setCarId(int carId) {
		this.carId = carId;
	}

	public void setSize(Map<String, Double> size) {
		this.size = size;
	}
}
