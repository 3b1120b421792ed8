/*
 * Gathers race-start data for one agent: an array of per-car ids and sizes, that agent's own car
 * state, size, attributes and attribute scale, the track, and the obstacle list. Each part is set
 * through its own setter, and the whole object is written from its fields.
 */
package com.ibm.coderally.api.ai.json;

import com.ibm.coderally.entity.cars.attributes.JsonCarAttributes;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * What an agent is told when the race starts.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class InitialRaceHeaderJson {
	/**
	 * An array of InitialCarJson entries, while the ourCar fields below describe only the
	 * receiving agent's car.
	 */
	private InitialCarJson[] initialCarData;
	private OurCarJson ourCarData;
	private Map<String, Double> ourCarSize;
	private TrackJson track;
	/**
	 * The same JsonCarAttributes type that RemoteAgentRace loads from /cars/<vehicle>.json.
	 */
	private JsonCarAttributes ourCarAttributes;
	private float ourCarAttributeScale;
	private List<InitialObstacleJson> obstacles;

	public void setInitialCarData(InitialCarJson[] initialCarData) {
		this.initialCarData = initialCarData;
	}

	public void setOurCarData(OurCarJson ourCarData) {
		this.ourCarData = ourCarData;
	}

	public void setOurCarSize(Map<String, Double> ourCarSize) {
		this.ourCarSize = ourCarSize;
	}

	public void setTrack(TrackJson track) {
		this.track = track;
	}

	public void setOurCarAttributes(JsonCarAttributes ourCarAttributes) {
		this.ourCarAttributes = ourCarAttributes;
	}

	public void setOurCarAttributeScale(float ourCarAttributeScale) {
		this.ourCarAttributeScale = ourCarAttributeScale;
	}

	public void setObstacles(List<InitialObstacleJson> obstacles) {
		this.obstacles = obstacles;
	}
}
