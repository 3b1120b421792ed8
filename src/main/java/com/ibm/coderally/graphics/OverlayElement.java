/*
 * Loads one image from the file system, copies it resized by a scale factor, and serves it as a
 * renderable whose position and opacity can change later while its rotation stays at zero.
 */
package com.ibm.coderally.graphics;

import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

/**
 * An image drawn over the race, such as a start light.
 */
public class OverlayElement implements Renderable {
	private final BufferedImage image;
	private final String imageURL;
	private final Rotation rotation = new Rotation(0);
	private Point position;
	private float opacity;

	public OverlayElement(FileSystem system, Point position, String imageURL, float opacity, float scale) {
		this.position = position;
		this.imageURL = imageURL;
		this.opacity = opacity;
		// The stream is closed in the finally block whether decoding succeeds or fails; an
		// IOException is rethrown unchecked.
		InputStream in = system.getResourceAsStream(imageURL);
		try {
			BufferedImage read = ImageIO.read(in);
			// Each side is at least one pixel, so a scale of 0.001 on a 200-pixel image gives 1
			// rather than the 0 that BufferedImage rejects.
			image = new BufferedImage(Math.max(1, (int) (read.getWidth() * scale)), Math.max(1, (int) (read.getHeight() * scale)), BufferedImage.TYPE_INT_ARGB);
			image.createGraphics().drawImage(read, 0, 0, image.getWidth(), image.getHeight(), null);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	@Override
	public Point getPosition() {
		return position;
	}

	public void setPosition(Point position) {
		this.position = position;
	}

	@Override
	public Rotation getRotation() {
		return rotation;
	}

	@Override
	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	@Override
	public BufferedImage getImage() {
		return image;
	}

	@Override
	public String getImageURL() {
		return imageURL;
	}
}
