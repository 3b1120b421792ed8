/*
 * Renders onto an image exactly the scene size in NORMAL mode, so the engine's scale is 1 and its
 * centring shift is 0, making image pixels the same as scene pixels for the spot checks below.
 */
package com.ibm.coderally.graphics.presentation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Assert;
import org.junit.Test;

import com.ibm.coderally.graphics.GraphicsEngine;
import com.ibm.coderally.graphics.Renderable;
import com.ibm.coderally.graphics.presentation.DebugPresentation.Location;

/**
 * Draws a presentation's fields through the GraphicsEngine and checks where they land.
 */
public class DebugPresentationTest {

	@Test
	public void fieldsAreDrawnAtTheirSidesOverTheTrack() {
		DebugPresentation presentation = new DebugPresentation();
		presentation.addField("Lap", Location.TOP).setValue("1");
		presentation.addField("Speed", Location.RIGHT).setValue("42");
		// The presentation's track field is read directly; its picture size sets both the scene
		// and the output image.
		int width = presentation.track.getImage().getWidth();
		int height = presentation.track.getImage().getHeight();
		GraphicsEngine engine = new GraphicsEngine(width, height);
		engine.addElement(presentation.getElements().toArray(new Renderable[0]));
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		engine.draw(g, width, height);
		g.dispose();

		// Each field's header is gray, its value area white with the value in black.
		Assert.assertEquals(new Color(139, 137, 137).getRGB(), image.getRGB(95, 5));
		Assert.assertEquals(Color.WHITE.getRGB(), image.getRGB(95, 45));
		Assert.assertEquals(new Color(139, 137, 137).getRGB(), image.getRGB(width - 5, 5));
		// At least one black pixel inside x 1 to 97 and y 17 to 47 shows value text was drawn
		// there.
		Assert.assertTrue(countBlack(image, 1, 17, 98, 48) > 0);
		// The track shows between the fields.
		Assert.assertEquals(presentation.track.getImage().getRGB(width / 2, 25), image.getRGB(width / 2, 25));
	}

	/**
	 * Upper bounds are exclusive, so x runs from x0 to x1 - 1 and y from y0 to y1 - 1.
	 */
	private static int countBlack(BufferedImage image, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y1; y++) {
				// On a TYPE_INT_RGB image getRGB returns opaque alpha, so a black pixel matches
				// Color.BLACK's value exactly.
				n += image.getRGB(x, y) == Color.BLACK.getRGB() ? 1 : 0;
			}
		}
		return n;
	}
}
