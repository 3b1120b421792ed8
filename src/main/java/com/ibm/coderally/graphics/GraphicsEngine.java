package com.ibm.coderally.graphics;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the race's renderables in drawing order and draws them onto a view.
 */
public class GraphicsEngine {
	/** NORMAL draws at full size, FULL_SCREEN fits the whole scene into the view, PAN_AND_SCAN fills the view. */
	public enum ViewMode { NORMAL, FULL_SCREEN, PAN_AND_SCAN }

	private final int width;
	private final int height;
	private final List<Renderable> elements = Collections.synchronizedList(new ArrayList<Renderable>());
	private ViewMode mode = ViewMode.NORMAL;

	/** @param width and height of the scene in pixels */
	public GraphicsEngine(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void addElement(Renderable... renderables) {
		Collections.addAll(elements, renderables);
	}

	public List<Renderable> getElements() {
		synchronized (elements) {
			return new ArrayList<Renderable>(elements);
		}
	}

	public ViewMode getViewMode() {
		return mode;
	}

	public void togglePanAndScan() {
		mode = mode == ViewMode.PAN_AND_SCAN ? ViewMode.NORMAL : ViewMode.PAN_AND_SCAN;
	}

	public void toggleFullScreen() {
		mode = mode == ViewMode.FULL_SCREEN ? ViewMode.NORMAL : ViewMode.FULL_SCREEN;
	}

	/** Draws every element, centred on its position, turned and faded, into a view of the given size. */
	public void draw(Graphics2D g, int viewWidth, int viewHeight) {
		double scale = 1;
		if (mode == ViewMode.FULL_SCREEN) {
			scale = Math.min((double) viewWidth / width, (double) viewHeight / height);
		} else if (mode == ViewMode.PAN_AND_SCAN) {
			scale = Math.max((double) viewWidth / width, (double) viewHeight / height);
		}
		AffineTransform view = g.getTransform();
		g.translate((viewWidth - width * scale) / 2, (viewHeight - height * scale) / 2);
		g.scale(scale, scale);
		for (Renderable r : getElements()) {
			BufferedImage image = r.getImage();
			if (image == null || r.getOpacity() <= 0 || r.getPosition() == null) {
				continue;
			}
			AffineTransform scene = g.getTransform();
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, r.getOpacity())));
			g.translate(r.getPosition().getX(), r.getPosition().getY());
			g.rotate(r.getRotation().getRadians());
			g.drawImage(image, -image.getWidth() / 2, -image.getHeight() / 2, null);
			g.setTransform(scene);
		}
		g.setComposite(AlphaComposite.SrcOver);
		g.setTransform(view);
	}

	public void disposeImages() {
		elements.clear();
	}
}
