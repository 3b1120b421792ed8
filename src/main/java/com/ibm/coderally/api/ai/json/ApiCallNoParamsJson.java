/*
 * Serializes to a JSON object with the single key ourCar, which is read from the field because
 * getter detection is switched off.
 */
package com.ibm.coderally.api.ai.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * An event that carries only the agent's own car.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class ApiCallNoParamsJson {
	private OurCarJson ourCar;

	public ApiCallNoParamsJson() {
	}

	public ApiCallNoParamsJson(OurCarJson ourCar) {
		this.ourCar = ourCar;
	}
}
