/*
 * Forwards each CarListener event to the wrapped listener, routing every one through the call
 * hook. Subclasses can therefore act around each call, for example to time it. The base hook runs
 * the event at once on the caller's thread.
 */
package com.ibm.coderally.api.internal;

import com.ibm.coderally.api.CarListener;
import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.track.Track;

/**
 * Passes every event on to the listener it wraps.
 */
public class WrappedCarListener implements CarListener {
	private final CarListener listener;

	public WrappedCarListener(CarListener listener) {
		this.listener = listener;
	}

	public CarListener getListener() {
		return listener;
	}

	/** Runs one call into the wrapped listener; subclasses may measure it. */
	protected void call(Runnable event) {
		// Runs synchronously, so any exception from the wrapped listener reaches whoever raised
		// the event.
		event.run();
	}

	@Override
	public void init(Car car, Track track) {
		// The lambda captures car and track, so the wrapped listener receives the same objects.
		call(() -> listener.init(car, track));
	}

	@Override
	public void onRaceStart() {
		call(() -> listener.onRaceStart());
	}

	@Override
	public void onCheckpointUpdated(CheckPoint oldCheckpoint) {
		call(() -> listener.onCheckpointUpdated(oldCheckpoint));
	}

	@Override
	public void onCarCollision(Car other) {
		call(() -> listener.onCarCollision(other));
	}

	@Override
	public void onObstacleCollision(Obstacle obstacle) {
		call(() -> listener.onObstacleCollision(obstacle));
	}

	@Override
	public void onOffTrack() {
		call(() -> listener.onOffTrack());
	}

	@Override
	public void onOnTrack() {
		call(() -> listener.onOnTrack());
	}

	@Override
	public void onStalled() {
		call(() -> listener.onStalled());
	}

	@Override
	public void onOpponentInProximity(Car other) {
		call(() -> listener.onOpponentInProximity(other));
	}

	@Override
	public void onObstacleInProximity(Obstacle obstacle) {
		call(() -> listener.onObstacleInProximity(obstacle));
	}

	@Override
	public void onTimeStep() {
		call(() -> listener.onTimeStep());
	}

	@Override
	public void onVehicleDestruction() {
		call(() -> listener.onVehicleDestruction());
	}
}
