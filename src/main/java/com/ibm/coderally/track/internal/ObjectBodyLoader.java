package com.ibm.coderally.track.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.FixtureDef;

/**
 * Reads a body's outline from JSON, {"vertices": [[x, y], ...]}: a convex polygon around the
 * body's centre in units of the body's length, which attachFixture scales.
 */
public class ObjectBodyLoader {
	private final Vec2[] vertices;

	public ObjectBodyLoader(InputStream in) throws IOException {
		JsonNode points = new ObjectMapper().readTree(in).get("vertices");
		vertices = new Vec2[points.size()];
		for (int i = 0; i < vertices.length; i++) {
			vertices[i] = new Vec2((float) points.get(i).get(0).asDouble(), (float) points.get(i).get(1).asDouble());
		}
	}

	/** Adds the outline, scaled, to the body as one fixture made from the definition. */
	public void attachFixture(Body body, FixtureDef fixtureDef, float scale) {
		Vec2[] scaled = new Vec2[vertices.length];
		for (int i = 0; i < vertices.length; i++) {
			scaled[i] = vertices[i].mul(scale);
		}
		PolygonShape shape = new PolygonShape();
		shape.set(scaled, scaled.length);
		fixtureDef.shape = shape;
		body.createFixture(fixtureDef);
	}
}
