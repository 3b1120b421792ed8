/*
 * Copies the x and y floats of a JBox2D Vec2 when it is constructed, so later changes to that
 * vector do not reach this object.
 */
package com.ibm.coderally.api.ai.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import org.jbox2d.common.Vec2;

/**
 * A physics vector.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class Vec2Json {
	private float x;
	private float y;

	public Vec2Json(Vec2 v) {
		this.x = v.x;
		this.y = v.y;
	}
}
