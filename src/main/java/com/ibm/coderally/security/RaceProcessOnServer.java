/*
 * Runs one race on its own thread for the server. The constructor loads the track and gives each
 * car a listener: a remote-AI listener, the default AI, or an AI compiled from a source file in
 * the car directory against jars in the library directory. run builds a Race, places obstacles,
 * drives the cars through it, and then marks the race complete whether it succeeded or failed.
 * Other threads poll isRaceComplete and read getResultRace, and they call disposeRaceResources
 * only after run has created the race.
 */
package com.ibm.coderally.security;

import com.ibm.coderally.api.CarListener;
import com.ibm.coderally.api.CodeRallyOptions;
import com.ibm.coderally.api.DefaultCarAI;
import com.ibm.coderally.api.internal.CarAIBuilder;
import com.ibm.coderally.api.internal.CarListenerRemoteAI;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.cars.RaceCarRemoteAI;
import com.ibm.coderally.graphics.LocalFileSystem;
import com.ibm.coderally.track.Race;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.Tracks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class RaceProcessOnServer extends Thread {

	public static final String copyrightStatement = "[Restricted Materials of Example Vendor] - Use restricted, please refer to the \"SOURCE\n"
			+ "COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n"
			+ "conditions in the Example Vendor International License Agreement for non warranted Example Vendor\n"
			+ "software (ILA).\n\n"

			+ "Code Rally\n\n"

			+ "(c) Copyright Example Vendor 2012, 2015.\n\n"

			+ "U.S. Government Users Restricted Rights:  Use, duplication or disclosure"
			+ "restricted by GSA ADP Schedule Contract with Example Vendor.\n"
			+ "From the ILA for non warranted Example Vendor software:\n\n"

			+ "SOURCE COMPONENTS AND SAMPLE MATERIALS\n\n"

			+ "The Program may include some components in source code form (\"Source\n"
			+ "Components\") and other materials identified as Sample Materials. Licensee\n"
			+ "may copy and modify Source Components and Sample Materials for internal use\n"
			+ "only provided such use is within the limits of the license rights under this\n"
			+ "Agreement, provided however that Licensee may not alter or delete any\n"
			+ "copyright information or notices contained in the Source Components or Sample\n"
			+ "Materials. Example Vendor provides the Source Components and Sample Materials without\n"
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
     * Jar names resolved against the library directory to form the classpath for compiling a car's
     * AI source; a jar that is not listed here is not on that classpath.
     */
    private static final String[] LIBS =
        new String[] {"CodeRally.jar", "CodeRallyShared.jar",
                      "jbox2d-library-2.1.2.2-modified-2.jar",
                      "jackson-annotations-2.0.6.jar",
                      "jackson-core-2.0.6.jar", "jackson-databind-2.0.6.jar",
                      "commons-lang-2.6.jar", "commons-io-2.4.jar",
                      "commons-math3-3.0.jar", "slf4j-api-1.7.1.jar",
                      "slf4j_dummy.jar"};

    int raceId;
    final int raceLaps;
    final int raceObstacles;
    boolean raceStarted = false;
    /**
     * volatile so that a thread polling isRaceComplete sees the value written at the end of run.
     */
    volatile boolean raceComplete = false;
    final CodeRallyOptions options;

    Track track;
    RaceCar[] raceCars;

    /**
     * Assigned as soon as the Race exists, before obstacles are placed or the race runs, so a
     * reader may get a race still in progress; it is null before that point.
     */
    volatile Race resultRace;

    public RaceProcessOnServer(int raceId, String dirPath, String libDir, List<RaceCar> raceCarsParam,
            int trackNumber, int raceLaps, int raceObstacles, CodeRallyOptions options) throws ClassNotFoundException,
            IllegalArgumentException, IOException {
        track = Tracks.getTrack(trackNumber);
        this.raceLaps = raceLaps;
        this.raceObstacles = raceObstacles;
        // The array keeps the list's order, and that order fixes which car_N prefix each car gets
        // below.
        this.raceCars = raceCarsParam.toArray(new RaceCar[raceCarsParam.size()]);
        this.raceId = raceId;
        this.options = options;
        // Set up the AIs
        int prefix = 1;
        for (RaceCar rc : raceCars) {
            CarListener listener = null;
            // The remote test comes first; a RaceCarRemoteAI car whose options disallow remote AI
            // falls through to the hosted or compiled branch like any other car.
            if (options.isAllowRemoteAI() && rc instanceof RaceCarRemoteAI) {
                listener = new CarListenerRemoteAI(raceId);
            } else if (options.getBluemixHosted()) {
                // In hosted mode no uploaded source is compiled, and every non-remote car gets the
                // default AI.
                listener = new DefaultCarAI();
            } else {
                // A read or compile exception thrown here leaves the constructor, so no race
                // object is produced for that set of cars.
                listener = buildCarListener(new File(dirPath), "car_" + prefix, new File(libDir));
            }
            rc.setListener(listener);
            prefix++;
        }
    }

    @Override
    public void run() {

        System.out.println("[" + raceId + "] Racing in process.");
        final int laps = raceLaps;
        final int obstacles = raceObstacles;

        try {
            Race race = new Race(new LocalFileSystem(), track, laps,
                                 options);
            race.setRaceId(raceId);
            resultRace = race;
            race.setupObstacles(obstacles);
            // Set once setup has finished, just before runRace blocks for the whole race.
            raceStarted = true;
            race.runRace(raceCars);
            System.out.println("["+raceId + "] Race complete.");
            // Images are disposed only on the success path; a failure skips this step.
            race.disposeImages();
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
            System.err.println(e1.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
            System.err.println(t.getMessage());
        }
        // Set on success and on failure alike, so completion alone does not mean that a race
        // result exists.
        raceComplete = true;
        System.out.println("[" + raceId + "] Race thread complete.");
    }

    public boolean isRaceComplete() {
        return raceComplete;
    }

    public Race getResultRace() {
        return resultRace;
    }

    public void disposeRaceResources() {
        // Requires run to have assigned resultRace; before that the field is null.
        this.resultRace.disposeResources();
    }

    private static CarListener buildCarListener(File dir, String carPrefix,
            File libDir) throws IOException, ClassNotFoundException,
            IllegalArgumentException {

        // For example, "car_2" becomes "car_2_source", the prefix that the source file's name must
        // start with.
        String aiPrefix = carPrefix + "_source";
        File sourceCode = getAIFile(dir, aiPrefix);
        FileInputStream fis = null;
        if (sourceCode != null) {
            String source = null;
            try {
                fis = new FileInputStream(sourceCode);
                // Reads the whole file into one string using the platform default charset.
                source = IOUtils.toString(fis);
            } finally {
                IOUtils.closeQuietly(fis);
            }

            // The builder gets this class's loader and the LIBS jars as its classpath.
            CarAIBuilder builder = new CarAIBuilder(RaceProcessOnServer.class.getClassLoader());
            builder.setSource(source);
            // The class name is the file name after the prefix: "car_2_sourceMyCar" gives "MyCar".
            builder.setClassName(sourceCode.getName().substring(aiPrefix.length()));
            builder.setClasspath(getClasspath(libDir));
            return builder.compile().getListener();
        }
        // With no matching file, the car runs the default AI.
        return new DefaultCarAI();
    }

    private static List<File> getClasspath(File libDir) {
        // Paths are built without checking that the jars exist; a missing jar stays in the list.
        List<File> files = new ArrayList<File>(LIBS.length);
        for (String lib : LIBS) {
            File library = new File(libDir, lib);
            files.add(library);
        }
        return files;
    }

    private static File getAIFile(File dir, String prefix) {
        // Returns the first match in listFiles order, and that order is unspecified, so with
        // several matching files the choice among them is not fixed.
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith(prefix)) {
                return f;
            }
        }
        return null;
    }

}
