package com.ibm.coderally.api;

import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.track.Track;

import java.util.Arrays;

/**
 * Steering helpers for the default AI.
 */
public class AIUtils {
	/** The lanes lie at these fractions of the way from a checkpoint's start to its end. */
	private static final double[] LANES = { 0.25, 0.5, 0.75 };

	private AIUtils() {
	}

	public static void recalculateHeading(Car car) {
		recalculateHeading(car, 1.0);
	}

	/**
	 * Sets the car's acceleration and brake from how far it must turn to face its target: the
	 * sharper the turn, scaled by the factor, the more it brakes and the less it accelerates.
	 */
	public static void recalculateHeading(Car car, double factor) {
		double turn = Math.abs(car.calculateHeading(car.getTarget())) * factor;
		car.setBrakePercent((int) Math.max(0, Math.min(100, turn - 45)));
		car.setAccelerationPercent((int) Math.max(20, Math.min(100, 100 - turn / 1.8)));
	}

	/** The lane of the checkpoint nearest the position. */
	public static Point getClosestLane(CheckPoint checkpoint, Point position) {
		return getLanesByDistance(checkpoint, position)[0];
	}

	/** The second nearest lane of the checkpoint, to pass or avoid another car. */
	public static Point getAlternativeLane(CheckPoint checkpoint, Point position) {
		return getLanesByDistance(checkpoint, position)[1];
	}

	private static Point[] getLanesByDistance(CheckPoint checkpoint, Point position) {
		Point start = checkpoint.getStart();
		Point end = checkpoint.getEnd();
		Point[] lanes = new Point[LANES.length];
		for (int i = 0; i < LANES.length; i++) {
			lanes[i] = new Point(start.getX() + (end.getX() - start.getX()) * LANES[i],
					start.getY() + (end.getY() - start.getY()) * LANES[i]);
		}
		Arrays.sort(lanes, (a, b) -> Double.compare(a.getDistanceSquared(position), b.getDistanceSquared(position)));
		return lanes;
	}

	/**
	 * Whether other is ahead of car: more laps, or a later checkpoint, or the same checkpoint and
	 * nearer to it. The lap is counted when a car leaves the starting line, so the checkpoint at
	 * index 0, the starting line, counts as the last of a car's lap.
	 */
	public static boolean isCarAhead(Track track, Car car, Car other) {
		int carProgress = getProgress(track, car);
		int otherProgress = getProgress(track, other);
		if (carProgress != otherProgress) {
			return otherProgress > carProgress;
		}
		Point center = car.getCheckpoint().getCenter();
		return other.getPosition().getDistanceSquared(center) < car.getPosition().getDistanceSquared(center);
	}

	private static int getProgress(Track track, Car car) {
		int count = track.getCheckpoints().size();
		int index = track.getCheckpointIndex(car.getCheckpoint());
		return car.getLap() * count + (index == 0 ? count : index);
	}
}
