/*
 * Holds a race's tunable settings as plain fields with defaults, each read and written through a
 * getter and setter pair. Jackson ignores unknown properties, so option input with extra keys
 * still loads.
 */
package com.ibm.coderally.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.concurrent.TimeUnit;

/**
 * The settings of a race, read from code_rally_options.txt.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CodeRallyOptions {
	/**
	 * Defaults of 20 ms here, 20 for movementTimestep and 0.02 s for engineTimeStepInSecs describe
	 * the same step, but each is set on its own and changing one leaves the others as they are.
	 */
	private long engineFrameTimeInMsecs = 20;
	private int videoStreamEveryNthFrame = 2;
	private long movementTimestep = 20;
	private boolean runRaceInRealTime = true;
	private float engineTimeStepInSecs = 0.02f;
	/**
	 * Ten minutes converted to nanoseconds is 600,000,000,000, which is too large for an int and
	 * needs a long.
	 */
	private long maxRaceTimeInNanos = TimeUnit.NANOSECONDS.convert(10, TimeUnit.MINUTES);
	private long userFacingClockPerFrameInMsecs = 20;
	/**
	 * Off by default; RemoteAgentRace switches it on.
	 */
	private boolean allowRemoteAI = false;
	private boolean bluemixHosted = false;

	public long getEngineFrameTimeInMsecs() {
		return engineFrameTimeInMsecs;
	}

	public void setEngineFrameTimeInMsecs(long engineFrameTimeInMsecs) {
		this.engineFrameTimeInMsecs = engineFrameTimeInMsecs;
	}

	public int getVideoStreamEveryNthFrame() {
		return videoStreamEveryNthFrame;
	}

	public void setVideoStreamEveryNthFrame(int videoStreamEveryNthFrame) {
		this.videoStreamEveryNthFrame = videoStreamEveryNthFrame;
	}

	public long getMovementTimestep() {
		return movementTimestep;
	}

	public void setMovementTimestep(long movementTimestep) {
		this.movementTimestep = movementTimestep;
	}

	public boolean isRunRaceInRealTime() {
		return runRaceInRealTime;
	}

	public void setRunRaceInRealTime(boolean runRaceInRealTime) {
		this.runRaceInRealTime = runRaceInRealTime;
	}

	public float getEngineTimeStepInSecs() {
		return engineTimeStepInSecs;
	}

	public void setEngineTimeStepInSecs(float engineTimeStepInSecs) {
		this.engineTimeStepInSecs = engineTimeStepInSecs;
	}

	public long getMaxRaceTimeInNanos() {
		return maxRaceTimeInNanos;
	}

	public void setMaxRaceTimeInNanos(long maxRaceTimeInNanos) {
		this.maxRaceTimeInNanos = maxRaceTimeInNanos;
	}

	public long getUserFacingClockPerFrameInMsecs() {
		return userFacingClockPerFrameInMsecs;
	}

	public void setUserFacingClockPerFrameInMsecs(long userFacingClockPerFrameInMsecs) {
		this.userFacingClockPerFrameInMsecs = userFacingClockPerFrameInMsecs;
	}

	public boolean isAllowRemoteAI() {
		return allowRemoteAI;
	}

	public void setAllowRemoteAI(boolean allowRemoteAI) {
		this.allowRemoteAI = allowRemoteAI;
	}

	/**
	 * Jackson treats getBluemixHosted as the getter of the property bluemixHosted, the same name
	 * as the setter.
	 */
	public boolean getBluemixHosted() {
		return bluemixHosted;
	}

	public void setBluemixHosted(boolean bluemixHosted) {
		this.bluemixHosted = bluemixHosted;
	}
}
