/*
 * Filled through its three setters and serialized from its fields as ourCar, otherCars and
 * obstacles. With no explicit constructor, the default constructor is used, and any field that is
 * never set stays null.
 */
package com.ibm.coderally.api.ai.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * The time-step event: the agent's car, the other cars and the obstacles.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class ApiCallTimeStepParam {
	private OurCarJson ourCar;
	private CarJson[] otherCars;
	private EntityJson[] obstacles;

	public void setOurCar(OurCarJson ourCar) {
		this.ourCar = ourCar;
	}

	public void setOtherCars(CarJson[] otherCars) {
		this.otherCars = otherCars;
	}

	public void setObstacles(EntityJson[] obstacles) {
		this.obstacles = obstacles;
	}
}
