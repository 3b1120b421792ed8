/*
 * Gives an obstacle a dynamic box body in the physics world so cars can hit and push it. The box
 * is sized from the obstacle's scaled image. Pixel positions and sizes are divided by
 * RaceCar.SCALE_BOX_TO_GAME to get physics units. The base class moves the obstacle to follow this
 * body on each timestep.
 */
package com.ibm.coderally.entity.obstacle;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.geo.Point;

import java.awt.image.BufferedImage;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

/**
 * A heavy obstacle that cars crash into and can shove along the ground.
 */
public class HardObstacle extends Obstacle {
	public HardObstacle(World world, BufferedImage image, String imageURL, Point position, float scale) {
		// The super constructor sets the scaled size that the box below is built from; this
		// obstacle has no surface.
		super(image, imageURL, position, scale, null);
		BodyDef def = new BodyDef();
		def.type = BodyType.DYNAMIC;
		def.position.set((float) position.getX() / RaceCar.SCALE_BOX_TO_GAME, (float) position.getY() / RaceCar.SCALE_BOX_TO_GAME);
		// High linear and angular damping bring a shoved obstacle to rest quickly.
		def.linearDamping = 4f;
		def.angularDamping = 4f;
		body = world.createBody(def);
		PolygonShape shape = new PolygonShape();
		// setAsBox takes half extents, hence the division by 2 before the unit conversion.
		shape.setAsBox((float) getSize().getWidth() / 2 / RaceCar.SCALE_BOX_TO_GAME, (float) getSize().getHeight() / 2 / RaceCar.SCALE_BOX_TO_GAME);
		FixtureDef fixture = new FixtureDef();
		fixture.shape = shape;
		fixture.density = 2f;
		fixture.friction = 0.5f;
		body.createFixture(fixture);
		// Links the body back to this obstacle.
		body.setUserData(this);
	}

	public Body getBody() {
		return body;
	}
}
