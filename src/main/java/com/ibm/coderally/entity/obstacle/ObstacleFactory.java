/*
 * Creates one obstacle at a time for a track. The type is drawn at random from the track's list,
 * and the image is loaded from /obstacles/<type>.png through the shared image cache. Size is set
 * by the track scale. Oil becomes a plain obstacle with an OilSurface built from a track-sized
 * mask; crate becomes a HardObstacle with a physics body.
 */
package com.ibm.coderally.entity.obstacle;

import com.ibm.coderally.geo.Point;
import com.ibm.coderally.graphics.BufferedImageSingleton;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.Tracks;
import com.ibm.coderally.track.surface.types.OilSurface;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;

/**
 * Makes the obstacles a track lists in its obstacle_types: "crate", a hard obstacle, and "oil",
 * a slick of oil on the ground.
 */
public class ObstacleFactory {
	private final Track track;

	public ObstacleFactory(Track track) {
		this.track = track;
	}

	/**
	 * One obstacle, of a type drawn from the track's types, centred at the position in pixels.
	 */
	public Obstacle[] getRandomObstacle(World world, Vec2 position, Random random) {
		List<String> types = track.getObstacleTypes();
		// An empty type list makes nextInt throw IllegalArgumentException.
		String type = types.get(random.nextInt(types.size()));
		String imageURL = "/obstacles/" + type + ".png";
		BufferedImage image = loadImage(imageURL);
		Point center = new Point(position.x, position.y);
		float scale = track.getScale();
		if ("oil".equals(type)) {
			// Every oil obstacle gets its own new mask as large as the whole track image.
			return new Obstacle[] { new Obstacle(image, imageURL, center, scale, new OilSurface(oilMask(center, image, scale))) };
		} else if ("crate".equals(type)) {
			return new Obstacle[] { new HardObstacle(world, image, imageURL, center, scale) };
		}
		// Any other type in the track's list fails here, after its image was already loaded.
		throw new IllegalArgumentException("Unknown obstacle type: " + type);
	}

	/** A mask the size of the track, black where the oil lies. */
	private BufferedImage oilMask(Point center, BufferedImage image, float scale) {
		BufferedImage trackImage = track.getImage();
		// Grayscale and the same size as the track image, so mask pixels line up with track
		// pixels.
		BufferedImage mask = new BufferedImage(trackImage.getWidth(), trackImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = mask.createGraphics();
		g.setColor(Color.WHITE);
		// White everywhere first; only the oval painted next is black.
		g.fillRect(0, 0, mask.getWidth(), mask.getHeight());
		g.setColor(Color.BLACK);
		int w = (int) (image.getWidth() * scale);
		int h = (int) (image.getHeight() * scale);
		// Sizes are truncated to int; for example, a 40x20 image at scale 1.5 gives a 60x30 oval
		// whose box starts 30 left of and 15 above the centre.
		g.fillOval(center.getIntX() - w / 2, center.getIntY() - h / 2, w, h);
		g.dispose();
		return mask;
	}

	private static BufferedImage loadImage(String path) {
		BufferedImageSingleton images = BufferedImageSingleton.getInstance();
		BufferedImage image = images.getImage(path);
		// On a cache miss, the image is read from the track resources and cached under the same
		// path.
		if (image == null) {
			InputStream in = Tracks.getPathContents(path);
			try {
				image = ImageIO.read(in);
				images.putImage(path, image);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				// The stream is closed whether the read succeeds or fails.
				IOUtils.closeQuietly(in);
			}
		}
		return image;
	}
}
