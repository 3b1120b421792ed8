/*
 * Jackson reads the two private fields directly because getter detection is off, giving JSON with
 * the keys ourCar and otherCar. The empty constructor lets Jackson create instances.
 */
package com.ibm.coderally.api.ai.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * An event about another car.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class ApiCallCarParam {
	private OurCarJson ourCar;
	private CarJson otherCar;

	public ApiCallCarParam() {
	}

	public ApiCallCarParam(OurCarJson ourCar, CarJson otherCar) {
		this.ourCar = ourCar;
		this.otherCar = otherCar;
	}
}
