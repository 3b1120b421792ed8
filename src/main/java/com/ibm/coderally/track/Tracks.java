/*
 * Builds a fixed catalogue of race tracks during class initialization and serves them as a list or
 * by numeric id. Each Track constant is made by createTrack, which reads the folder's track.jpg
 * and track.json through getPathContents and attaches Surface objects that createSurface builds
 * from mask GIFs. Both image loaders share the BufferedImageSingleton cache, keyed by resource
 * path. The static block then fixes the order of the tracks list, and a track's id is its index in
 * that list. All of this runs in static initializers, so any asset that cannot be read makes
 * loading of the class itself fail.
 */
package com.ibm.coderally.track;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.api.ai.json.CheckPointJson;
import com.ibm.coderally.api.ai.json.PolePositionJson;
import com.ibm.coderally.api.ai.json.TrackDataJson;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Rectangle;
import com.ibm.coderally.graphics.BufferedImageSingleton;
import com.ibm.coderally.track.surface.Surface;
import com.ibm.coderally.track.surface.types.DirtSurface;
import com.ibm.coderally.track.surface.types.GrassSurface;
import com.ibm.coderally.track.surface.types.OilSurface;
import com.ibm.coderally.track.surface.types.TrackSurface;
import com.ibm.coderally.track.surface.types.WaterSurface;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

public class Tracks {
	/** Copyright details */
	public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n"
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
			+ "other activity where program failure could give rise to a material threat of\n"
			+ "death or serious personal injury.\n";

	/**
	 * Initialize the available race courses
	 * so get requests can grab them by ID
	 */
	private static final List<Track> tracks 
		= new ArrayList<Track>();
	
	/**
	 * Maps each id, which is the track's index in tracks, to that track; only the static block
	 * fills it, so ids run from 0 to 14 for the 15 tracks added there.
	 */
	private static final Map<Integer,Track> trackLookup
		= new HashMap<Integer,Track>();
	
	/**
	 * Vehicle names handed to Track for both Figure 8 tracks. These arrays must stay above the
	 * Track constants: static fields initialize in textual order, so a track declared before its
	 * array would receive null.
	 */
	private static final String[] FIGURE_EIGHT_VEHICLES = {
		"car_yellow", "car_teal", "car_blue", "car_red", "car_grey",
		"car_purple", "car_orange"
	};
	
	/**
	 * Shared by SKY and COMP_SKY; the same array object is passed to both tracks, as with every
	 * other vehicle array here.
	 */
	private static final String[] SKY_VEHICLES = {
		"plane_blue", "plane_green", "plane_orange", "plane_red",
		"plane_teal", "plane_yellow"
	};
	private static final String[] DESK_VEHICLES = {
		"car_yellow", "car_teal", "car_blue", "car_red", "car_grey",
		"car_purple", "car_orange"
	};
	
	private static final String[] POND_VEHICLES = {
		"blue_dragonfly", "blue_ladybug", "bumblebee", "green_dragonfly",
		"monarch_butterfly", "red_ladybug", "yellow_ladybug"
	};
	
	private static final String[] SPACE_VEHICLES = {
		"blue_spaceship", "green_spaceship", "red_spaceship",
		"teal_spaceship", "triangular_spaceship", "orange_spaceship"
	};
	
	private static final String[] CIRCUIT_VEHICLES = {
		"blue_orb", "green_orb", "orange_orb", "red_orb", "violet_orb",
		"turqousie_orb", "yellow_orb"
	};
	
	
	private static final String[] WATER_VEHICLES = {
		"boat_blue", "boat_orange", "boat_black", "boat_purple",
		"boat_white", "boat_yellow", "boat_green"
	};
	
	
	private static final String[] DESERT_VEHICLES = {
		"buggy_blue", "buggy_black", "buggy_green", "buggy_orange",
		"buggy_pink", "buggy_purple", "buggy_teal"
	};
	
	private static final String[] LOWEARTHORBIT_VEHICLES = {
		"orbiter_blue", "orbiter_brown", "orbiter_green", "orbiter_orange",
		"orbiter_pink", "orbiter_purple", "orbiter_white"
	};
	
	/** Static public definitions of the available tracks */
	/** FIGURE EIGHT */
	public static final Track FIGURE_EIGHT = createTrack(
		"Figure 8",
		"/tracks/figure8",
		new Surface[] {
				createSurface(SurfaceType.TRACK, "/tracks/figure8/track_surface.gif"),
				createSurface(SurfaceType.GRASS, "/tracks/figure8/grass_surface.gif")				
		},
		FIGURE_EIGHT_VEHICLES
	);
	
	/** Sky track */
	public static final Track SKY = createTrack(
		"Sky",
		"/tracks/sky",
		new Surface[] {
				createSurface(SurfaceType.TRACK, "/tracks/sky/track_surface.gif"),
				createSurface(SurfaceType.WATER, "/tracks/sky/grass_surface.gif")				
		},
		SKY_VEHICLES		
	);
	/** Desk track */
	public static final Track DESK = createTrack(
		"Desk",
		"/tracks/desk",
		new Surface[] {
				createSurface(SurfaceType.TRACK, "/tracks/desk/track_surface.gif"),
				createSurface(SurfaceType.GRASS, "/tracks/desk/grass_surface.gif")				
		},
		DESK_VEHICLES
	);
	/** Pond track */
	public static final Track POND = createTrack(
		"Pond",
		"/tracks/pond",
		new Surface[] {
				createSurface(SurfaceType.TRACK, "/tracks/pond/track_surface.gif"),
				createSurface(SurfaceType.GRASS, "/tracks/pond/grass_surface.gif")				
		},
		POND_VEHICLES
	);
	/** Space track */
	public static final Track SPACE = createTrack(
		"Space",
		"/tracks/space",
		new Surface[] {
				createSurface(SurfaceType.TRACK, "/tracks/space/track_surface.gif"),
				createSurface(SurfaceType.GRASS, "/tracks/space/grass_surface.gif")				
		},
		SPACE_VEHICLES
	);
	/** Circuit track */
	public static final Track CIRCUIT = createTrack(
		"Circuit",
		"/tracks/circuit",
		new Surface[] {
				createSurface(SurfaceType.TRACK, "/tracks/circuit/track_surface.gif"),
				createSurface(SurfaceType.GRASS, "/tracks/circuit/grass_surface.gif")				
		},
		CIRCUIT_VEHICLES
	);
	
	/** Competition Figure Eight track */
	public static final Track COMP_FIGURE_EIGHT = createTrack(
		"Challenge Figure 8",
		"/tracks/figure8",
		new Surface[] {
				createSurface(SurfaceType.TRACK, "/tracks/figure8/track_surface.gif"),
				createSurface(SurfaceType.GRASS, "/tracks/figure8/grass_surface.gif")				
		},
		FIGURE_EIGHT_VEHICLES
	);
	
	/** Competition Sky track */
	public static final Track COMP_SKY = createTrack(
		"Challenge Sky",
		"/tracks/sky",
		new Surface[] {
				createSurface(SurfaceType.TRACK, "/tracks/sky/track_surface.gif"),
				createSurface(SurfaceType.WATER, "/tracks/sky/grass_surface.gif")				
		},
		SKY_VEHICLES		
	);
	/** Competition Desk track */
	public static final Track COMP_DESK = createTrack(
		"Challenge Desk",
		"/tracks/desk",
		new Surface[] {
				createSurface(SurfaceType.TRACK, "/tracks/desk/track_surface.gif"),
				createSurface(SurfaceType.GRASS, "/tracks/desk/grass_surface.gif")				
		},
		DESK_VEHICLES
	);
	/** Competition Pond track */
	public static final Track COMP_POND = createTrack(
		"Challenge Pond",
		"/tracks/pond",
		new Surface[] {
				createSurface(SurfaceType.TRACK, "/tracks/pond/track_surface.gif"),
				createSurface(SurfaceType.GRASS, "/tracks/pond/grass_surface.gif")				
		},
		POND_VEHICLES
	);
	/** Competition Space track */
	public static final Track COMP_SPACE = createTrack(
		"Challenge Space",
		"/tracks/space",
		new Surface[] {
				createSurface(SurfaceType.TRACK, "/tracks/space/track_surface.gif"),
				createSurface(SurfaceType.GRASS, "/tracks/space/grass_surface.gif")				
		},
		SPACE_VEHICLES
	);
	/** Competition Circuit track */
	public static final Track COMP_CIRCUIT = createTrack(
		"Challenge Circuit",
		"/tracks/circuit",
		new Surface[] {
				createSurface(SurfaceType.TRACK, "/tracks/circuit/track_surface.gif"),
				createSurface(SurfaceType.GRASS, "/tracks/circuit/grass_surface.gif")				
		},
		CIRCUIT_VEHICLES
	);
	
	/** Water track */
	public static final Track WATER = createTrack(
		"Water",
		"/tracks/water",
		new Surface[] {
				createSurface(SurfaceType.TRACK, "/tracks/water/track_surface.gif"),
				createSurface(SurfaceType.GRASS, "/tracks/water/grass_surface.gif")				
		},
		WATER_VEHICLES
	);
	
	/** Desert track */
	public static final Track DESERT = createTrack(
		"Desert",
		"/tracks/desert",
		new Surface[] {
				createSurface(SurfaceType.TRACK, "/tracks/desert/track_surface.gif"),
				createSurface(SurfaceType.OIL, "/tracks/desert/grass_surface.gif")				
		},		
		DESERT_VEHICLES
	);
	
	/** Low Earth Orbit track */
	public static final Track LOWEARTHORBIT = createTrack(
		"Low Earth Orbit",
		"/tracks/lowearthorbit",
		new Surface[] {
				createSurface(SurfaceType.TRACK, "/tracks/lowearthorbit/track_surface.gif"),
				createSurface(SurfaceType.GRASS, "/tracks/lowearthorbit/grass_surface.gif")				
		},
		LOWEARTHORBIT_VEHICLES
	);
	
	/** Static block to initialize the tracks */
	static {
		// Insertion order decides the ids, and it differs from declaration order: POND gets id 2
		// and DESK id 3, and the challenge tracks take ids 6 to 11. Reordering these lines changes
		// which track a given id returns.
		tracks.add(FIGURE_EIGHT);
		tracks.add(SKY);
		tracks.add(POND);
		tracks.add(DESK);
		tracks.add(SPACE);
		tracks.add(CIRCUIT);
		tracks.add(COMP_FIGURE_EIGHT);
		tracks.add(COMP_SKY);
		tracks.add(COMP_POND);
		tracks.add(COMP_DESK);
		tracks.add(COMP_SPACE);
		tracks.add(COMP_CIRCUIT);
		tracks.add(WATER);
		tracks.add(DESERT);
		tracks.add(LOWEARTHORBIT);
		
		// Keys each track by its list index, so getTrack(13) yields DESERT and getTrack(14) yields
		// LOWEARTHORBIT.
		for( int x = 0; x < tracks.size(); x++ ) {
			trackLookup.put(x, tracks.get(x));
		}
	}

	/**
	 * Returns a read-only view over the shared list, so callers cannot add or remove tracks,
	 * though they can still change the Track objects it holds, for example through addSurface.
	 */
	public static List<Track> getTracks() {
		return Collections.unmodifiableList(tracks);
	}
	
	/**
	 * Any id outside 0 to 14 is simply absent from the map, so it returns null rather than
	 * throwing.
	 */
	public static Track getTrack(int id){
		return trackLookup.get(id);
	}
	
	/**
	 * Resolves a resource path such as /tracks/figure8/track.json, first under the platform:
	 * plugin URL and then on the classpath next to this class. Where the platform: scheme is not
	 * registered, new URL fails and the catch sends control to the classpath fallback; because
	 * Throwable is caught, any failure in the first attempt, not only I/O, leads there. Returns
	 * null when neither source has the resource, and the caller must close the stream it gets.
	 */
	public static InputStream getPathContents(String path) {
		InputStream result = null;
		try {
			URL url = new URL("platform:/plugin/CodeRally/resources"
					+ path);
			result = url.openConnection().getInputStream();
		} catch (Throwable t) {
			result = null;
		}
		// A null stream from the plugin URL is handled the same way as a thrown failure.
		if (result == null) {
			return Tracks.class.getResourceAsStream(path);
		} else {
			return result;
		}
	}
	
	/**
	 * Retrieve the cached image of the track, loading it if needed
	 * 
	 * @param pathToAssets the path to the track's asset directory
	 * @return the bitmap representing the track
	 */
	private static BufferedImage getTrackImage( final String pathToAssets ) {
		// The cache key equals the path read below, so each asset folder's image is decoded once
		// while the cache keeps it; COMP_DESK, for instance, looks up the same key as DESK.
		String mapKey = pathToAssets + "/track.jpg";
		BufferedImageSingleton s = BufferedImageSingleton.getInstance();
		BufferedImage trackImage = s.getImage(mapKey);

		// if the track image is not cached yet, load it
		if (trackImage == null) {
			InputStream assets = null;

			try {
				assets = getPathContents(pathToAssets + "/track.jpg");
				// A missing resource gives a null stream, which ImageIO.read rejects with
				// IllegalArgumentException; that exception is not an IOException, so it propagates
				// unwrapped.
				trackImage = ImageIO.read(assets);
				s.putImage(mapKey, trackImage);
			} catch (IOException e) {
				// Wrapped as unchecked because this runs from static field initializers, which
				// cannot throw checked exceptions; the throw then fails initialization of Tracks.
				throw new RuntimeException(e);
			} finally {
				// closeQuietly does nothing for the null stream left when the read fails and
				// swallows close errors, so it cannot replace the exception thrown above.
				IOUtils.closeQuietly(assets);
			}
		}

		return trackImage;
	}
	
	/**
	 * Load a track data entry from a file by pathname.
	 * 
	 * @param pathToAssets the path to the assets
	 * @return the created track; a RuntimeException is thrown if the data cannot be read
	 */
	private static Track createTrack( final String name, 
			final String pathToAssets, 
			final Surface[] surfaces,
			final String[] vehicles ) {
		// parse the json file to create the track
		ObjectMapper mapper = new ObjectMapper();
		// Keys in track.json that TrackData does not map are ignored instead of failing the parse.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// The image is loaded before the JSON, so a missing track.jpg is the first failure even
		// when track.json is missing too.
		BufferedImage trackImage = getTrackImage(pathToAssets);
		TrackData data;
		InputStream assets = null;
		
		try {
			// Unlike the image, the JSON is parsed on every call, so FIGURE_EIGHT and
			// COMP_FIGURE_EIGHT each get their own TrackData, built from the same file.
			assets = getPathContents(pathToAssets + "/track.json");
			data = mapper.readValue(assets, TrackData.class);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(assets);
		}

		// The image path passed here is built the same way as the cache key in getTrackImage.
		Track track = new Track(name, trackImage, data, pathToAssets + "/track.jpg", vehicles);
		
		// A null surfaces array yields a track with no surfaces. Otherwise the surfaces are added
		// in array order, so in every definition here index 0 is the TRACK surface.
		if ( surfaces != null ) {
			for( Surface surface : surfaces ) {
				track.addSurface(surface);
			}
		}
		
		return track;
	}
	
	/** static class used for parsing JSON */
	public static class TrackData {
		@JsonProperty("scale")
		float scale;

		@JsonProperty("boundary_offsets")
		TrackBoundaries offsets;

		@JsonProperty("max_cars")
		int maxCars;

		@JsonProperty("obstacle_types")
		String[] obstacleTypes;

		@JsonProperty("starting_line")
		CheckPoint startingLine;

		@JsonProperty("pole_positions")
		PolePosition[] polePositions;

		@JsonProperty("checkpoints")
		public CheckPoint[] checkpoints;

		@JsonProperty("obstacles")
		Rectangle[] obstacles;

		/**
		 * Builds the API form by converting each nested value with its own toJson. checkpoints,
		 * pole_positions, boundary_offsets and starting_line must all be present in the JSON,
		 * because a null one makes this method throw NullPointerException.
		 */
		public TrackDataJson toJson() {			
			TrackDataJson result = new TrackDataJson();
			
			// Each output array has the same length and order as the parsed one; three
			// checkpoints, for example, give three CheckPointJson entries in the same sequence.
			CheckPointJson[] checkPointsJson = new CheckPointJson[checkpoints.length];
			for( int x = 0; x < checkPointsJson.length; x++ ) {
				checkPointsJson[x] = checkpoints[x].toJson();
			}
			
			PolePositionJson[] polePositionJson = new PolePositionJson[polePositions.length];
			for( int x = 0; x < polePositions.length; x++ ) {
				polePositionJson[x] = polePositions[x].toJson();
			}
			
			result.setPolePositions(polePositionJson);
			result.setOffsets(offsets.toJson());
			result.setCheckpoints(checkPointsJson);
			result.setMaxCars(maxCars);
			result.setObstacleTypes(obstacleTypes);
			result.setScale(scale);
			result.setStartingLine(startingLine.toJson());
			
			return result;
		}
	}

	/** static class for parsing JSON */
	public static class TrackBoundaries {
		/**
		 * Deserialized from the boundary_offsets object of track.json; an edge missing from it
		 * stays 0.
		 */
		@JsonProperty("top")
		int top;

		@JsonProperty("right")
		int right;

		@JsonProperty("bottom")
		int bottom;

		@JsonProperty("left")
		int left;

		/**
		 * Copies the four edge offsets one by one into the API type, unchanged.
		 */
		TrackDataJson.TrackBoundariesJson toJson() {
			TrackDataJson.TrackBoundariesJson result 
				= new TrackDataJson.TrackBoundariesJson();
			
			result.setTop(top);
			result.setRight(right);
			result.setBottom(bottom);
			result.setLeft(left);
			
			return result;
		}
	}
	
	/** Available surface types */
	private enum SurfaceType { DIRT, GRASS, OIL, TRACK, WATER } 
	
	/**
	 * Helper method for creating a new surface, necessary due to exceptions
	 * that must be caught around I/O operations.
	 * 
	 * @param type the surface type to create
	 * @param pathToBitmap the path to the bitmap file
	 * @return the newly created surface
	 */
	private static Surface createSurface( SurfaceType type, String pathToBitmap ) {
		// The bitmap cache is keyed by the mask's full path, so a GIF used by two tracks, such as
		// /tracks/sky/track_surface.gif for SKY and COMP_SKY, is decoded once while the cache
		// holds it.
		BufferedImageSingleton bis = BufferedImageSingleton.getInstance();
		InputStream asset = null;
		Surface surface = null;
		BufferedImage bitmap = bis.getImage(pathToBitmap);
		
		if( bitmap == null ) {
			try {
				asset = getPathContents(pathToBitmap);
				
				bitmap = ImageIO.read(asset);
				bis.putImage(pathToBitmap, bitmap);
			} catch (IOException e) {
				// Wrapped as unchecked like the track loaders, so a surface image that cannot be
				// read also stops initialization of Tracks.
				throw new RuntimeException(e);
			} finally { 
				IOUtils.closeQuietly(asset);
			}
		}
		
		// The enum, not the file name, picks the Surface subclass: SKY and COMP_SKY turn
		// grass_surface.gif into a WaterSurface, and DESERT turns its grass_surface.gif into an
		// OilSurface. Every constant has a case, so the result is non-null for any non-null type.
		switch(type) {
		case DIRT:
			surface = new DirtSurface(bitmap);
			break;
		case GRASS:
			surface = new GrassSurface(bitmap);
			break;
		case OIL:
			surface = new OilSurface(bitmap);
			break;
		case TRACK:
			surface = new TrackSurface(bitmap);
			break;
		case WATER:
			surface = new WaterSurface(bitmap);
			break;
		}
		
		return surface;
	}
}
