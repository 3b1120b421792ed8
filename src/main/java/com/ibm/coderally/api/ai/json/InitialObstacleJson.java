/*
 * Describes one obstacle with an id, scale, size, position, rotation and surface, serialized
 * directly from the fields. Each field has a setter and none has a getter.
 */
package com.ibm.coderally.api.ai.json;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * An obstacle in the race header.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class InitialObstacleJson {
	private int id;
	private float scale;
	/**
	 * size is a map of named doubles, so its keys reach the JSON exactly as they are put in.
	 */
	private Map<String, Double> size;
	private PointJson position;
	private double rotation;
	/**
	 * surface is free text and is passed through as given.
	 */
	private String surface;

	public void setId(int id) {
		this.id = id;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setSize(Map<String, Double> size) {
		this.size = size;
	}

	public void setPosition(PointJson position) {
		this.position = position;
	}

	public void setRotation(double rotation) {
		this.rotation = rotation;
	}

	public void setSurface(String surface) {
		this.surface = surface;
	}
}
