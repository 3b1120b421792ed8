/*
 * Two PointJson ends, serialized from the fields as start and end. The empty constructor lets
 * Jackson create one from JSON.
 */
package com.ibm.coderally.api.ai.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * A checkpoint line from start to end.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class CheckPointJson {
	private PointJson start;
	private PointJson end;

	public CheckPointJson() {
	}

	public CheckPointJson(PointJson start, PointJson end) {
		this.start = start;
		this.end = end;
	}
}
