package com.ibm.coderally.api;

import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.track.Track;

/**
 * The events that a car's AI hears during a race.
 */
public interface CarListener {
	/** Called once before the race with the car this listener drives and the track. */
	void init(Car car, Track track);

	void onRaceStart();

	/** The car reached its checkpoint; the car now aims at the next one. */
	void onCheckpointUpdated(CheckPoint oldCheckpoint);

	void onCarCollision(Car other);

	void onObstacleCollision(Obstacle obstacle);

	void onOffTrack();

	void onOnTrack();

	void onStalled();

	void onOpponentInProximity(Car other);

	void onObstacleInProximity(Obstacle obstacle);

	/** Called every frame before the car moves. */
	void onTimeStep();

	void onVehicleDestruction();
}
