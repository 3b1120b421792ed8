/*
 * Carries OurCarJson's fields plus an id. The object is filled through setters only, one property
 * at a time, and written from its fields, because Jackson's getter detection is off and no getters
 * exist.
 */
package com.ibm.coderally.api.ai.json;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * The state of another car in the race, with its id in the race's car list.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class CarJson {
	private int id;
	private int lap;
	private int place;
	private Vec2Json acceleration;
	private CheckPointJson checkpoint;
	private PointJson position;
	private double rotation;
	/**
	 * carBody is a free-form map, so its keys pass into the JSON unchanged.
	 */
	private Map<String, Object> carBody;
	private boolean destroyed;
	private int damage;
	private PointJson target;

	public void setId(int id) {
		this.id = id;
	}

	public void setLap(int lap) {
		this.lap = lap;
	}

	public void setPlace(int place) {
		this.place = place;
	}

	public void setAcceleration(Vec2Json acceleration) {
		this.acceleration = acceleration;
	}

	public void setCheckpoint(CheckPointJson checkpoint) {
		this.checkpoint = checkpoint;
	}

	public void setPosition(PointJson position) {
		this.position = position;
	}

	public void setRotation(double rotation) {
		this.rotation = rotation;
	}

	public void setCarBody(Map<String, Object> carBody) {
		this.carBody = carBody;
	}

	public void setDestroyed(boolean destroyed) {
		this.destroyed = destroyed;
	}

	public void setDamage(int damage) {
		this.damage = damage;
	}

	public void setTarget(PointJson target) {
		this.target = target;
	}
}
