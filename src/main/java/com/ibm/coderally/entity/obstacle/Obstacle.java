package com.ibm.coderally.entity.obstacle;

import com.ibm.coderally.entity.Entity;
import com.ibm.coderally.entity.RaceImageContainer;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.graphics.Renderable;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;

import org.jbox2d.dynamics.Body;

/**
 * Something placed on the track. It may carry a surface that changes the cars' traction, and
 * may have a body in the physics world that it follows.
 */
public class Obstacle implements Entity, Renderable, RaceImageContainer {
	private BufferedImage image;
	private final String imageURL;
	private final Dimension size;
	private final float scale;
	private final Surface surface;
	private Point position;
	private Rotation rotation;
	/** The physics body, or null for an obstacle that cars drive over. */
	protected Body body;

	public Obstacle(BufferedImage image, String imageURL, Point position, float scale, Surface surface) {
		this.image = image;
		this.imageURL = imageURL;
		this.position = position;
		this.scale = scale;
		this.surface = surface;
		this.rotation = new Rotation(0);
		this.size = new Dimension(image.getWidth() * scale, image.getHeight() * scale);
	}

	/** Moves the obstacle to where its body is, for obstacles that have one. */
	public void timestep(Track track, RaceCar[] cars) {
		if (body != null) {
			position = new Point(body.getPosition().x * RaceCar.SCALE_BOX_TO_GAME, body.getPosition().y * RaceCar.SCALE_BOX_TO_GAME);
			rotation.setRadians(body.getAngle());
		}
	}

	public Surface getSurface() {
		return surface;
	}

	@Override
	public Point getPosition() {
		return position;
	}

	@Override
	public Rotation getRotation() {
		return rotation;
	}

	@Override
	public Dimension getSize() {
		return size;
	}

	@Override
	public float getScale() {
		return scale;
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
		return imageURL;
	}

	@Override
	public void disposeImages() {
		image = null;
	}
}
