/*
 * Collects a track's data for agents: scale, wall offsets, maximum car count, obstacle types,
 * starting line, pole positions and checkpoints. Each is set by its own setter and serialized from
 * the fields, with TrackBoundariesJson nested as offsets.
 */
package com.ibm.coderally.api.ai.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * The track data that agents are told.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class TrackDataJson {
	private float scale;
	private TrackBoundariesJson offsets;
	private int maxCars;
	private String[] obstacleTypes;
	/**
	 * The starting line uses the same CheckPointJson form as the checkpoints, a start point and an
	 * end point.
	 */
	private CheckPointJson startingLine;
	private PolePositionJson[] polePositions;
	private CheckPointJson[] checkpoints;

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setOffsets(TrackBoundariesJson offsets) {
		this.offsets = offsets;
	}

	public void setMaxCars(int maxCars) {
		this.maxCars = maxCars;
	}

	public void setObstacleTypes(String[] obstacleTypes) {
		this.obstacleTypes = obstacleTypes;
	}

	public void setStartingLine(CheckPointJson startingLine) {
		this.startingLine = startingLine;
	}

	public void setPolePositions(PolePositionJson[] polePositions) {
		this.polePositions = polePositions;
	}

	public void setCheckpoints(CheckPointJson[] checkpoints) {
		this.checkpoints = checkpoints;
	}

	/** The distances of the track's walls from its edges. */
	@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
	public static class TrackBoundariesJson {
		/**
		 * Four int edges that serialize as top, right, bottom and left inside offsets.
		 */
		private int top;
		private int right;
		private int bottom;
		private int left;

		public void setTop(int top) {
			this.top = top;
		}

		public void setRight(int right) {
			this.right = right;
		}

		public void setBottom(int bottom) {
			this.bottom = bottom;
		}

		public void setLeft(int left) {
			this.left = left;
		}
	}
}
