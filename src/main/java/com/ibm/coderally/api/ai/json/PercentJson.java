/*
 * Has no setter, so Jackson fills percent through the field when reading JSON, and getPercent
 * exposes the value to Java.
 */
package com.ibm.coderally.api.ai.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * A percentage from 0 to 1 sent by an agent.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class PercentJson {
	private double percent;

	public double getPercent() {
		return percent;
	}
}
