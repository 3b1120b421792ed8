package com.ibm.coderally.entity.cars;

import com.ibm.coderally.api.ai.AIAttributes;
import com.ibm.coderally.entity.Entity;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.graphics.Renderable;

import org.jbox2d.common.Vec2;

/**
 * A car as its AI sees it.
 */
public interface Car extends Entity, Renderable {
	/** The largest turn, in degrees, the car can make at the given acceleration percent. */
	double calculateMaximumTurning(int acceleration);

	/** The turn, in degrees from -180 to 180, that would face the car at the point. */
	double calculateHeading(Point point);

	int getDamage();

	CheckPoint getCheckpoint();

	int getAccelerationPercent();

	void setAccelerationPercent(int percent);

	int getBrakePercent();

	void setBrakePercent(int percent);

	CarAttributes getAttributes();

	Vec2 getVelocity();

	Vec2 getAcceleration();

	boolean isRacing();

	Point getTarget();

	void setTarget(Point target);

	CarBody getCarBody();

	int getLap();

	AIAttributes getAI();

	String getUser();

	boolean isDestroyed();
}
