/*
 * Runs one race in its own JVM from files in a sandbox directory, then writes the results back to
 * that directory. Before any car is read, main installs a security manager. It then has readCars
 * load each numbered car's attributes, settings and optional AI source, runs the race on the
 * chosen track, and calls writeResults. buildCarListener compiles car AI against the jars named in
 * LIBS. writeResults numbers its output files the same way readCars numbers its inputs. A done
 * file is created once the try block ends, whether it succeeded or caught an exception.
 */
package com.ibm.coderally.security;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.api.CarListener;
import com.ibm.coderally.api.CodeRallyOptions;
import com.ibm.coderally.api.DefaultCarAI;
import com.ibm.coderally.api.ai.CheckpointAI;
import com.ibm.coderally.api.ai.OffTrackAI;
import com.ibm.coderally.api.ai.OpponentInProximityAI;
import com.ibm.coderally.api.ai.RaceStartAI;
import com.ibm.coderally.api.internal.CarAIBuilder;
import com.ibm.coderally.entity.cars.CarAttributes;
import com.ibm.coderally.entity.cars.CarFactory;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.cars.attributes.JsonCarAttributes;
import com.ibm.coderally.graphics.LocalFileSystem;
import com.ibm.coderally.track.Race;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.Tracks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class RaceProcess {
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

	/**
	 * Jar names resolved against the shared library directory, in this order, to form the compile
	 * classpath for car AI.
	 */
	private static final String[] LIBS = new String[] { "CodeRally.jar", "CodeRallyShared.jar", "jbox2d-library-2.1.2.2-modified-2.jar",
			"jackson-annotations-2.0.6.jar", "jackson-core-2.0.6.jar", "jackson-databind-2.0.6.jar", "commons-lang-2.6.jar", "commons-io-2.4.jar",
			"commons-math3-3.0.jar", "slf4j-api-1.7.1.jar", "slf4j_dummy.jar" };

	/**
	 * Args: sandbox_dir shared_lib_dir race_track_id laps obstacles
	 */
	public static void main(String[] args) throws IOException {
		// A missing or non-numeric argument throws here, before the try block, so no done file is
		// created.
		String dirPath = args[0];
		String libPath = args[1];
		int trackId = Integer.parseInt(args[2]);
		int laps = Integer.parseInt(args[3]);
		int obstacles = Integer.parseInt(args[4]);

		File dir = new File(dirPath);
		final File libDir = new File(libPath);
		// Installed before any car file is read or AI compiled, so all later work runs under it. The
		// policy trusts the code on disk; car AI compiled from the sandbox's source gets no permission.
		System.setProperty("java.security.policy", RaceProcess.class.getResource("/race.policy").toString());
		System.setSecurityManager(new RestrictedSecurityManager(dir, libDir));

		try {
			RaceCar[] cars = readCars(dir, libDir, trackId);
			CodeRallyOptions options = readOptions(dir);

			// readCars calls Tracks.getTrack with the same id. options is null if the options file
			// held malformed JSON.
			Race race = new Race(new LocalFileSystem(), Tracks.getTrack(trackId), laps, options);
			race.setupObstacles(obstacles);
			race.runRace(cars);
			writeResults(dir, race, cars);
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}

		// createNewFile leaves an existing done file as it is.
		File done = new File(dirPath, "done");
		done.createNewFile();
	}

	private static void writeResults(File dir, Race race, RaceCar[] cars) throws IOException {
		// Holds the raw bytes returned by race.getRaceData.
		File raceData = new File(dir, "race_data");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(raceData);
			fos.write(race.getRaceData());
		} finally {
			IOUtils.closeQuietly(fos);
		}

		// i starts at 1, so car_1_result.txt pairs with the car_1 inputs. Each file holds the
		// place and the race time joined by a colon.
		for (int i = 1; i <= cars.length; i++) {
			RaceCar car = cars[i - 1];
			File carResult = new File(dir, "car_" + i + "_result.txt");
			try {
				fos = new FileOutputStream(carResult);
				IOUtils.write((car.getPlace() + ":" + race.getRaceTime(car)), fos);
			} finally {
				IOUtils.closeQuietly(fos);
			}
		}
	}

	/**
	 * JSON parse and mapping errors are printed and yield null. A missing options file throws
	 * FileNotFoundException up to main, so the race is not run.
	 */
	private static CodeRallyOptions readOptions(File dir) throws IOException {
		CodeRallyOptions result = null;
		ObjectMapper mapper = new ObjectMapper();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(dir, "code_rally_options.txt"));
			try {
				result = mapper.readValue(fis, CodeRallyOptions.class);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			}
		} finally {
			IOUtils.closeQuietly(fis);
		}
		return result;
	}

	/**
	 * Reads car_1, car_2 and so on until an attributes file is missing, so the numbering must be
	 * contiguous: with only car_1 and car_3 present, only car_1 races. Any failure for one car
	 * throws and discards all cars.
	 */
	private static RaceCar[] readCars(File dir, File libDir, int trackId) throws IOException, ClassNotFoundException, IllegalArgumentException {
		int car = 1;
		Track track = Tracks.getTrack(trackId);
		ArrayList<RaceCar> cars = new ArrayList<RaceCar>();
		CarFactory factory = new CarFactory(new LocalFileSystem(), track.getScale());
		while (true) {
			String carPrefix = "car_" + car;
			File attributesFile = new File(dir, carPrefix + "_attributes.json");
			if (!attributesFile.exists()) {
				return cars.toArray(new RaceCar[0]);
			}

			CarAttributes attributes = readCarAttributes(attributesFile);
			// The scale comes from the track, the same value given to the CarFactory.
			attributes.setScale(track.getScale());

			CarListener listener = buildCarListener(dir, carPrefix, libDir);

			File settingsFile = new File(dir, carPrefix + "_settings.txt");
			String[] settings = readCarSettings(settingsFile);

			// Settings hold, in order: vehicle type, four AI ids, then the user name. A negative
			// id leaves that AI unset, and a non-numeric id throws NumberFormatException.
			String vehicleType = settings[0];
			RaceCar raceCar = factory.getCar(vehicleType, attributes);
			raceCar.setListener(listener);
			int id = Integer.parseInt(settings[1]);
			if (id >= 0) {
				raceCar.getAI().setCheckpointAI(CheckpointAI.getById(id));
			}
			id = Integer.parseInt(settings[2]);
			if (id >= 0) {
				raceCar.getAI().setOfftrackAI(OffTrackAI.getById(id));
			}
			id = Integer.parseInt(settings[3]);
			if (id >= 0) {
				raceCar.getAI().setOpponentAI(OpponentInProximityAI.getById(id));
			}
			id = Integer.parseInt(settings[4]);
			if (id >= 0) {
				raceCar.getAI().setStartAI(RaceStartAI.getById(id));
			}
			raceCar.setUser(settings[5]);
			cars.add(raceCar);
			car++;
		}
	}

	private static String[] readCarSettings(File settingsFile) throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(settingsFile);
			// String.split drops trailing empty strings, so "a:1:2:3:4:" gives five elements and
			// reading settings[5] then throws.
			return IOUtils.toString(fis).split(":");
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

	private static CarAttributes readCarAttributes(File attributesFile) throws FileNotFoundException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(attributesFile);
			return JsonCarAttributes.fromJson(fis);
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

	/**
	 * The AI class name is whatever follows the prefix in the file name, e.g. car_2_sourceFast
	 * gives Fast. Without a matching file the car gets DefaultCarAI.
	 */
	private static CarListener buildCarListener(File dir, String carPrefix, File libDir) throws IOException, ClassNotFoundException, IllegalArgumentException {
		String aiPrefix = carPrefix + "_source";
		File sourceCode = getAIFile(dir, aiPrefix);
		FileInputStream fis = null;
		if (sourceCode != null) {
			String source = null;
			try {
				fis = new FileInputStream(sourceCode);
				source = IOUtils.toString(fis);
			} finally {
				IOUtils.closeQuietly(fis);
			}
			// Compiled classes are loaded with RaceProcess's class loader as parent, so API types
			// resolve through it.
			CarAIBuilder builder = new CarAIBuilder(RaceProcess.class.getClassLoader());
			builder.setSource(source);
			builder.setClassName(sourceCode.getName().substring(aiPrefix.length()));
			builder.setClasspath(getClasspath(libDir));
			return builder.compile().getListener();
		}
		return new DefaultCarAI();
	}

	private static List<File> getClasspath(File libDir) {
		// The jars are not checked for existence here.
		List<File> files = new ArrayList<File>(LIBS.length);
		for (String lib : LIBS) {
			File library = new File(libDir, lib);
			files.add(library);
		}
		return files;
	}

	/**
	 * Returns the first name match in listFiles order, which is unspecified, so a pick between two
	 * files sharing a prefix is arbitrary. listFiles returns null when dir is not a readable
	 * directory, and the loop then throws NullPointerException.
	 */
	private static File getAIFile(File dir, final String prefix) {
		File[] files = dir.listFiles();
		for (File f : files) {
			if (f.getName().startsWith(prefix)) {
				return f;
			}
		}
		return null;
	}
}
