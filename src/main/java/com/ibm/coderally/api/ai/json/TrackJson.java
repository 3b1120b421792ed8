/*
 * Pairs TrackDataJson with the track's name, written as the keys name and data. The empty
 * constructor lets Jackson create instances.
 */
package com.ibm.coderally.api.ai.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * A track's name and data.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class TrackJson {
	private String name;
	private TrackDataJson data;

	public TrackJson() {
	}

	public TrackJson(String name, TrackDataJson data) {
		this.name = name;
		this.data = data;
	}
}
