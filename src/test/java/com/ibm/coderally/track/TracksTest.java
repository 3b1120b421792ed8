/*
 * Checks, through the public constants of Tracks, that track loading succeeds and that each
 * surface mask is the image cached under its own track's folder.
 */
package com.ibm.coderally.track;

import com.ibm.coderally.graphics.BufferedImageSingleton;

import org.junit.Assert;
import org.junit.Test;

public class TracksTest {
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
	 * Reading Tracks.FIGURE_EIGHT triggers static initialization of every track, so a broken asset
	 * for any track fails this test too.
	 */
	@Test
	public void test() {
		Assert.assertTrue("Figure 8 track did not instaniate",
				Tracks.FIGURE_EIGHT != null);
		
		Assert.assertTrue("Figure 8 track has no image",
				Tracks.FIGURE_EIGHT.getImage() != null);
		
		// A non-empty checkpoint list shows that track.json was found and parsed as well as
		// track.jpg.
		Assert.assertTrue("Figure 8 track has no checkpoints",
				Tracks.FIGURE_EIGHT.getCheckpoints().size() > 0);
	}

	/** Each track's surfaces are read from its own asset folder. */
	@Test
	public void surfacesComeFromTheTracksFolder() {
		// DESERT pairs its second file with an OIL surface while LOWEARTHORBIT uses GRASS, so two
		// different createSurface branches are checked against the same file naming.
		for (Track track : new Track[] { Tracks.DESERT, Tracks.LOWEARTHORBIT }) {
			String folder = track == Tracks.DESERT ? "/tracks/desert/" : "/tracks/lowearthorbit/";
			BufferedImageSingleton images = BufferedImageSingleton.getInstance();
			// assertSame checks object identity: the mask must be the very image that
			// createSurface stored under that path. Indexes 0 and 1 rely on createTrack adding
			// surfaces in array order.
			Assert.assertSame(images.getImage(folder + "track_surface.gif"), track.getSurfaces().get(0).getMask());
			Assert.assertSame(images.getImage(folder + "grass_surface.gif"), track.getSurfaces().get(1).getMask());
		}
	}
}
