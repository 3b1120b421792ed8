/*
 * Builds RaceCar objects from per-car resources under /cars/: a PNG sprite and, unless the caller
 * supplies attributes, a JSON attribute file with the same base name. Every public builder ends in
 * the RaceCar constructor with the sprite from getBufferedImage, the fixed MARGIN, the attributes
 * and the sprite's resource path. Sprites are scaled by the factory's scale and cached in the
 * process-wide BufferedImageSingleton under a key that includes the scale, so repeated requests at
 * one scale reuse one image while other scales get their own copies. Attributes are parsed fresh
 * on each call and then have the factory's scale set on them.
 */
package com.ibm.coderally.entity.cars;

import com.ibm.coderally.entity.cars.attributes.JsonCarAttributes;
import com.ibm.coderally.graphics.BufferedImageSingleton;
import com.ibm.coderally.graphics.FileSystem;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Creates {@link RaceCar} objects and provides access to sprites from the cars/ resource directory
 * 
 */
public class CarFactory {
	public static final String copyrightStatement = "[Restricted Materials of Northwind] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Northwind International License Agreement for non warranted Northwind\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright Northwind Ltd. 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Northwind Ltd.\nFrom the ILA for non warranted Northwind software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Northwind provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

	private static final Logger log = Logger.getLogger("coderally");

	public static final int MARGIN = 16;
		
	/**
	 * Base names of the bundled cars; a name like these resolves to /cars/<name>.png for the
	 * sprite and /cars/<name>.json for the attributes.
	 */
	private static final String CAR_YELLOW = "car_yellow";
	private static final String CAR_TEAL = "car_teal";
	private static final String CAR_RED = "car_red";
	private static final String CAR_PURPLE = "car_purple";
	private static final String CAR_BLUE = "car_blue";
	private static final String CAR_GREY = "car_grey";
	private static final String CAR_ORANGE = "car_orange";
	private static final String PNG_EXTENSION = ".png";
	private static final String JSON_EXTENSION = ".json";

	private static final String CARS_PATH = "/cars/";
	
	private final FileSystem system;
	/**
	 * Multiplier applied to sprite width and height, written into each CarAttributes loaded from
	 * JSON, and appended to the image cache key.
	 */
	private final float scale;

	public CarFactory(FileSystem system, float scale) {
		this.scale = scale;
		this.system = system;
	}

	/**
	 * Loads both resources for carName, e.g. "car_red" reads /cars/car_red.png and
	 * /cars/car_red.json.
	 */
	public RaceCar getCar(String carName) {
		return new RaceCar(getBufferedImage(carName), MARGIN, getAttributes(carName), CARS_PATH + carName + PNG_EXTENSION);
	}

	/**
	 * Method for constructing cars with custom attributes.
	 */
	public RaceCar getCar(String carName, CarAttributes attributes) {
		// The supplied attributes reach the car as they are; unlike getAttributes, this path does
		// not call setScale on them.
		return new RaceCar(getBufferedImage(carName), MARGIN, attributes, CARS_PATH + carName + PNG_EXTENSION);
	}

	/**
	 * All seven colour getters do the same as getCar with a fixed name.
	 */
	public RaceCar getBlueCar() {
		return new RaceCar(getBufferedImage(CAR_BLUE), MARGIN, getAttributes(CAR_BLUE), CARS_PATH + CAR_BLUE + PNG_EXTENSION);
	}

	public RaceCar getGreyCar() {
		return new RaceCar(getBufferedImage(CAR_GREY), MARGIN, getAttributes(CAR_GREY), CARS_PATH + CAR_GREY + PNG_EXTENSION);
	}

	public RaceCar getOrangeCar() {
		return new RaceCar(getBufferedImage(CAR_ORANGE), MARGIN, getAttributes(CAR_ORANGE), CARS_PATH + CAR_ORANGE + PNG_EXTENSION);
	}

	public RaceCar getPurpleCar() {
		return new RaceCar(getBufferedImage(CAR_PURPLE), MARGIN, getAttributes(CAR_PURPLE), CARS_PATH + CAR_PURPLE + PNG_EXTENSION);
	}

	public RaceCar getRedCar() {
		return new RaceCar(getBufferedImage(CAR_RED), MARGIN, getAttributes(CAR_RED), CARS_PATH + CAR_RED + PNG_EXTENSION);
	}

	public RaceCar getTealCar() {
		return new RaceCar(getBufferedImage(CAR_TEAL), MARGIN, getAttributes(CAR_TEAL), CARS_PATH + CAR_TEAL + PNG_EXTENSION);
	}

	public RaceCar getYellowCar() {
		return new RaceCar(getBufferedImage(CAR_YELLOW), MARGIN, getAttributes(CAR_YELLOW), CARS_PATH + CAR_YELLOW + PNG_EXTENSION);
	}

	/**
	 * position indexes trackVehicleNames directly, so an index outside the array throws
	 * ArrayIndexOutOfBoundsException before anything is loaded.
	 */
	public RaceCar getCarByID(String[] trackVehicleNames, int position) {
		return getCar(trackVehicleNames[position]);
	}

	private CarAttributes getAttributes(String car) {
		InputStream stream = system.getResourceAsStream(CARS_PATH + car + JSON_EXTENSION);
		// Parsed on every call with no caching, so each car gets its own CarAttributes object and
		// setting scale on one does not touch another's.
		CarAttributes att = JsonCarAttributes.fromJson(stream);
		att.setScale(scale);
		return att;
	}

	private BufferedImage getBufferedImage(String car) {
		// Appends the float scale, e.g. car_blue at 0.5f gives "/cars/car_blue.png-0.5";
		// CarFactoryRemoteAI builds keys the same way, so the two factories share cached sprites.
		String mapKey = CARS_PATH + car + PNG_EXTENSION + "-" + scale;
		BufferedImageSingleton bis = BufferedImageSingleton.getInstance();
		BufferedImage bi = bis.getImage(mapKey);
		// A hit returns the same BufferedImage instance that earlier cars with this name and scale
		// were given.
		if (bi != null) {
			return bi;
		}

		InputStream stream = system.getResourceAsStream(CARS_PATH + car + PNG_EXTENSION);
		try {
			log.info("Loading image from " + CARS_PATH + car + PNG_EXTENSION);
			BufferedImage image = ImageIO.read(stream);
			// The int cast truncates, e.g. a 45x30 sprite at scale 0.5 becomes 22x15.
			BufferedImage buffImage = createBufferedImage(image.getScaledInstance((int) (scale * image.getWidth()),
					(int) (scale * image.getHeight()), Image.SCALE_SMOOTH));
			// Stored only after a successful read, so a failed load leaves no entry and the next
			// call tries the resource again.
			bis.putImage(mapKey, buffImage);
			return buffImage;
		} catch (IOException e) {
			// Wraps the checked IOException so the getters need not declare it.
			throw new RuntimeException(e);
		} finally {
			// Close failures are ignored so they cannot replace the image being returned or the
			// exception already in flight.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * Copies the scaled Image into a TYPE_INT_ARGB BufferedImage, keeping transparency and giving
	 * the cache a concrete BufferedImage; the Graphics is disposed once drawing is done.
	 */
	private static BufferedImage createBufferedImage(Image img) {
		BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return bi;
	}
}
