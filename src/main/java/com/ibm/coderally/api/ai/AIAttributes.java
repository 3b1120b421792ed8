/*
 * Bundles four strategy choices for the default AI, covering checkpoints, going off track, nearby
 * opponents and the race start. Each choice has a default and a getter and setter pair, and
 * toString lists every field by reflection.
 */
package com.ibm.coderally.api.ai;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The strategies that the default AI follows for a car.
 */
public class AIAttributes {
	/**
	 * Defaults: accelerate at checkpoints and off track, ignore nearby opponents, and make a fast
	 * start.
	 */
	private CheckpointAI checkpointAI = CheckpointAI.ACCELERATE;
	private OffTrackAI offtrackAI = OffTrackAI.ACCELERATE;
	private OpponentInProximityAI opponentAI = OpponentInProximityAI.IGNORE;
	private RaceStartAI startAI = RaceStartAI.FAST_START;

	public CheckpointAI getCheckpointAI() {
		return checkpointAI;
	}

	public void setCheckpointAI(CheckpointAI checkpointAI) {
		this.checkpointAI = checkpointAI;
	}

	public OffTrackAI getOfftrackAI() {
		return offtrackAI;
	}

	public void setOfftrackAI(OffTrackAI offtrackAI) {
		this.offtrackAI = offtrackAI;
	}

	public OpponentInProximityAI getOpponentAI() {
		return opponentAI;
	}

	public void setOpponentAI(OpponentInProximityAI opponentAI) {
		this.opponentAI = opponentAI;
	}

	public RaceStartAI getStartAI() {
		return startAI;
	}

	public void setStartAI(RaceStartAI startAI) {
		this.startAI = startAI;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
