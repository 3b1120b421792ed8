/*
 * Serialized from its fields with getters disabled, giving the keys ourCar and previousCheckpoint.
 * The empty constructor lets Jackson create instances, and the two-argument one fills both fields
 * at once.
 */
package com.ibm.coderally.api.ai.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * The checkpoint-updated event, with the checkpoint just passed.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class ApiCallCheckPointParam {
	private OurCarJson ourCar;
	private CheckPointJson previousCheckpoint;

	public ApiCallCheckPointParam() {
	}

	public ApiCallCheckPointParam(OurCarJson ourCar, CheckPointJson previousCheckpoint) {
		this.ourCar = ourCar;
		this.previousCheckpoint = previousCheckpoint;
	}
}
