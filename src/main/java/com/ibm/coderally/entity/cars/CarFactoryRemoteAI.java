/*
 * Builds RaceCarRemoteAI objects whose attributes come from the caller rather than from JSON
 * resources, pairing them with a scaled sprite from /cars/. The only public entry, getCarByID,
 * picks the name from an array and hands it to the private getCar, which sets the factory scale on
 * the caller's attributes before constructing the car. Sprite loading, scaling and caching follow
 * the same steps and the same BufferedImageSingleton key format as CarFactory, so a sprite loaded
 * by either factory at a given scale is reused by the other.
 */
package com.ibm.coderally.entity.cars;

import com.ibm.coderally.graphics.BufferedImageSingleton;
import com.ibm.coderally.graphics.FileSystem;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class CarFactoryRemoteAI {
	public static final String copyrightStatement = "[Restricted Materials of Northwind] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Northwind International License Agreement for non warranted Northwind\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright Northwind Ltd. 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Northwind Ltd.\nFrom the ILA for non warranted Northwind software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Northwind provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

	private static final Logger log = Logger.getLogger("coderally");

	public static final int MARGIN = 16;
		
	private static final String PNG_EXTENSION  = ".png";
	private static final String CARS_PATH = "/cars/";
	
	private final FileSystem system;
	private final float scale;

	public CarFactoryRemoteAI(FileSystem system, float scale) {
		this.scale = scale;
		this.system = system;
	}

	private RaceCarRemoteAI getCar(String carName, CarAttributes attributes) {
		// Mutates the caller's object: after this call its scale is this factory's scale, wherever
		// else the caller uses it.
		attributes.setScale(scale);
		return new RaceCarRemoteAI(getBufferedImage(carName), MARGIN, attributes, CARS_PATH + carName + PNG_EXTENSION);
	}

	/**
	 * position must be a valid index into trackVehicleNames, otherwise
	 * ArrayIndexOutOfBoundsException is thrown before the attributes are touched.
	 */
	public RaceCarRemoteAI getCarByID(String[] trackVehicleNames, int position, CarAttributes attributes) {
		return getCar(trackVehicleNames[position], attributes);
	}

	private BufferedImage getBufferedImage(String car) {
		// Same format as CarFactory, e.g. "/cars/car_red.png-1.0" at scale 1f.
		String mapKey = CARS_PATH + car + PNG_EXTENSION + "-" + scale;
		BufferedImageSingleton bis = BufferedImageSingleton.getInstance();
		BufferedImage bi = bis.getImage(mapKey);
		if (bi != null) {
			return bi;
		}

		InputStream stream = system.getResourceAsStream(CARS_PATH + car + PNG_EXTENSION);
		try {
			log.info("Loading image from " + CARS_PATH + car + PNG_EXTENSION);
			BufferedImage image = ImageIO.read(stream);
			// The int cast truncates each side, e.g. 45 pixels at scale 0.5 becomes 22.
			BufferedImage buffImage = createBufferedImage(image.getScaledInstance((int) (scale * image.getWidth()),
					(int) (scale * image.getHeight()), Image.SCALE_SMOOTH));
			bis.putImage(mapKey, buffImage);
			return buffImage;
		} catch (IOException e) {
			// Turns the checked IOException into an unchecked one so getCarByID need not declare
			// it.
			throw new RuntimeException(e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}

	}

	private static BufferedImage createBufferedImage(Image img) {
		// Redraws into an ARGB buffer so the cached result is a BufferedImage with alpha.
		BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return bi;
	}
}
