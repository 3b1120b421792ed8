/*
 * Serialized from its fields as position and rotation. There are no getters, so the values are
 * read only through the JSON.
 */
package com.ibm.coderally.api.ai.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * A starting position and its rotation in degrees.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class PolePositionJson {
	private PointJson position;
	private double rotation;

	public PolePositionJson() {
	}

	public PolePositionJson(PointJson position, double rotation) {
		this.position = position;
		this.rotation = rotation;
	}
}
