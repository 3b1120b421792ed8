/*
 * Pairs the agent's car with an obstacle's id, position and rotation. Jackson reads the private
 * fields, so the JSON keys are ourCar and obstacle.
 */
package com.ibm.coderally.api.ai.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * An event about an obstacle.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class ApiCallObstacleParam {
	private OurCarJson ourCar;
	private EntityJson obstacle;

	public ApiCallObstacleParam() {
	}

	public ApiCallObstacleParam(OurCarJson ourCar, EntityJson obstacle) {
		this.ourCar = ourCar;
		this.obstacle = obstacle;
	}
}
