package com.ibm.coderally.api;

import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.track.Track;

/**
 * A CarListener that keeps the car and track it was initialised with.
 */
public abstract class AbstractCarListener implements CarListener {
	private Car car;
	private Track track;

	@Override
	public void init(Car car, Track track) {
		this.car = car;
		this.track = track;
	}

	@Override
	public void onObstacleCollision(Obstacle obstacle) {
	}

	public Car getCar() {
		return car;
	}

	public Track getTrack() {
		return track;
	}
}
