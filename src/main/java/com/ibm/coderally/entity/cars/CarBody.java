package com.ibm.coderally.entity.cars;

import com.ibm.coderally.api.ai.json.Vec2Json;
import com.ibm.coderally.track.internal.ObjectBodyLoader;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jbox2d.common.MathUtils;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

/**
 * A car's body in the physics world. The car's nose points along its local -y axis.
 */
public class CarBody {
	/** Slowing per second that rolling and air give at full traction. */
	private static final float ROLLING_DRAG = 0.8f;
	/** Slowing per second that full brakes add. */
	private static final float BRAKE_DRAG = 4f;

	private final Body body;
	private float tractionModifier = 1f;

	public CarBody(World world, ObjectBodyLoader loader, Vec2 position, float scale, CarAttributes attributes) {
		BodyDef def = new BodyDef();
		def.type = BodyType.DYNAMIC;
		def.position.set(position);
		def.angularDamping = 2f;
		body = world.createBody(def);
		FixtureDef fixture = new FixtureDef();
		fixture.friction = 0.3f;
		fixture.restitution = 0.2f;
		fixture.density = 1f;
		loader.attachFixture(body, fixture, scale);
		// The density is chosen so that the body's mass is the car's weight.
		body.getFixtureList().setDensity((float) attributes.getWeight() / body.getMass());
		body.resetMassData();
	}

	public Body getBody() {
		return body;
	}

	public float getAngle() {
		return body.getAngle();
	}

	public Vec2 getPosition() {
		return body.getPosition();
	}

	public Vec2 getVelocity() {
		return body.getLinearVelocity();
	}

	public void setTractionModifier(float tractionModifier) {
		this.tractionModifier = tractionModifier;
	}

	/**
	 * Turns the body toward the target, no faster than maxTurning degrees a second, and pushes it
	 * along its length: a negative force drives it forward.
	 */
	public void drive(float force, Vec2 target, float maxTurning) {
		Vec2 toTarget = target.sub(body.getPosition());
		if (toTarget.lengthSquared() > 0.25f) {
			float desired = (float) Math.atan2(toTarget.y, toTarget.x) + MathUtils.HALF_PI;
			float difference = desired - body.getAngle();
			while (difference > MathUtils.PI) {
				difference -= MathUtils.TWOPI;
			}
			while (difference < -MathUtils.PI) {
				difference += MathUtils.TWOPI;
			}
			float limit = (float) Math.toRadians(maxTurning);
			body.setAngularVelocity(Math.max(-limit, Math.min(limit, difference * 10f)));
		} else {
			body.setAngularVelocity(0);
		}
		body.applyForce(body.getWorldVector(new Vec2(0, force)), body.getWorldCenter());
	}

	/**
	 * Damps the sideways sliding by the traction, and slows the car by rolling drag and its brakes.
	 */
	public void applyFriction(RaceCar car) {
		Vec2 right = body.getWorldVector(new Vec2(1, 0));
		Vec2 lateral = right.mul(Vec2.dot(right, body.getLinearVelocity()));
		float grip = Math.min(1f, tractionModifier) * 0.5f;
		body.applyLinearImpulse(lateral.mul(-body.getMass() * grip), body.getWorldCenter());

		Vec2 forward = body.getWorldVector(new Vec2(0, -1));
		Vec2 forwardVelocity = forward.mul(Vec2.dot(forward, body.getLinearVelocity()));
		float drag = ROLLING_DRAG / tractionModifier + BRAKE_DRAG * car.getBrakePercent() / 100f;
		body.applyForce(forwardVelocity.mul(-body.getMass() * drag), body.getWorldCenter());
	}

	public Map<String, Object> toJson() {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("angle", body.getAngle());
		result.put("position", new Vec2Json(body.getPosition()));
		result.put("velocity", new Vec2Json(body.getLinearVelocity()));
		return result;
	}
}
