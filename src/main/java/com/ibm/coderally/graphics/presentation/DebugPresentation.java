/*
 * Builds a debug screen from the figure-eight track and labelled value boxes placed around its
 * edges. addField places each new Field using running per-edge offsets, so the order of addField
 * calls decides where the boxes land. Each Field paints its frame and label once, and setValue
 * repaints only the value area. getElements returns the live list, with the track ahead of every
 * field.
 */
package com.ibm.coderally.graphics.presentation;

import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.graphics.Renderable;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.Tracks;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class DebugPresentation implements Presentation {
	public static final String copyrightStatement =
			  "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n"
			+ "COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n"
			+ "conditions in the IBM International License Agreement for non warranted IBM\n"
			+ "software (ILA).\n\n"
						+ "Code Rally\n\n"
						+ "(c) Copyright IBM Corporation 2012.\n\n"
						+ "U.S. Government Users Restricted Rights:  Use, duplication or disclosure"
						+ "restricted by GSA ADP Schedule Contract with IBM Corp.\n"
						+ "From the ILA for non warranted IBM software:\n\n"
						+ "SOURCE COMPONENTS AND SAMPLE MATERIALS\n\n"
						+ "The Program may include some components in source code form (\"Source\n"
						+ "Components\") and other materials identified as Sample Materials. Licensee\n"
						+ "may copy and modify Source Components and Sample Materials for internal use\n"
						+ "only provided such use is within the limits of the license rights under this\n"
						+ "Agreement, provided however that Licensee may not alter or delete any\n"
						+ "copyright information or notices contained in the Source Components or Sample\n"
						+ "Materials. IBM provides the Source Components and Sample Materials without\n"
						+ "obligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\n"
						+ "EXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\n"
						+ "NON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\n"
						+ "AND FITNESS FOR A PARTICULAR PURPOSE.\n\n"
						+ "PROHIBITED USES\n\n"
						+ "Licensee may not use or authorize others to use the Program or any part of\n"
						+ "the Program, alone or in combination with other products, in support of any\n"
						+ "of the following High Risk Activities: design, construction, control, or\n"
						+ "maintenance of nuclear facilities, mass transit systems, air traffic control\n"
						+ "systems, weapons systems, or aircraft navigation or communications, or any\n"
						+ "other activity where program failure could give rise to a material threat of\n" + "death or serious personal injury.\n";

	public enum Location {
		TOP, RIGHT, BOTTOM, LEFT
	}

	/**
	 * An offscreen box 50 pixels high. Its Graphics2D stays open between calls, so setValue draws
	 * with the font the constructor left active.
	 */
	static public class Field implements Renderable {
		public Point  position;
		public Rotation  rotation;
		public BufferedImage image;
		public String  label;
		public String  value;
		/**
		 * Field initializers run before the constructor body, so the label is painted with these
		 * values. Changing them after construction does not repaint the label.
		 */
		public Color labelColor = new Color (255, 215, 0); //gold
		public Font labelFont = new Font ("SansSerif", Font.PLAIN, 14);
		public Font valueFont = new Font ("SansSerif", Font.PLAIN, 32);
		
		private int length;
		private Graphics2D g2d;
		
		private Field(String label, Point position, int length) {
			this.label = label;
			this.position = position;
			this.length = length;
			rotation = new Rotation(0);
			image = new BufferedImage (length, 50, BufferedImage.TYPE_INT_RGB);
			
			// The grey header covers rows 1 to 16, with the label baseline at 15, and the white
			// value area covers rows 17 to 48. The last setFont leaves the value font active for
			// setValue.
			g2d = image.createGraphics();
			g2d.setColor (Color.BLACK);
			g2d.drawRect (0, 0, length, 50);
			g2d.setColor (new Color (139, 137, 137)); //deepgray
			g2d.fillRect (1, 1, length-2, 16);
			g2d.setColor (labelColor);
			g2d.setFont (labelFont);
			g2d.drawString (label, 3, 15);
			g2d.setColor (Color.WHITE);
			g2d.fillRect (1, 17, length-2, 32);
			g2d.setFont (valueFont);
		}
		
		/**
		 * Only the value band is cleared, so the label strip survives. Baseline 46 keeps the text
		 * inside the 32-pixel white band.
		 */
		public void setValue (String s) {
			this.value = s;
			g2d.setColor (Color.WHITE);
			g2d.fillRect (1, 17, length-2, 32);
			g2d.setColor (Color.BLACK);
			g2d.drawString (value, 2, 46);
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
		public float getOpacity() {
			return 1.0f;
		}

		@Override
		public BufferedImage getImage() {
			return image;
		}

		@Override
		public String getImageURL() {
			return null;
		}
	}

	/**
	 * Public, and getElements returns it as is, so callers share this list and may change it.
	 */
	public List<Renderable> elements = new ArrayList<Renderable>();
	public Track track;
	/**
	 * These hold the last slot used on each edge. Zero means no field is on that edge yet, which
	 * selects the first-slot formula in addField.
	 */
	int topOffset;
	int rightOffset;
	int bottomOffset;
	int leftOffset;

	public DebugPresentation() {
		super();
		this.track = Tracks.FIGURE_EIGHT;
		elements.add(track);
	}

	public Field addField(String label, Location loc) {
		// Uses a 100-pixel width and no nudge.
		return addField(label, loc, 100, 0, 0);
	}

	/**
	 * Coordinates mark the field's centre: half the length in from the side, and 25 (half the
	 * 50-pixel height) from the top or bottom. With length 100, TOP fields land at x = 50, 155,
	 * 260 with 5-pixel gaps, and LEFT or RIGHT fields step y by 55. A null loc throws
	 * NullPointerException at the switch.
	 */
	public Field addField(String label, Location loc, int length, int xOffset, int yOffset) {
		int x = 0, y = 0;
		switch (loc) {
		case TOP:
			x = topOffset == 0 ?  length / 2 : topOffset + length + 5;
			y = 25;
			topOffset = x;
			// A TOP field reserves the corner for itself, so the first LEFT field placed after it
			// sits at y = 30 + 55 = 85 instead of 25.
			leftOffset = leftOffset == 0 ? 30 : leftOffset;
			break;
		case RIGHT:
			// The right edge is measured from the track image's width, and the bottom row from its
			// height.
			x = track.getImage().getWidth() - length / 2;
			y = rightOffset == 0 ? 25 : rightOffset + 50 + 5;
			rightOffset = y;
			break;
		case BOTTOM:
			x = bottomOffset == 0 ? length / 2 : bottomOffset + length + 5;
			y = track.getImage().getHeight() - 25;
			bottomOffset = x;
			break;
		case LEFT:
			x = length / 2;
			y = leftOffset == 0 ? 25 : leftOffset + 50 + 5;
			leftOffset = y;
			// A LEFT field likewise pushes later TOP fields right: with length 100, topOffset
			// becomes 105 and the next TOP field lands at x = 210.
			topOffset = topOffset == 0 ? length + 5 :topOffset;
			break;
		default:
			x = length / 2;
			y = 25;
			break;
		}
		
		// xOffset and yOffset move only this field. The stored offsets exclude them, so later
		// fields ignore the nudge.
		Field field = new Field(label, new Point(x + xOffset, y + yOffset), length);
		elements.add(field);
		return field;
	}

	@Override
	public List<Renderable> getElements() {
		return elements;
	}
}
