/*
 * Wraps a track picture and its loaded TrackData, answering checkpoint, pole and obstacle lookups
 * from the data's arrays and holding surfaces added after construction. It also builds the outer
 * walls in a jbox2d world from the picture size and the data's boundary offsets. As a renderable
 * it is the picture at full opacity and no rotation, centred on its own middle. Every caller of
 * getRandom gets the same Random instance.
 */
package com.ibm.coderally.track;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rectangle;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.graphics.Renderable;
import com.ibm.coderally.track.Tracks.TrackData;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.World;

/**
 * A race track: its picture, surfaces, checkpoints in driving order, poles and obstacle areas.
 * It is drawn as the picture centred on the middle of the scene.
 */
public class Track implements Renderable {
	private final String name;
	private final BufferedImage image;
	private final TrackData data;
	private final String imagePath;
	private final String[] vehicleNames;
	private final List<Surface> surfaces = new ArrayList<Surface>();
	private final Rotation rotation = new Rotation(0);
	private final Random random = new Random();

	public Track(String name, BufferedImage image, TrackData data, String imagePath, String[] vehicleNames) {
		this.name = name;
		this.image = image;
		this.data = data;
		this.imagePath = imagePath;
		this.vehicleNames = vehicleNames;
	}

	public String getName() {
		return name;
	}

	public TrackData getTrackData() {
		return data;
	}

	public String[] getVehicleNames() {
		return vehicleNames;
	}

	public float getScale() {
		return data.scale;
	}

	public void addSurface(Surface surface) {
		surfaces.add(surface);
	}

	/**
	 * A read-only view, so surfaces added later through addSurface still show up in it.
	 */
	public List<Surface> getSurfaces() {
		return Collections.unmodifiableList(surfaces);
	}

	/**
	 * Arrays.asList wraps the data's array without copying, so it has a fixed size and writes
	 * through to the array.
	 */
	public List<CheckPoint> getCheckpoints() {
		return Arrays.asList(data.checkpoints);
	}

	public List<PolePosition> getPolePositions() {
		return Arrays.asList(data.polePositions);
	}

	/**
	 * A null array in the data means the track has none, giving an empty list instead of null.
	 */
	public List<String> getObstacleTypes() {
		return data.obstacleTypes == null ? Collections.<String>emptyList() : Arrays.asList(data.obstacleTypes);
	}

	public List<Rectangle> getObstacleAreas() {
		return data.obstacles == null ? Collections.<Rectangle>emptyList() : Arrays.asList(data.obstacles);
	}

	public Random getRandom() {
		return random;
	}

	/** The position of the checkpoint in driving order, or -1. */
	public int getCheckpointIndex(CheckPoint checkpoint) {
		// Found by equals; a checkpoint not on this track gives -1.
		return getCheckpoints().indexOf(checkpoint);
	}

	/** The checkpoint after the given one, the first coming after the last. */
	public CheckPoint getNextCheckpoint(CheckPoint checkpoint) {
		// With 5 checkpoints, index 4 gives (4 + 1) % 5 = 0, the first; an unknown checkpoint
		// gives (-1 + 1) = 0, also the first.
		return data.checkpoints[(getCheckpointIndex(checkpoint) + 1) % data.checkpoints.length];
	}

	/** The checkpoint whose centre is closest to the point. */
	public CheckPoint getNearestCheckpoint(Point point) {
		// Stays null when the track has no checkpoints.
		CheckPoint nearest = null;
		for (CheckPoint c : data.checkpoints) {
			// Squared distances keep the same order as distances without a square root; strict
			// less-than keeps the earlier checkpoint on a tie.
			if (nearest == null || c.getCenter().getDistanceSquared(point) < nearest.getCenter().getDistanceSquared(point)) {
				nearest = c;
			}
		}
		return nearest;
	}

	/**
	 * Walls along the four boundary offsets, in physics units of SCALE_BOX_TO_GAME pixels; their
	 * bodies carry the user data "Wall".
	 */
	public void addBoundaries(World world) {
		// Pixel sizes become physics units by dividing by SCALE_BOX_TO_GAME.
		float w = image.getWidth() / RaceCar.SCALE_BOX_TO_GAME;
		float h = image.getHeight() / RaceCar.SCALE_BOX_TO_GAME;
		float top = data.offsets.top / RaceCar.SCALE_BOX_TO_GAME;
		// Right and bottom offsets are measured inward from the far edges, top and left from zero.
		float right = w - data.offsets.right / RaceCar.SCALE_BOX_TO_GAME;
		float bottom = h - data.offsets.bottom / RaceCar.SCALE_BOX_TO_GAME;
		float left = data.offsets.left / RaceCar.SCALE_BOX_TO_GAME;
		// Each wall is a box 2 units thick lying just outside its edge and reaching 2 units past
		// both ends so the corners close; with left 2 and right 10 the top wall spans x 0 to 12.
		addWall(world, (left + right) / 2, top - 1, (right - left) / 2 + 2, 1);
		addWall(world, (left + right) / 2, bottom + 1, (right - left) / 2 + 2, 1);
		addWall(world, left - 1, (top + bottom) / 2, 1, (bottom - top) / 2 + 2);
		addWall(world, right + 1, (top + bottom) / 2, 1, (bottom - top) / 2 + 2);
	}

	private static void addWall(World world, float x, float y, float halfWidth, float halfHeight) {
		// A BodyDef left at its default type gives a static body that does not move in the
		// simulation.
		BodyDef def = new BodyDef();
		def.position.set(new Vec2(x, y));
		def.userData = "Wall";
		Body body = world.createBody(def);
		PolygonShape shape = new PolygonShape();
		shape.setAsBox(halfWidth, halfHeight);
		body.createFixture(shape, 0);
	}

	@Override
	public Point getPosition() {
		// The centre of the picture, so with zero rotation the engine draws its corner at the
		// scene origin.
		return new Point(image.getWidth() / 2.0, image.getHeight() / 2.0);
	}

	@Override
	public Rotation getRotation() {
		return rotation;
	}

	@Override
	public float getOpacity() {
		return 1.0f;
	}

	@Override
	public BufferedImage getImage() {
		return image;
	}

	@Override
	public String getImageURL() {
		return imagePath;
	}
}
