/*
 * Serialized from its fields as id, position and rotation. ObstacleWrapper's toJson builds one
 * through the three-argument constructor, and the empty constructor lets Jackson create instances.
 */
package com.ibm.coderally.api.ai.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * An obstacle's id, position and rotation.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class EntityJson {
	private int id;
	private PointJson position;
	private double rotation;

	public EntityJson() {
	}

	public EntityJson(int id, PointJson position, double rotation) {
		this.id = id;
		this.position = position;
		this.rotation = rotation;
	}
}
