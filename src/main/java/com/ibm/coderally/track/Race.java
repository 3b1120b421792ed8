/*
 * Runs one race of RaceCars on a Track in a zero-gravity JBox2D world and records it as a stream
 * of frames. The constructor builds the world and a temporary file behind the deferred-render
 * factory, and setupObstacles may then place obstacles. runRace places the cars, informs their
 * listeners and plays the start lights. It then loops over listener callbacks, lap counting,
 * traction, proximity, stall and damage checks and a physics step until the race completes, times
 * out or fails. saveFrame appends frames under frameLock and wakes readers blocked in
 * utilBlockCurrThreadUntilNewFrame, while getLatestFrames and getRaceData turn the stored frames
 * back into plain frames or gzipped JSON. raceTimes is guarded by its own monitor and the status
 * flags by the instance monitor; disposeResources and disposeImages release the file and images
 * once the race data is no longer needed.
 */
package com.ibm.coderally.track;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.api.CarListener;
import com.ibm.coderally.api.CodeRallyOptions;
import com.ibm.coderally.api.internal.CarListenerRemoteAI;
import com.ibm.coderally.api.internal.WrappedCarListener;
import com.ibm.coderally.api.internal.WrappedProfiledCarListener;
import com.ibm.coderally.entity.Entity;
import com.ibm.coderally.entity.RaceImageContainer;
import com.ibm.coderally.entity.cars.CarBody;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.obstacle.HardObstacle;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.entity.obstacle.ObstacleFactory;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rectangle;
import com.ibm.coderally.graphics.DeferredRenderFactory;
import com.ibm.coderally.graphics.DeferredRenderImpl;
import com.ibm.coderally.graphics.FileSystem;
import com.ibm.coderally.graphics.GraphicsEngine;
import com.ibm.coderally.graphics.OverlayElement;
import com.ibm.coderally.graphics.Renderable;
import com.ibm.coderally.graphics.RenderableImpl;
import com.ibm.coderally.graphics.TestFrame;
import com.ibm.coderally.track.internal.ObjectBodyLoader;
import com.ibm.coderally.track.surface.Surface;
import com.ibm.coderally.track.surface.SurfaceContact;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;

/**
 * Defines a race on a track between cars.
 */
public class Race implements RaceImageContainer {
    /**
     * IBM required copyright statement
     */
    public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n"
            + "COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n"
            + "conditions in the IBM International License Agreement for non warranted IBM\n"
            + "software (ILA).\n\n"
            + "Code Rally\n\n"
            + "(c) Copyright IBM Corporation 2012, 2014.\n\n"
            + "U.S. Government Users Restricted Rights:  Use, duplication or disclosure"
            + "restricted by GSA ADP Schedule Contract with IBM Corp.\n"
            + "From the ILA for non warranted IBM software:\n\n"
            + "SOURCE COMPONENTS AND SAMPLE MATERIALS\n\n"
            + "The Program may include some components in source code form (\"Source\n"
            + "Components\") and other materials identified as Sample Materials."
            + " Licensee\n"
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
     * Status for the race.
     */
    public enum RaceEndType { HAS_NOT_ENDED, NORMAL, ERROR, TIMEOUT }

    /**
     * Used only for the severe log entry when the main loop catches an error; all other progress
     * messages go through printOut to standard output.
     */
    private static final Logger log = Logger.getLogger("coderally");

    /**
     * Number of frames each start light is displayed for.
     */
    private final int LIGHT_DISPLAY_FRAMES;

    /**
     * What percentage of a car must be off track to be considered off track?
     */
    private static final double OFF_TRACK_THRESHOLD = 0.5;

    /**
     * How close to cars and obstacles to get notifications about them.
     * Square of distance in pixels.
     */
    private static final int CAR_PROXIMITY_THRESHOLD = 4000;
    /**
     * Also a squared pixel distance, so the obstacle radius is about 95 pixels against about 63
     * pixels for the car threshold above.
     */
    private static final int OBSTACLE_PROXIMITY_THRESHOLD = 9000;

    /**
     * The car the view follows; setPlayer switches the graphics engine between pan-and-scan and
     * full-screen depending on whether this is null.
     */
    private RaceCar player;
    /**
     * Target lap count; a car finishes once its completed-lap counter exceeds this value, not when
     * it equals it.
     */
    private final int laps;
    private final Track track;
    /**
     * Filled by setupObstacles, which therefore has to run before runRace, because runRace hands
     * this list to the graphics engine, the collision listener and the agents.
     */
    private final List<Obstacle> obstacles = new ArrayList<Obstacle>();
    private final World world;
    /**
     * Guards deferredFrames; saveFrame notifies on it so that threads waiting for new frames wake
     * up.
     */
    private final Object frameLock = new Object();
    /**
     * Grows by one entry per saved frame for the whole race; frame indexes used by readers are
     * positions in this list.
     */
    private final List<DeferredFrame> deferredFrames = new ArrayList<DeferredFrame>();
    /**
     * Root object serialized by getRaceData; its checkpoints, timing, renderables and frames are
     * filled at different points of the race.
     */
    private final RaceFile raceFile;
    /**
     * Next finishing place to hand out, starting at 1 and increased by updateMovement each time a
     * car completes its last lap.
     */
    private int finished = 1;
    private final FileSystem system;
    /**
     * A new list copied from the track's surfaces, to which setupObstacles adds the obstacle
     * surfaces, so traction and off-track checks see obstacles without altering the track's own
     * list.
     */
    private final List<Surface> surfaces;
    /**
     * Index of the checkpoint nearest the first car's pole position; a lap is counted each time a
     * car's checkpoint changes away from this index.
     */
    private int startingLine;
    /**
     * Accumulated user-facing race clock per car in milliseconds; every access synchronizes on the
     * map itself because other threads read it through getRaceTimes and getRaceTime.
     */
    private final Map<RaceCar,Long> raceTimes = new HashMap<RaceCar,Long>();
    private GraphicsEngine graphicsEngine;
    /**
     * Render metadata built once in runRace; stays null until then.
     */
    private List<RenderObj> renderObjsList;
    /**
     * The two status flags and the end type are written inside runRace; the flags are read through
     * synchronized getters.
     */
    private boolean statusRaceOver = false;
    private boolean statusRaceStarted = false;
    private RaceEndType statusRaceEndType = RaceEndType.HAS_NOT_ENDED;
    private final CodeRallyOptions options;
    private DeferredRenderFactory deferredRenderFactory;
    /**
     * Temporary file backing the deferred-render factory; it is deleted by disposeResources or,
     * failing that, when the JVM exits.
     */
    private File randomAccessFile;

    // Signifies at what damage a vehicle is destroyed.
    private static final long VEHICLE_DESTROYED_AMOUNT = 900;

    /**
     * Initializes a race on a given track for a given set of vehicles.
     * @param track The track
     * @param laps The number of laps for a race.
     */
    public Race(final FileSystem system, final Track track, int laps, CodeRallyOptions options) {
        // The surfaces list is copied so obstacle surfaces can be appended later; checkpoints and
        // frame settings are stored in raceFile straight away so getCheckPointList works before
        // the race runs.
        this.track = track;
        this.laps = laps;
        this.system = system;
        this.surfaces = new ArrayList<Surface>(track.getSurfaces());
        raceFile = new RaceFile();
        raceFile.checkpoints = track.getCheckpoints().toArray(new CheckPoint[0]);
        raceFile.engineFrameTimeInMsecs = options.getEngineFrameTimeInMsecs();
        raceFile.videoStreamEveryNthFrame = options.getVideoStreamEveryNthFrame();
        this.options = options;

        // The engine is sized to the track image, with the height one pixel larger than the image.
        graphicsEngine = new GraphicsEngine(track.getImage().getWidth(), track.getImage().getHeight() + 1);
        try {
            // The file name is a fixed prefix plus a random UUID suffix; an IOException is
            // rethrown unchecked, so the race cannot be built without its frame storage.
            randomAccessFile = File.createTempFile("coderally", UUID.randomUUID().toString());
            deferredRenderFactory = new DeferredRenderFactory(randomAccessFile);
            randomAccessFile.deleteOnExit();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Integer division gives the frames in one second: a 20 ms frame time yields 50 frames and
        // a 30 ms frame time yields 33, since 33.3 is truncated.
        LIGHT_DISPLAY_FRAMES = ((int)(1000L / options.getEngineFrameTimeInMsecs())) * 1; // 1 second of frames

        // With zero gravity, bodies move only under the forces applied to them; doSleep lets
        // JBox2D stop simulating bodies that have come to rest.
        Vec2 gravity = new Vec2(0.0f, 0f);
        boolean doSleep = true;

        world = new World(gravity, doSleep);
    }

    /**
     * Sets up the obstacles on the track.
     * @param num The number of obstacles to add.
     */
    public void setupObstacles(int num) {
        // Does nothing when the track defines no obstacle types, even if num is positive.
        if(track.getObstacleTypes().size() > 0) {
            ObstacleFactory factory = new ObstacleFactory(track);
            Random r = track.getRandom();

            // Shuffle obstacle areas
            ArrayList<Rectangle> obstacleAreas =
                    new ArrayList<Rectangle>(track.getObstacleAreas());
            // Swaps each position with one chosen at random from the track's own Random, so the
            // same track seed reproduces the same area order.
            for(int i = 0; i < obstacleAreas.size(); i++) {
                int index = r.nextInt(obstacleAreas.size());
                Rectangle swap = obstacleAreas.get(i);
                obstacleAreas.set(i, obstacleAreas.get(index));
                obstacleAreas.set(index, swap);
            }

            // Get obstacles
            for(int i = 0; i < Math.min(num, obstacleAreas.size()); i++) {
                Point point = obstacleAreas.get(i).getRandomPoint(r);
                // The chosen point is shifted by 25 pixels on both axes. The factory may return
                // several obstacles, and any surface they carry joins the list used for traction
                // and contact checks.
                Obstacle obs[] = factory.getRandomObstacle(world, new Vec2((float) point.getX()+25, (float) point.getY()+25), r);
                for (Obstacle o : obs) {
                	Surface s = o.getSurface();
                	if (s != null)
                        surfaces.add(s);
                }
                this.obstacles.addAll(Arrays.asList(obs));
            }
        }
    }

    /**
     * Must be set before runRace, because runRace creates the TestFrame once. In debug mode the
     * loop also sleeps one frame time per frame and stops when the window is closed.
     */
    private boolean debugMode = false;

    public void toggleDebugMode() {
        debugMode = !debugMode;
    }

    /**
     * Only inner listeners that are remote agents inside a WrappedCarListener are told the race is
     * over; a Throwable from one agent is printed so the remaining agents are still informed.
     */
    private static void informListenersOfRaceEnd(RaceCar cars[]) {
        for (RaceCar car : cars) {
            if (car.getListener() instanceof WrappedCarListener) {
                CarListener innerListener = ((WrappedCarListener)car.getListener()).getListener();

                if(innerListener instanceof CarListenerRemoteAI) {
                    try {
                        // Guard against a client-thrown exception being passed back up the call stack
                        CarListenerRemoteAI remote = (CarListenerRemoteAI) innerListener;
                        remote.informAgentRaceOver();
                    }
                    catch(Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Prints listener time only for profiled remote agents. TimeUnit.convert truncates, so 2.9
     * billion nanoseconds is reported as 2 seconds.
     */
    private void outputTimeSpentInAgents(RaceCar cars[]) {
        for (RaceCar car : cars) {
            if (car.getListener() instanceof WrappedProfiledCarListener) {
                WrappedProfiledCarListener wpc = (WrappedProfiledCarListener) car.getListener();
                if (wpc.getListener() != null && wpc.getListener() instanceof CarListenerRemoteAI) {
                    long timeInNanos =
                            wpc.getTotalTimeInNanosSpentInListenerTime();
                    printOut("Agent time spent in listener, for car " + car.getUser() + ": " +
                            TimeUnit.SECONDS.convert(timeInNanos, TimeUnit.NANOSECONDS) + " seconds.");
                }
            }
        }
    }

    /**
     * The first pass gives every remote agent the full car array and the obstacle list before any
     * listener is initialised. The second pass calls init and then onRaceStart on every car's
     * listener.
     */
    private static void informListenersOfRaceStart(RaceCar cars[], List<Obstacle> obstacles, Track track) {
        for (RaceCar car : cars) {
            if (car.getListener() instanceof WrappedCarListener) {
                CarListener innerListener = ((WrappedCarListener)car.getListener()).getListener();

                if(innerListener instanceof CarListenerRemoteAI) {
                    CarListenerRemoteAI remote = (CarListenerRemoteAI) innerListener;

                    remote.setRaceCarList(cars);
                    remote.setObstacles(obstacles);
                }
            }
        }

        for (int i = 0; i < cars.length; i++) {
            RaceCar car = cars[i];

            // Guard against a client-thrown exception being passed back up the call stack
            try
            {
                CarListener cl = car.getListener();
                // init must come before onRaceStart. A failure is caught per car, so one failing
                // listener does not keep later cars from starting.
                cl.init(car, track);
                cl.onRaceStart();
            }
            catch(Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Runs a race.
     * @param cars The cars that will participate in the race.
     */
    public void runRace(RaceCar... cars) {
        // Logs frame time, movement timestep and video sampling interval, in that order.
        printOut("Race running with: " + options.getEngineFrameTimeInMsecs() + " " + options.getMovementTimestep() + " " + options.getVideoStreamEveryNthFrame());
        printOut("Is race running in real time: " + options.isRunRaceInRealTime());
        printOut("Participating AIs:");

        // Unwraps one level of WrappedCarListener so the log shows the agent's own class rather
        // than the wrapper.
        for (RaceCar c : cars) {
            CarListener cl = c.getListener();
            if (cl instanceof WrappedCarListener)
                cl = ((WrappedCarListener)cl).getListener();

            printOut("  " + c.getUser() + ") " + cl.getClass() + " " + c.getAI().toString() + " " + ToStringBuilder.reflectionToString(c.getAttributes()));
        }

        // The track and obstacles are registered before setupRace adds the cars and before the
        // lights, which fixes their order in the list later read from getElements().
        graphicsEngine.addElement(track);
        for (Obstacle o : obstacles){
        	graphicsEngine.addElement(o);
        }

        // Sets up the race
        final Map<RaceCar,List<Integer>> lastCarVelocities = new HashMap<RaceCar,List<Integer>>();
        Map<RaceCar,Integer> lapsComplete = new HashMap<RaceCar,Integer>();
        final Map<RaceCar,Integer> startingCheckpoint = new HashMap<RaceCar,Integer>();
        Map<RaceCar,Boolean> onTrack = new HashMap<RaceCar,Boolean>();
        setupRace(cars, track, lapsComplete, startingCheckpoint, onTrack);

        // Collision Listener
        final CollisionListener listener = new CollisionListener(cars, obstacles);
        world.setContactListener(listener);

        // inform the user listeners the race has started
        informListenersOfRaceStart(cars, obstacles, track);

        // Lights
        int x = track.getImage().getWidth() / 2;
        int y = track.getImage().getHeight() / 2;

        OverlayElement redLight = setupLight(x, y, "/ui/red_light.png");
        OverlayElement yellowLight = setupLight(x, y, "/ui/yellow_light.png");
        OverlayElement greenLight = setupLight(x, y, "/ui/green_light.png");
        // The small status lights are built at the origin, then moved by half their own image
        // width and height.
        OverlayElement lastLapLight = new OverlayElement(system, new Point(0, 0), "/ui/yellow_light_small.png", 1, 1);
        lastLapLight.setPosition(new Point(lastLapLight.getImage().getWidth()/2,lastLapLight.getImage().getHeight()/2));
        OverlayElement raceOverLight = new OverlayElement(system, new Point(0, 0), "/ui/red_light_small.png", 1, 1);
        raceOverLight.setPosition(new Point(raceOverLight.getImage().getWidth()/2,raceOverLight.getImage().getHeight()/2));
        OverlayElement lapLight = new OverlayElement(system, new Point(0, 0), "/ui/green_light_small.png", 1, 1);
        lapLight.setPosition(new Point(lapLight.getImage().getWidth()/2,lapLight.getImage().getHeight()/2));
        graphicsEngine.addElement(lastLapLight, lapLight, raceOverLight);

        // Render ids are positions in this snapshot of the engine's elements, taken after the
        // track, obstacles, cars and all lights have been added.
        List<Renderable> renders = new ArrayList<Renderable>(graphicsEngine.getElements());
        List<RenderObj> render_objs = new ArrayList<RenderObj>();

        // Default scale is the inverse of the track scale, cars use 1 and other entities use their
        // own scale over the track scale; for example, a track scale of 2 and an entity scale of 1
        // give 0.5.
        for (int i = 0; i < renders.size(); i++) {
            RenderObj r = new RenderObj();
            Renderable re = renders.get(i);
            r.imageURL = re.getImageURL();
            r.opacity = re.getOpacity();
            r.rID = i;
            r.scale = 1 / track.getScale();
            if (re instanceof RaceCar) {
               r.scale = 1.0f;
            }
            else if (re instanceof Entity) {
                r.scale = ((Entity) re).getScale() / track.getScale();
            }
            render_objs.add(r);
        }
        renderObjsList = render_objs;
        // Stored for both getRenderObjsList and the serialized race file.
        raceFile.renderables = render_objs.toArray(new RenderObj[0]);

        // The debug window is only created in debug mode; outside it testFrame stays null and is
        // never touched.
        TestFrame testFrame = debugMode ? new TestFrame(track, graphicsEngine) : null;

        // Every light except red starts hidden. The three displayLight calls then record red,
        // yellow and a fading green, each for LIGHT_DISPLAY_FRAMES frames, without stepping
        // physics, so cars stay at their poles during the countdown.
        lastLapLight.setOpacity(0);
        raceOverLight.setOpacity(0);
        lapLight.setOpacity(0);
        yellowLight.setOpacity(0);
        greenLight.setOpacity(0);
        displayLight(redLight, false);
        displayLight(yellowLight, false);
        displayLight(greenLight, true);

        // here we go
        synchronized (this) {
            // Set only after the start lights have been recorded, so observers see the race as
            // started when the first simulated frame is about to run.
            statusRaceStarted = true;
        }
        long nanoStart = System.nanoTime();
        // Per-frame budget in nanoseconds for real-time pacing; a 20 ms frame time becomes
        // 20,000,000 ns.
        long FRAME_IN_NANO_SECS = TimeUnit.NANOSECONDS.convert(options.getEngineFrameTimeInMsecs(), TimeUnit.MILLISECONDS);

        boolean RUN_RACE_IN_REAL_TIME = options.isRunRaceInRealTime();

        // Main Loop
        int frame = 0;
        // Loops until isRaceCompleted finds every car either destroyed or past the lap target;
        // timeout, frame cap, error and a closed debug window leave the loop early.
        while(!isRaceCompleted(lapsComplete)) {
            try {
                // The status light shows race over once all cars are destroyed or any car is past
                // the lap target. Otherwise it shows last lap when any car's lap equals the
                // target, and otherwise the normal lap light.
                if (isRaceOver(cars, laps)) {
                    raceOverLight.setOpacity(1);
                    lastLapLight.setOpacity(0);
                    lapLight.setOpacity(0);
                } else if (isLastLap(cars)) {
                    lastLapLight.setOpacity(1);
                    lapLight.setOpacity(0);
                    raceOverLight.setOpacity(0);
                } else {
                    lapLight.setOpacity(1);
                    lastLapLight.setOpacity(0);
                    raceOverLight.setOpacity(0);
                }

                // Order per frame: reset collision events, let listeners act and move cars, report
                // traction changes, report proximity, advance obstacles, check for stalls and
                // destruction, and only then step the physics world.
                listener.clear();
                updateMovement(lapsComplete, startingCheckpoint);
                updateTraction(onTrack);
                proximityCheck(cars);

                for (Obstacle o : obstacles){
                    o.timestep(track, cars);
                }

                // Speeds are recorded every frame, but the stall test only runs on frames past 60
                // that are multiples of 30, for example 90, 120 and 150.
                detectStalledVehicles(cars, lastCarVelocities, ((frame > 60) && ((frame % 30) == 0)));
                checkVehiclesDestroyed(cars);

                // Closing the debug window returns from runRace at once, so the end notifications,
                // race-time adjustments and final status updates below the loop do not run.
                if (debugMode)
                {
                    if(!testFrame.isVisible())
                    {
                        testFrame.dispose();
                        return;
                    }

                    testFrame.repaint();
                    Thread.sleep(options.getEngineFrameTimeInMsecs());
                }

                // this code is related to the physics engine
                int velocityIterations = 6;
                int positionIterations = 2;
                world.step(options.getEngineTimeStepInSecs(), velocityIterations, positionIterations);
            }
            catch(Throwable e) {
                // Any Throwable from a frame ends the race with ERROR; the finally block still
                // counts the frame.
                statusRaceEndType = RaceEndType.ERROR;
                e.printStackTrace();
                log.log(Level.SEVERE, "Unexpected exception processing race", e);
                break;
            }
            finally {
                frame++;
            }

            // Wall-clock limit measured from the end of the start lights, checked after each
            // frame.
            if(System.nanoTime() - nanoStart >= options.getMaxRaceTimeInNanos()) {
                statusRaceEndType = RaceEndType.TIMEOUT;
                break;
            }

            // The 54,000-frame cap applies only when not pacing to real time, where the wall-clock
            // limit alone may be reached far later.
            if(!RUN_RACE_IN_REAL_TIME) {
                // we bail after 54000 frames if we're not running in real time
                if(frame > 3600*15) {
                    statusRaceEndType = RaceEndType.TIMEOUT;
                    break;
                }
            }

            // Every Nth frame is recorded; with N = 3 the loop saves frames 3, 6, 9 and so on.
            if(frame % options.getVideoStreamEveryNthFrame() == 0)
                saveFrame();

            // Frame n is due at nanoStart plus n frame budgets. If the loop is ahead, it sleeps
            // the difference, split into whole milliseconds and a nanosecond remainder for
            // Thread.sleep: 25.4 ms becomes 25 ms and 400,000 ns. If it is behind, it does not
            // sleep, so later frames run back to back until it catches up.
            if(RUN_RACE_IN_REAL_TIME) {
                long currTime = System.nanoTime();
                long shouldBeAt = (FRAME_IN_NANO_SECS * frame) + nanoStart;

                if(shouldBeAt > currTime) {
                    long waitTime = shouldBeAt - currTime; // wait time in nanos
                    long waitTimeInMsecs = TimeUnit.MILLISECONDS.convert(waitTime,  TimeUnit.NANOSECONDS);
                    long waitTimeNanoRemainder = waitTime - TimeUnit.NANOSECONDS.convert(waitTimeInMsecs, TimeUnit.MILLISECONDS);

                    if(waitTimeInMsecs < 0)
                        waitTimeInMsecs = 0;

                    if(waitTimeNanoRemainder < 0)
                        waitTimeNanoRemainder = 0;

                    // fix the frame rate if necessary
                    try {
                        Thread.sleep(waitTimeInMsecs,(int) waitTimeNanoRemainder);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Every 500 frames, prints the average frame rate since the lights ended, using
            // elapsed milliseconds converted to seconds.
            if(frame % 500 == 0) {
                long elapsedMsecs = TimeUnit.MILLISECONDS.convert(System.nanoTime() - nanoStart, TimeUnit.NANOSECONDS);
                printOut("frames per second: " + (frame / (elapsedMsecs / 1000.0)) + " Total frames: " + frame);
            }
        }

        printOut("Total race time in seconds: " + TimeUnit.SECONDS.convert(System.nanoTime() - nanoStart, TimeUnit.NANOSECONDS));

        informListenersOfRaceEnd(cars);
        outputTimeSpentInAgents(cars);

        // Destroyed cars have their accumulated time replaced by the maximum race time in
        // milliseconds, so they rank after any car that finished.
        synchronized (raceTimes) {
            for (RaceCar rc : cars) {
                if (rc.isDestroyed())
                    raceTimes.put(rc, TimeUnit.MILLISECONDS.convert(options.getMaxRaceTimeInNanos(), TimeUnit.NANOSECONDS));
            }
        }

        // NORMAL is chosen only if no timeout or error was recorded. statusRaceOver is set last,
        // in the same monitor block.
        synchronized (this) {
            if (statusRaceEndType == RaceEndType.HAS_NOT_ENDED)
                statusRaceEndType = RaceEndType.NORMAL;

            statusRaceOver = true;
        }
    }

    /**
     * Lap counters start at 0 and become 1 when a car first leaves the starting-line checkpoint,
     * so with 3 laps a car on lap 3 is on its final lap.
     */
    private boolean isLastLap(RaceCar[] cars) {
        for(RaceCar car: cars) {
            if(car.getLap() == laps) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends the race display as soon as one car is past the target, even though the loop keeps
     * running until isRaceCompleted is satisfied for every car.
     */
    private static boolean isRaceOver(RaceCar[] cars, int totalLaps) {

        // first check if all vehicles are destroyed, no one else should be running at this point
        boolean areAllVehiclesDestroyed = true;
        for (RaceCar car : cars) {
            if (!car.isDestroyed()) {
                areAllVehiclesDestroyed = false;
                break;
            }
        }

        if (areAllVehiclesDestroyed)
            return true;

        // otherwise, check if anyone has gone past the final lap
        for(RaceCar car: cars) {
            if(car.getLap() > totalLaps) {
                return true;
            }
        }
        return false;
    }

    /**
     * See if any vehicles have crossed the threshold for being destroyed.
     */
    private static void checkVehiclesDestroyed(RaceCar[] cars) {
        // The guard on isDestroyed makes onVehicleDestruction fire once per car; afterwards the
        // car is held at full brake and zero throttle on every frame, overriding whatever its
        // listener sets.
        for (RaceCar rc : cars) {

            if (!rc.isDestroyed() && rc.getDamage() >= VEHICLE_DESTROYED_AMOUNT) {
                rc.setVehicleDestroyed(true);
                rc.getListener().onVehicleDestruction();
            }

            // Make sure if we are destroyed we can't drive
            if (rc.isDestroyed()) {
                rc.setBrakePercent(100);
                rc.setAccelerationPercent(0);
            }
        }
    }

    /**
     * Gets the race data.
     * @return A byte array with the contents of the file.
     * @throws IOException
     */
    public byte[] getRaceData() throws IOException {
        // Resolves every stored frame (start 0, no limit) into raceFile before serializing.
        // getLatestFrames returns an empty list once the factory is closed, so this needs to run
        // before disposeResources.
        raceFile.frames = getLatestFrames(0, -1).toArray(new Frame[0]);
        raceFile.scale = track.getScale();
        raceFile.checkpoints = track.getCheckpoints().toArray(new CheckPoint[0]);
        // The race file is written as JSON by Jackson into a gzip stream over an in-memory buffer.
        ObjectMapper mapper = new ObjectMapper();
        GZIPOutputStream stream = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            stream = new GZIPOutputStream(baos);
            mapper.writeValue(stream, raceFile);
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Lights are registered with the graphics engine when created, so they count among the
     * renderables even while hidden.
     */
    private OverlayElement setupLight(int x, int y, String lightType) {
        OverlayElement light = new OverlayElement(system, null, lightType, 1, 1);
        light.setPosition(new Point(x, y));
        graphicsEngine.addElement(light);
        return light;
    }

    //displays a light for LIGHT_DISPLAY_FRAMES frames
    public void displayLight(OverlayElement light, boolean fade){
        light.setOpacity(1);
        for (int i=0; i<LIGHT_DISPLAY_FRAMES; i++){
            if (i % options.getVideoStreamEveryNthFrame() == 0) {
                saveFrame();
            }
            if (fade) {
                light.setOpacity(1 - (float)i/LIGHT_DISPLAY_FRAMES);
            }
        }
        light.setOpacity(0);
    }

    /*
        Saves the current state of all renderables as a deferred frame.
    */
    private void saveFrame() {
        // Positions are rounded to one decimal place and rotations to two, by formatting and
        // parsing back. If parsing fails, the position falls back to (50, 50) and the rotation to
        // 0.
        DecimalFormat rdf = new DecimalFormat("#.##");
        DecimalFormat pdf = new DecimalFormat("#.#");
        DeferredFrame frame = new DeferredFrame();
        List<DeferredRenderImpl> eles = new ArrayList<DeferredRenderImpl>();
        for (Renderable r : graphicsEngine.getElements()) {
            Point p = null;
            Double rot = null;
            try {
                p = new Point(Double.valueOf(pdf.format(r.getPosition().getX())), Double.valueOf(pdf.format(r.getPosition().getY())));
            } catch (NumberFormatException e) {
                p = new Point(50,50);
            }
            try {
                rot = Double.valueOf(rdf.format(r.getRotation().getRadians()));
            } catch (NumberFormatException e) {
                rot = 0d;
            }

            // The id is the element's index among the renderables kept so far in this frame.
            RenderableImpl ri = new RenderableImpl(eles.size(), p, rot, r.getImageURL(), r.getOpacity(), track.getScale());

            if (r instanceof RaceCar) {
                RaceCar rc = (RaceCar) r;
                // Damage becomes remaining health in percent: damage 450 gives 100 - 50 = 50, and
                // damage 5 gives 100 - 0 = 100 because 0.55 truncates. At or above the destruction
                // amount it is 0.
                int dmg = 100 - (int)((100.0 * rc.getDamage()) / VEHICLE_DESTROYED_AMOUNT);

                if (rc.getDamage() >= VEHICLE_DESTROYED_AMOUNT)
                    dmg = 0;
                else if (rc.getDamage() == 0)
                    dmg = 100;

                ri.setDamage(dmg);
                ri.setUsername(rc.getUser());
            }
            else {
                // -1 marks renderables that have no damage bar.
                ri.setDamage(-1);
            }

            // A null from the factory drops the element from this frame.
            DeferredRenderImpl dri = deferredRenderFactory.createDeferredRenderImpl(ri);
            if(null != dri) {
                eles.add(dri);
            }
        }
        frame.renderables = eles.toArray(new DeferredRenderImpl[0]);
        // notify wakes a single thread waiting on frameLock.
        synchronized (frameLock) {
            deferredFrames.add(frame);
            frameLock.notify();
        }
    }

    /**
     * Waits until at least one frame more than on entry has been stored, or the race is over. The
     * one-second timeout re-checks statusRaceOver, which is set without a notify.
     */
    public void utilBlockCurrThreadUntilNewFrame() {

        synchronized (frameLock) {
            int currFrameSize = deferredFrames.size();

            while((deferredFrames.size() == currFrameSize) &&
                   !statusRaceOver) {
                try {
                    frameLock.wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * startFrame is a zero-based index into the stored frames.
     */
    public boolean isExistMoreFrames(int startFrame) {
        synchronized (frameLock) {
            return startFrame < deferredFrames.size();
        }
    }

    /**
     * The sublist is copied under the lock and resolved afterwards, so saveFrame is not held up
     * while renderables are read back. With 10 stored frames, start 4 and limit 3 give frames 4 to
     * 6, and a limit of -1 gives frames 4 to 9.
     */
    public List<Frame> getLatestFrames(int startFrame, int maxFramesToRetrieve) {
        List<DeferredFrame> dfl = new ArrayList<DeferredFrame>();
        ArrayList<Frame> result;

        synchronized (frameLock) {
            if (deferredRenderFactory.isClosed() ||
                deferredFrames.size() <= startFrame)
                return Collections.emptyList();

            result = new ArrayList<Frame>(deferredFrames.size() - startFrame + 1);

            int subListEnd = deferredFrames.size();

            if (maxFramesToRetrieve != -1)
                subListEnd = Math.min(deferredFrames.size(), startFrame + maxFramesToRetrieve);

            dfl.addAll(deferredFrames.subList(startFrame, subListEnd));
        }

        for (DeferredFrame df : dfl) {
            RenderableImpl[] renderImplArr = new RenderableImpl[df.renderables.length];
            for(int x = 0; x < renderImplArr.length; x++) {
                renderImplArr[x] = df.renderables[x].getRenderableImpl(deferredRenderFactory);
            }
            Frame f = new Frame();
            f.renderables = renderImplArr;

            result.add(f);
        }

        return result;
    }

    /**
     * Compares the squared distance between centres, taken as position plus half the size, against
     * the thresholds. Callbacks fire on every frame while the cars or obstacles stay in range, and
     * each car of a close pair is told about the other.
     */
    private void proximityCheck(RaceCar[] cars) {
        for (RaceCar car : cars) {
            if (car.isRacing()) {
                final Point center = car.getPosition().move(car.getSize().getWidth() / 2, car.getSize().getHeight() / 2);
                for (RaceCar otherCar : cars) {
                    if (otherCar.isRacing() && (otherCar != car)) {
                        final Point other = otherCar.getPosition().move(otherCar.getSize().getWidth() / 2, otherCar.getSize().getHeight() / 2);
                        double dist = center.getDistanceSquared(other);
                        if (dist < CAR_PROXIMITY_THRESHOLD) {
                            car.getListener().onOpponentInProximity(otherCar);
                        }
                    }
                }
                for (Obstacle o : obstacles) {
                    final Point other = o.getPosition().move(o.getSize().getWidth() / 2, o.getSize().getHeight() / 2);
                    double dist = center.getDistanceSquared(other);
                    if (dist < OBSTACLE_PROXIMITY_THRESHOLD) {
                        car.getListener().onObstacleInProximity(o);
                    }
                }
            }
        }
    }

    /**
     * Set up the race.
     * @param cars The cars participating in the race.
     * @param track The track where the race is held.
     * @param laps The number of laps for a race.
     * @param checkpoint The current checkpoint for car.
     * @param onTrack Whether a car is on track or not.
     */
    private void setupRace(RaceCar[] cars, Track track,
                           Map<RaceCar,Integer> laps,
                           Map<RaceCar,Integer> checkpoint,
                           Map<RaceCar,Boolean> onTrack) {
        // Each car takes pole i modulo the number of vehicle names, so cars beyond that count
        // reuse earlier poles.
        printOut("setupRace - Track: '" + track.getName()+ "' Number of pole positions:" + track.getPolePositions().size());

        ObjectBodyLoader loader = null;
        for (int i = 0; i < cars.length; i++){
            RaceCar car = cars[i];
            PolePosition pole = track.getPolePositions().get(i % track.getVehicleNames().length);
            graphicsEngine.addElement(car);
            car.setPosition(pole.getPosition());
            // The pole rotation is applied by rotating the car's current rotation object.
            car.getRotation().rotate(pole.getRotation().getRadians());
            car.setCheckpoint(track.getNearestCheckpoint(car.getPosition()));
            checkpoint.put(car, track.getCheckpointIndex(car.getCheckpoint()));

            // Track the index of the checkpoint that represents the starting line
            if(i == 0)
                startingLine = track.getCheckpointIndex(car.getCheckpoint());

            laps.put(car,0);
            car.setLap(0);
            onTrack.put(car, true);

            try {
                // The body shape comes from a per-car resource named after the car's attributes,
                // "/cars/<name>Object.json".
                String location = "/cars/" + car.getAttributes().getName() + "Object.json";
                InputStream in = system.getResourceAsStream(location);
                loader = new ObjectBodyLoader(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // Pixel positions are divided by SCALE_BOX_TO_GAME to get physics units;
            // getContactPercentage multiplies by it to return to pixels.
            CarBody cb = new CarBody(world, loader, car.toBoxCoords(pole.getPosition()),
                    (float) (3.65 * track.getScale()), car.getAttributes());
            car.setCarBody(cb);
        }

        // Track boundaries are added once, after the car bodies.
        track.addBoundaries(world);
    }

    /**
     * Detects vehicles that have stopped on the track, and if so, clears their
     * velocity history and triggers the onStalled() method.
     */
    private static void detectStalledVehicles(RaceCar[] cars,
                                              Map<RaceCar,List<Integer>> lastCarVelocities,
                                              boolean detectStalledVehicles) {
        // A window of 120 speed samples, one per frame, that every car needs before it can be
        // judged stalled.
        final int NUM_ITERATIONS = 4 * 30;

        for (RaceCar car : cars) {
            if (car.isRacing() && !car.isDestroyed()) {
                List<Integer> velocities = lastCarVelocities.get(car);
                if (velocities == null) {
                    velocities = new ArrayList<Integer>();
                    lastCarVelocities.put(car, velocities);
                }

                // Speed is truncated to an int before it is stored, so speeds below 1 count as 0.
                float vec = car.getVelocity().abs().normalize();
                velocities.add((int) vec);

                // Keeps only the newest 120 samples.
                while (velocities.size() > NUM_ITERATIONS) {
                    velocities.remove(0);
                }
            }
        }

        if (detectStalledVehicles) {
            Iterator<Map.Entry<RaceCar,List<Integer>>> it = lastCarVelocities.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<RaceCar,List<Integer>> e = it.next();
                RaceCar car = e.getKey();

                if (!car.isRacing() || car.isDestroyed()) {
                    continue; // don't do this calculation, as they have finished
                }

                int velSum = 0;
                List<Integer> lastVels = e.getValue();
                // A car with fewer than 120 samples is skipped; this also holds for 120 frames
                // after a stall report, because the report clears the history.
                if (lastVels.size() >= NUM_ITERATIONS) {
                    for (Integer i : lastVels) {
                        velSum += i;
                    }

                    // Integer average: speeds summing to 700 over 120 samples give 5, which counts
                    // as stalled.
                    int avgVelocity = velSum / lastVels.size();
                    if (avgVelocity <= 5) {
                        lastVels.clear();
                        car.getListener().onStalled();
                        // getting data out to see how much time the car is in a stall state
                        System.out.println("* " + car.getAgentId() + " is stalled. " + avgVelocity);
                    }
                }
            }
        }
    }

    /**
     * Update the movement for each car
     * @param lapsComplete Map of how many laps each car has complete
     * @param checkpoint Current checkpoint for each car
     */
    private void updateMovement(Map<RaceCar,Integer> lapsComplete,
                                Map<RaceCar,Integer> checkpoint) {
        // Cars past the lap target are skipped entirely, so their listeners get no more onTimeStep
        // calls and their clocks stop.
        for (RaceCar car : lapsComplete.keySet()) {
            if(lapsComplete.get(car) > laps) {
                continue;
            }

            // Move the player
            car.getListener().onTimeStep();

            // The user-facing clock advances by a fixed amount per frame, not by real elapsed
            // time.
            addTime(car, options.getUserFacingClockPerFrameInMsecs());

            int prevIndex = track.getCheckpointIndex(car.getCheckpoint());
            car.move(track, options.getMovementTimestep(), calculateTractionModifier(car));
            int index = track.getCheckpointIndex(car.getCheckpoint());

            // A lap counts when the checkpoint changes away from the starting line. A car whose
            // pole is nearest the starting-line checkpoint counts lap 1 the moment it first moves
            // past it.
            if(prevIndex != index && prevIndex == startingLine) {
                int laps = lapsComplete.get(car) + 1;
                lapsComplete.put(car, laps);
                car.setLap(laps);
                // Place -1 marks a car still racing; getRaceTime relies on this to choose between
                // the stored time and the maximum.
                car.setPlace(-1);

                // Finishing takes the next place and stops the car racing; with 3 laps this
                // happens when the counter reaches 4.
                if (laps > this.laps) {
                    car.setPlace(finished);
                    car.setRacing(false); // the race is over, for this car
                    finished++;
                }
            }
        }
    }

    /**
     * The first call for a car starts from zero.
     */
    private void addTime(RaceCar car, long time) {
        synchronized (raceTimes) {
            long oldTime = 0;
            if (raceTimes.containsKey(car)) {
                oldTime = raceTimes.get(car);
            }
            raceTimes.put(car, oldTime + time);
        }
    }

    /**
     * Returns a copy, so callers can iterate it while the race keeps adding time.
     */
    public Map<RaceCar,Long> getRaceTimes() {
        Map<RaceCar,Long> result = new HashMap<RaceCar,Long>();

        synchronized (raceTimes) {
            for(Map.Entry<RaceCar, Long> me : raceTimes.entrySet()) {
                result.put(me.getKey(), me.getValue());
            }
            return result;
        }
    }

    /**
     * Reads the field without the monitor. It is ERROR or TIMEOUT as soon as the loop records one,
     * and NORMAL only after runRace finishes.
     */
    public RaceEndType getStatusRaceEndType() {
        return statusRaceEndType;
    }

    /**
     * Returns the elapsed race time for a particular car, or returns the max time if that car did not complete.
     * @param car   The car that we want the race time for.
     * @return The race time in milliseconds.
     */
    public long getRaceTime(RaceCar car) {
        // A car with a place other than -1 reports its accumulated clock; any other car reports
        // the maximum race time converted to milliseconds.
        if (car.getPlace() != -1) {
            synchronized (raceTimes) {
                return raceTimes.get(car);
            }
        }
        else {
            return TimeUnit.MILLISECONDS.convert(options.getMaxRaceTimeInNanos(), TimeUnit.NANOSECONDS);
        }
    }

    /**
     * Figure out when cars have left the track and tell them about it.
     * @param onTrack Whether the car is on the track or not.
     */
    private void updateTraction(Map<RaceCar,Boolean> onTrack) {
        // Adds up the contact share on every surface named "TRACK" and compares it with the
        // off-track threshold. Listener events fire only on changes: a car going from full contact
        // to 0.3 gets onOffTrack once, and onOnTrack when it later reaches 0.5 or more.
        Iterator<RaceCar> it = onTrack.keySet().iterator();
        while (it.hasNext()) {
            RaceCar car = it.next();
            List<SurfaceContact> surfaces = getSurfaceContacts(car);
            double trackContact = 0;
            for (SurfaceContact surface : surfaces) {
                if (surface.getSurface().getName().equals("TRACK")) {
                    trackContact += surface.getContactPercentage();
                }
            }
            if (trackContact < OFF_TRACK_THRESHOLD) {
                if (onTrack.get(car)) {
                    car.getListener().onOffTrack();
                    onTrack.put(car, false);
                }
            } else {
                Boolean onTrackCar = onTrack.get(car);
                if(onTrackCar != null && onTrackCar == false) {
                    car.getListener().onOnTrack();
                }
                onTrack.put(car, true);
            }
        }
    }

    /**
     * Checks if all of the cars have completed the given number of laps.
     * @param lapsComplete Map of how many laps each car has complete
     * @return Whether they have completed the required number of laps or not.
     */
    private boolean isRaceCompleted(Map<RaceCar,Integer> lapsComplete) {
        // False as soon as one car is neither destroyed nor past the lap target; an empty map
        // counts as completed.
        Iterator<Map.Entry<RaceCar,Integer>> it = lapsComplete.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<RaceCar, Integer> e = it.next();
            if (!e.getKey().isDestroyed() && (e.getValue() <= laps))
            /*
              Returns if:
              	 - race is not complete for the specific car
              	 - AND the car is still running
            */
                return false;
        }
        return true;
    }

    /**
     * Get the surfaces a car touches, and calculate the traction modifier for the car.
     * Each surface's traction modifier is weighted by the car's share of contact with that surface,
     * relative to its total contact with all surfaces.
     * @param car Car to calculate for.
     * @return Amount to modify traction, or friction, by.
     */
    public double calculateTractionModifier(RaceCar car){
        // For example, 0.6 contact with a surface of modifier 1.0 and 0.2 with one of modifier 0.5
        // give a total of 0.8 and a result of 0.75 × 1.0 + 0.25 × 0.5 = 0.875. With no surface
        // contact, the result is 0.
        double mod = 0;
        double total = 0;
        List<SurfaceContact> surfaces = getSurfaceContacts(car);
        for(SurfaceContact surface: surfaces) {
            total += surface.getContactPercentage();
        }

        for(SurfaceContact surface: surfaces) {
            mod += (surface.getContactPercentage() / total) * surface.getSurface().getTractionModifier(car);
        }
        return mod;
    }

       /**
     * Get the surfaces that a car is partially or fully touching.
     * @param car Car to get the surfaces for
     * @return A list of SurfaceContacts, representing the contact with each surface.
     */
    public List<SurfaceContact> getSurfaceContacts(RaceCar car){
        // Only surfaces with a contact share above zero are returned.
        List<SurfaceContact> ret = new ArrayList<SurfaceContact>();
        for(Surface surf: surfaces) {
            double pct = getContactPercentage(surf.getXOffset(), surf.getYOffset(),
                    surf.getMask(), car);
            if(pct > 0)
                ret.add(new SurfaceContact( surf, pct));
        }
        return ret;
    }

    /**
     * Get the car's contact with an arbitrary surface
     * @param xOffset Offset of mask from left.
     * @param yOffset Offset of mask from top.
     * @param mask Image used to represent the traction map
     * @param car Car to check contact for
     * @return The percentage of the car with contact in the surface, between 0 and 1.0
     */
    private double getContactPercentage(int xOffset, int yOffset, BufferedImage mask, RaceCar car){
        // A quick rejection on the car's position against the mask's extent, before any pixel
        // work.
        int carX = car.getPosition().getIntX();
        int carY = car.getPosition().getIntY();

        // Make sure car is even in the region
        if(carX < xOffset || carX > xOffset + mask.getWidth()) {
            return 0.0;
        }
        if(carY < yOffset || carY > yOffset + mask.getHeight()) {
            return 0.0;
        }

        // Offset bounds by origin in case of negative numbers
        if(xOffset != 0)
            xOffset -= carX;
        if(yOffset != 0)
            yOffset -= carY;

        // Get points and correct for vehicle rotation
        PolygonShape shape =
                (PolygonShape) car.getCarBody().getBody().getFixtureList().getShape();
        Vec2 p = car.getCarBody().getBody().getPosition();
        double rad = car.getRotation().getRadians();
        double sinAngle = Math.sin(rad);
        double cosAngle = Math.cos(rad);
        int[] xPoints = new int[shape.m_vertexCount];
        int[] yPoints = new int[shape.m_vertexCount];
        for(int i = 0; i < shape.m_vertexCount; i++) {
            // Shape vertices are in body-local physics units. SCALE_BOX_TO_GAME converts them to
            // pixels, the same factor setupRace divides by when placing bodies. Each vertex is
            // then rotated by the car's rotation and moved to the body's pixel position.
            xPoints[i] = (int) (shape.getVertex(i).x * RaceCar.SCALE_BOX_TO_GAME);
            yPoints[i] = (int) (shape.getVertex(i).y * RaceCar.SCALE_BOX_TO_GAME);
            int cx = (int) (cosAngle*xPoints[i] - yPoints[i] * sinAngle);
            int cy = (int) (sinAngle*xPoints[i] + yPoints[i] * cosAngle);

            // Offset by car's position
            xPoints[i] = xOffset + (int)(cx + p.x * RaceCar.SCALE_BOX_TO_GAME);
            yPoints[i] = yOffset + (int)(cy + p.y * RaceCar.SCALE_BOX_TO_GAME);
        }


        // Find rough bounding box
        // Get min and max values
        int minY = Integer.MAX_VALUE;
        int minX = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxX = Integer.MIN_VALUE;
        for (int i = 0; i < xPoints.length; i++) {
            if (xPoints[i] < minX)
                minX = xPoints[i];
            if (xPoints[i] > maxX)
                maxX = xPoints[i];
            if (yPoints[i] < minY)
                minY = yPoints[i];
            if (yPoints[i] > maxY)
                maxY = yPoints[i];
        }
        int width = maxX - minX;
        int height = maxY - minY;

        // Go through each pixel in rough bounding box
        int contactPixels;
        try
        {
            // Reads the box from the mask and counts pixels whose red, green and blue bits are all
            // zero, whatever their alpha. A box reaching outside the mask raises the caught
            // exception and yields 0. For example, 200 black pixels in a 20 by 20 box give 0.5.
            int [] rgb = mask.getRGB(minX, minY, width, height, null, 0, width);
            contactPixels = 0;
            for (int i = 0; i < rgb.length; i++) {
                if ((rgb[i] & 0xffffff) == 0)
                {
                    contactPixels++;
                }
            }
        }
        catch (final java.lang.ArrayIndexOutOfBoundsException aioobe)
        {
            return 0.0;
        }

        return (double) contactPixels / (width * height);
    }

    /**
     * -1 means no id has been set, so printOut adds no prefix.
     */
    private int raceId = -1;

    public void setRaceId(int raceId) {
        this.raceId = raceId;
    }

    private void printOut(String str) {
        if (raceId != -1) {
            System.out.println("[" + raceId + "] " + str);
        }
        else {
            System.out.println(str);
        }
    }

    public RaceCar getPlayer() {
        return player;
    }

    /**
     * Switches the view to pan-and-scan for a followed car, or to full screen when no car is
     * followed.
     */
    public void setPlayer(RaceCar player) {
        this.player = player;
        if(player != null)
            graphicsEngine.togglePanAndScan();
        else
            graphicsEngine.toggleFullScreen();
    }


    /**
     * Holds renderable items in a race. Like a car, obstacle, or light
     */
    public static class RenderObj {
    	/**
    	 * Jackson writes these fields under the short names given, and the getters are ignored so
    	 * each value is written once.
    	 */
    	@JsonProperty("rID")
        int rID;
    	@JsonProperty("URL")
        String imageURL;
    	@JsonProperty("opac")
        float opacity;
    	@JsonProperty("scale")
        float scale;

        @JsonIgnore public int getID() { return rID; }
        @JsonIgnore public String getImageURL() { return imageURL; }
        @JsonIgnore public float getOpacity() { return opacity; }
        @JsonIgnore public float getScale() { return scale; }
    }

    /**
     * Root of the serialized race: render metadata, resolved frames, track scale, checkpoints and
     * the frame timing a player needs to replay it.
     */
    public static class RaceFile {
    	@JsonProperty("objs")
        RenderObj[] renderables;
    	@JsonProperty("frames")
        Frame[] frames;
    	@JsonProperty("scale")
        float scale;
    	@JsonProperty("checkpoints")
        CheckPoint[] checkpoints;
    	@JsonProperty("engineFrameTimeInMsecs")
    	long engineFrameTimeInMsecs;
    	@JsonProperty("videoStreamEveryNthFrame")
    	int videoStreamEveryNthFrame;

    	public long getEngineFrameTimeInMsecs() { return engineFrameTimeInMsecs; }
    	public int getVideoStreamEveryNthFrame() { return videoStreamEveryNthFrame; }

    	public RenderObj[] getRenderables() { return renderables; }
    	public Frame[] getFrames() { return frames; }
    	public float getScale() { return scale; }
    	public CheckPoint[] getCheckpoints() { return checkpoints; }

    	public void setRenderables(RenderObj[] renderables) { this.renderables = renderables; }
    	public void setFrames(Frame[] frames) { this.frames = frames; }
    	public void setScale(float scale) { this.scale = scale; }
    	public void setCheckpoints(CheckPoint[] checkpoints) { this.checkpoints = checkpoints; }
    	public void setEngineFrameTimeInMsecs(long engineFrameTimeInMsecs) { this.engineFrameTimeInMsecs = engineFrameTimeInMsecs; }
    	public void setVideoStreamEveryNthFrame(int videoStreamEveryNthFrame) { this.videoStreamEveryNthFrame = videoStreamEveryNthFrame; }
    }

    /**
     * Defines one frame of an animation.
     */
    public static class DeferredFrame {
    	/**
    	 * Holds renderables stored through the deferred-render factory; getLatestFrames resolves
    	 * them into a Frame.
    	 */
    	@JsonProperty("pos")
        DeferredRenderImpl[] renderables;

        public DeferredRenderImpl[] getRenderables() {
            return renderables;
        }
    }

    /**
     * Defines one frame of an animation.
     */
    public static class Frame {
    	/**
    	 * The resolved form of a DeferredFrame, written under the same "pos" name.
    	 */
    	@JsonProperty("pos")
        RenderableImpl[] renderables;

        public RenderableImpl[] getRenderables() {
            return renderables;
        }
    }

    /**
     * One instance of a collision listener associated with a single race. It
     * fires at most one collision event per car between calls to clear().
     */
    private static class CollisionListener implements ContactListener {
        /**
         * Cars already given a collision event since the last clear.
         */
        private final HashSet<RaceCar> eventsFired = new HashSet<RaceCar>();
        private final RaceCar[] cars;
        private final List<Obstacle> obstacles;

        CollisionListener(RaceCar[] cars, List<Obstacle> obstacles) {
            this.cars = cars;
            this.obstacles = obstacles;
        }

        public void beginContact(Contact contact) {
        }

        public void endContact(Contact contact) {

        }

        public void clear() {
            eventsFired.clear();
        }

        /**
         * Finds the first car not yet handled that is part of this contact. A wall hit sets
         * penalty 120, adds 1 damage and stops, without marking the car, so wall hits can repeat
         * within a step. A hit between two cars damages and notifies both and marks both, and a
         * hard obstacle hit notifies and damages the car and marks it. Walls are recognised by the
         * body user data "Wall".
         */
        public void postSolve(Contact contact, ContactImpulse impulse) {
            for (RaceCar car : cars) {
                if (eventsFired.contains(car)) {
                    continue;
                }
                Body body = car.getCarBody().getBody();
                Body other;
                if (body == contact.getFixtureA().getBody()) {
                    other = contact.getFixtureB().getBody();
                } else if (body == contact.getFixtureB().getBody()) {
                    other = contact.getFixtureA().getBody();
                } else {
                    continue;
                }
                Object obj = other.getUserData();
                if ("Wall".equals(obj)) {
                    car.setPenalty(120);
                    car.setDamage(car.getDamage() + 1);
                    break;
                }
                for (RaceCar otherCar : cars) {
                    if ((otherCar != car) && (otherCar.getCarBody().getBody() == other)) {
                        car.setDamage(car.getDamage() + 1);
                        otherCar.setDamage(otherCar.getDamage() + 1);
                        car.getListener().onCarCollision(otherCar);
                        otherCar.getListener().onCarCollision(car);
                        eventsFired.add(car);
                        eventsFired.add(otherCar);
                        return;
                    }
                }
                for (Obstacle o : obstacles) {
                    if ((o instanceof HardObstacle) && (((HardObstacle)o).getBody() == other)) {
                        car.getListener().onObstacleCollision(o);
                        eventsFired.add(car);
                        car.setDamage(car.getDamage() + 1);
                        return;
                    }
                }
            }
        }

        public void preSolve(Contact contact, Manifold oldManifold) {
        }
    }

    /**
     * Becomes true only after runRace has left its loop and finished its end-of-race steps.
     */
    public boolean isStatusRaceOver() {
        synchronized (this) {
            return statusRaceOver;
        }
    }

    public boolean isStatusRaceStarted() {
        synchronized (this) {
            return statusRaceStarted;
        }
    }

    public List<RenderObj> getRenderObjsList(){
        return renderObjsList;
    }

    /**
     * The list is backed by raceFile's array, which getRaceData replaces with a fresh copy of the
     * track's checkpoints.
     */
    public List<CheckPoint> getCheckPointList(){
        CheckPoint[] checkPointsArray = raceFile.getCheckpoints();
        return Arrays.asList(checkPointsArray);
    }

    public Track getTrack(){
        return track;
    }

    /**
     * Closes the frame store and deletes its file. Afterwards getLatestFrames and getRaceData
     * return no frames. Any Throwable is ignored.
     */
    public void disposeResources() {
        try {
            deferredRenderFactory.close();
            randomAccessFile.delete();
        }
        catch (Throwable t) {
            ; // swallow it, it's a last ditch attempt
        }
    }

    /**
     * Releases images of the followed car, the obstacles, the resolved frames, every car with a
     * recorded time and the graphics engine. The engine reference is then cleared, so this must
     * come after all rendering, frame saving and setPlayer calls.
     */
    @Override
    public void disposeImages() {
        if (player != null) {
            player.disposeImages();
        }

        if (obstacles != null) {
            for (Obstacle o : obstacles) {
                o.disposeImages();
            }
        }

        if ((raceFile != null) && (raceFile.getFrames() != null)) {
            for (Frame f : raceFile.getFrames()) {
                if (f.getRenderables() != null) {
                    for (RenderableImpl ri : f.getRenderables()) {
                        ri.disposeImages();
                    }
                }
            }
        }

        if (raceTimes != null) {
            Set<RaceCar> s = raceTimes.keySet();

            for (RaceCar rc : s) {
                rc.disposeImages();
            }
        }

        if (graphicsEngine != null) {
            graphicsEngine.disposeImages();
            graphicsEngine = null;
        }
    }

    public CodeRallyOptions getOptions() {
        return options;
    }
}
