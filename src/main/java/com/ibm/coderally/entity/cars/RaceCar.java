/*
 * Holds one AI-controlled car's game-side state (position, rotation, pedals, checkpoint, lap,
 * place, penalty, damage) and keeps it in step with a physics body (CarBody). Each call to move
 * checks whether the car has reached its checkpoint and notifies the listener if so, then works
 * out traction and acceleration, drives the body toward the target, and copies the body's angle
 * and position back into game pixels. The penalty counter ties the parts together: while it is
 * positive, the pedal getters report no throttle and heavy braking, and move counts it down. move,
 * toJson and toOurCarJson read the car body and the checkpoint without null checks, and move also
 * calls the listener, so setCarBody, setCheckpoint and setListener must be called first.
 */
package com.ibm.coderally.entity.cars;

import com.ibm.coderally.api.CarListener;
import com.ibm.coderally.api.ai.AIAttributes;
import com.ibm.coderally.api.ai.json.CarJson;
import com.ibm.coderally.api.ai.json.OurCarJson;
import com.ibm.coderally.api.ai.json.Vec2Json;
import com.ibm.coderally.api.internal.WrappedProfiledCarListener;
import com.ibm.coderally.entity.RaceImageContainer;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.graphics.Renderable;
import com.ibm.coderally.track.Track;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jbox2d.common.Vec2;

/**
 * This is the implementation of a {@link Car} that an AI can control.
 */
public class RaceCar implements Car, Renderable, RaceImageContainer {

    /**
     * Number of seconds in an hour, mostly used for unit conversion.
     */
    private static final int SECONDS_PER_HOUR = 3600;

    /**
     * Number of feet in a mile, used for unit conversion.
     */
    private static final int FEET_PER_MILE = 5280;

    /**
     * The squared distance in game pixels to be from a checkpoint before
     * moving on to the next point.
     */
    private final int RESET_CHECKPOINT = 2000;

    /**
     * Constant to convert acceleration from JBox2D to game pixels.
     */
    private static final float ACC_BOX_TO_GAME = 5f;

    /**
     * Constant to convert dimensions from JBox2D to game pixels.
     */
    public static final float SCALE_BOX_TO_GAME = 15f;

    /**
     * Constant to convert velocity from JBox2D (meters per second) to mph.
     */
    private static final float METERS_PER_SEC_TO_MPH = 2.23694f;

    /**
     * The callback for the car to notify of movement.
     */
    private CarListener listener;

    /**
     * The configuration parameters for the car.
     */
    private final CarAttributes attributes;

    /**
     * Rotation of the car on the screen.
     */
    private final Rotation rotation;

    /**
     * Size of the car in pixels
     */
    private final Dimension size;

    /**
     * Parameters for choosing a game engine.
     */
    private final AIAttributes ai = new AIAttributes();

    /**
     * Center position of the car on the board.
     */
    private Point position;

    /**
     * The image representing this car.
     */
    private BufferedImage image;

    /**
     * The url of this car's image.
     */
    private final String imageURL;

    /**
     * Amount of damage this car has endured.
     */
    private int damage = 0;

    /**
     * The checkpoint the car is currently heading for.
     */
    private CheckPoint checkpoint;

    /**
     * The target that the car is driving towards.
     */
    private Point target;

    /**
     * Lap tracking for the car.
     */
    private int lap;

    /**
     * The car's place in a race.
     */
    private int place = -1;

    /**
     * The car body in JBox2D.
     */
    private CarBody car;

    /**
     * Percentage that the accelerator pedal is pressed: 0 = 0%, 1 = 100%.
     */
    private double accelPercent = 0.0;

    /**
     * Percentage that the braking pedal is pressed: 0 = 0%, 1 = 100%.
     */
    private double brakePercent = 0.0;

    /**
     * The current acceleration of the car.
     */
    private Vec2 acceleration = new Vec2(0, 0);

    /**
     * True if the car is still driving in the race.
     */
    private final AtomicBoolean racing = new AtomicBoolean(true);

    /**
     * Remaining penalty, counted down once per move.
     */
    private int penalty = 0;

    /**
     * Name of the user driving this car.
     */
    private String user;

    /**
     * Has the vehicle been destroyed
     */
    private boolean vehicleDestroyed = false;

    /**
     * Package-private; only setDebugTimestepsSeen writes it and only its getter reads it, so
     * RaceCar's own logic never changes it.
     */
    int debugTimestepsSeen = 0;

    /**
     * Stays -1 until setAgentId is called; nothing else in this class reads it.
     */
    int agentId = -1;

    /**
     * Creates an instance of <code>RaceCar</code>.
     *
     * @param image
     *        image that represents this car on the screen
     * @param margin
     *        number of pixels to shrink the car by for physics
     * @param attributes
     *        configuration parameters for the car
     * @param imageURL
     *        the URL of the image used to represent this race car
     */
    public RaceCar(BufferedImage image, int margin, CarAttributes attributes, String imageURL) {
        // Starts the car at the origin with zero rotation; the margin is applied by the next
        // constructor.
        this(image, margin, new Point(0.0, 0.0), new Rotation(0), attributes, imageURL);
    }

    /**
     * Creates an instance of <code>RaceCar</code>.
     *
     * @param image
     *        image that represents this car on the screen
     * @param margin
     *        number of pixels to shrink the car by for physics
     * @param position
     *        position of the car
     * @param rotation
     *        initial rotation of the car on the screen
     * @param attributes
     *        configuration parameters for the car
     * @param imageURL
     *        the URL of the image used to represent this race car
     */
    public RaceCar(BufferedImage image, int margin, Point position, Rotation rotation,
                   CarAttributes attributes, String imageURL) {

        // The physics size is the image size minus margin in each dimension, e.g. a 40x20 image
        // with margin 4 gives 36x16; image must be non-null because its width and height are read
        // here.
        this(image, position, new Dimension(image.getWidth() - margin, image.getHeight() - margin),
            rotation, attributes, imageURL);

    }

    /**
     * Creates an instance of <code>RaceCar</code>.
     *
     * @param image
     *        image that represents this car on the screen
     * @param position
     *        position of the car
     * @param size
     *        size of the car in pixels
     * @param rotation
     *        initial rotation of the car on the screen
     * @param attributes
     *        configuration parameters for the car
     * @param imageURL
     *        the URL of the image used to represent this race car
     */
    public RaceCar(BufferedImage image, Point position, Dimension size, Rotation rotation,
                   CarAttributes attributes, String imageURL) {

        this.image = image;
        this.imageURL = imageURL;
        this.position = position;
        // The target starts at the car's own position, so until setTarget is called the car is
        // steered toward where it already stands.
        this.target = position;
        this.size = size;
        // The Rotation is stored as given, and move and setRotation later change this same object
        // in place.
        this.rotation = rotation;
        this.attributes = attributes;
    }

    /**
     * Runs one simulation step: time is the milliseconds since the last step, and groundMod is
     * added to the car's traction coefficient before clamping.
     */
    public void move(Track track, long time, double groundMod) {

        /* Check to see if the car has passed a checkpoint. */
        Point pos = this.getPosition();
        // Uses the smaller of two squared distances, to where the car's heading meets the
        // checkpoint and to the checkpoint centre; below 2000 squared pixels (about 44.7 pixels)
        // the checkpoint counts as reached.
        double dist = Math.min(pos.getDistanceSquared(this.checkpoint.getIntersectionPoint(this.rotation, this.position)),
            pos.getDistanceSquared(this.checkpoint.getCenter()));
        if (dist < RESET_CHECKPOINT) {
            CheckPoint old = this.checkpoint;
            // The new checkpoint is stored before the listener is told, and the listener gets the
            // checkpoint just passed, not the new one.
            this.setCheckpoint(track.getNextCheckpoint(this.checkpoint));
            listener.onCheckpointUpdated(old);
        }

        /* Compute the traction. */
        double handling = getAttributes().getTractionCoefficient();
        double movement = groundMod + handling;
        // Keeps traction within 0.5 to 1.25, e.g. groundMod 0.2 plus traction 1.3 gives 1.5, which
        // becomes 1.25, and -1 plus 0.8 gives 0.5.
        movement = RaceCar.range(0.50, movement, 1.25);

        /* Calculate the acceleration vector for the car. */
        this.calcAcceleration(time);

        /* Drive the car in the JBox2D engine. */
        this.car.setTractionModifier((float)movement);
        // Adds a fixed 30 degrees to the pedal-based limit, e.g. turning degrees 40 at 100%
        // throttle gives 40 * 50 / 100 = 20, so 50 in all.
        float maxTurning = (float)this.calculateMaximumTurning(this.getAccelerationPercent()) + 30;
        // Passes the negated force magnitude (weight times acceleration length) and the target
        // converted to physics units by dividing by 15.
        this.car.drive(-toBoxDriveForce(this.acceleration, this.attributes),
            this.toBoxCoords(this.target), maxTurning);
        this.car.applyFriction(this);

        /* Copy over the position and rotation. */
        this.rotation.setRadians(this.car.getAngle());
        // This undoes toBoxCoords, e.g. a body at (10, 4) puts the car at (150, 60).
        this.position = new Point(this.car.getPosition().x * SCALE_BOX_TO_GAME, this.car.getPosition().y * SCALE_BOX_TO_GAME);

        /* Set penalty state */
        if (this.getPenalty() > 0) {
            // Counts down once per move and stops at zero.
            this.penalty--;
        }
    }

    /**
     * Calculates the force a car should drive with based on acceleration and weight.
     *
     * @param acceleration
     *        the car's acceleration vector
     * @param attributes
     *        the car's attributes
     * @return a float representing the drive force in JBox2D units
     */
    private static float toBoxDriveForce(Vec2 acceleration, CarAttributes attributes) {
        // Force is weight times acceleration length, e.g. weight 2 with acceleration (3, 4) gives
        // 2 * 5 = 10.
        return (float)attributes.getWeight() * acceleration.length();
    }

    public Vec2 toBoxCoords(Point p) {
        // Divides game pixels by 15, e.g. (150, 60) becomes (10, 4).
        return new Vec2((float)p.getX() / SCALE_BOX_TO_GAME, (float)p.getY() / SCALE_BOX_TO_GAME);
    }

    /**
     * Calculates the acceleration vector for the car.
     *
     * @param time
     *        the number of milliseconds since the last calculation
     */
    private void calcAcceleration(long time) {

        /* Compute the change in acceleration vector. */
        double heading = this.getHeading();
        // The integer percent (0 to 100) becomes a fraction of the car's configured acceleration;
        // under penalty it is 0, so the clamp below collapses to zero and the acceleration vector
        // is reset.
        double accel = this.getAccelerationPercent() / 100.0 * this.attributes.getAcceleration();
        double x = acceleration.x;
        double y = acceleration.y;
        // The increment points along getHeading and is scaled by the elapsed seconds.
        double dx = accel * (time / 1000.0) * Math.cos(heading);
        double dy = accel * (time / 1000.0) * Math.sin(heading);

        /* Clamp each component to the magnitude of the acceleration. */
        this.acceleration = new Vec2((float)RaceCar.range(-(accel), (x + dx), (accel)),
            (float)RaceCar.range(-(accel), (y + dy), (accel)));

    }

    /**
     * Lock a double between a specified range, inclusive.
     *
     * @param inclusiveMin
     *        the minimum value of the range
     * @param other
     *        the double to compare to the range
     * @param inclusiveMax
     *        the maximum value of the range
     * @return a double that is locked between inclusiveMin and inclusiveMax
     */
    private static double range(double inclusiveMin, double other, double inclusiveMax) {
        // Values inside the range pass through unchanged, and so does NaN, because both
        // comparisons are false for it.
        if (other > inclusiveMax) {
            other = inclusiveMax;
        } else if (other < inclusiveMin) {
            other = inclusiveMin;
        }
        return other;
    }

    @Override
    public double calculateMaximumTurning(int acceleration) {

        /* The car can't turn sharply when it is accelerating at a high speed. */
        if (acceleration > 0) {
            // Under throttle, turning shrinks by half the percent, using integer division first,
            // e.g. 51 gives -25 + 100 = 75%.
            return this.attributes.getTurningDegrees() * (-acceleration / 2 + 100) / 100.0;
        }
        // With zero throttle the full turning angle is allowed; negative input would raise it
        // above 100%.
        return this.attributes.getTurningDegrees() * (-acceleration + 100) / 100.0;
    }

    @Override
    public double calculateHeading(Point point) {
        // Shifts the heading to the point by 90 degrees before comparing it with the rotation,
        // then wraps the difference into -180 to 180, e.g. desired 350 and current 10 give 340,
        // which becomes -20.
        double desiredHeading = (this.position.getHeadingTo(point) + 90) % 360;
        double currentHeading = this.rotation.getDegrees();
        double degrees = desiredHeading - currentHeading;
        if (degrees > 180) {
            degrees = degrees - 360;
        } else if (degrees < -180) {
            degrees = degrees + 360;
        }
        return degrees;
    }

    /**
     * Converts from miles per hour to the number of game pixels
     * per second. It assumes the image has a scale of 1 pixel to 1 foot.
     *
     * @param scale
     *        the pixel scale ratio of the game board
     * @param mph
     *        miles per hour to be converted
     * @return number of game pixels per second
     */
    public double toPixels(double scale, double mph) {
        double feetPerHour = mph * FEET_PER_MILE;
        double feetPerSecond = feetPerHour / SECONDS_PER_HOUR;
        // E.g. 60 mph at scale 1: 60 * 5280 = 316800 feet per hour, / 3600 = 88 pixels per second.
        return scale * feetPerSecond;
    }

    @Override
    public Point getPosition() {
        return this.position;
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    @Override
    public BufferedImage getImage() {
        return this.image;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public CheckPoint getCheckpoint() {
        return this.checkpoint;
    }

    public void setCheckpoint(CheckPoint point) {
        checkpoint = point;
    }

    @Override
    public Dimension getSize() {
        return this.size;
    }

    @Override
    public int getAccelerationPercent() {
        /* The car can't accelerate when penalized */
        if (this.getPenalty() > 0) {
            // Under penalty the stored pedal is ignored but kept, so it takes effect again once
            // the penalty reaches zero.
            return 0;
        }
        // The stored fraction becomes an int percent; the cast truncates toward zero.
        return (int)(this.accelPercent * 100);
    }

    @Override
    public void setAccelerationPercent(int percent) {
        // Values outside 0 to 100 are ignored and leave the previous setting in place.
        if ((percent >= 0) && (percent <= 100)) /* valid numbers */{
            this.accelPercent = percent / 100.0;
        }
    }

    /**
     * Should only be used for debugging
     * @param timestepsSeen the number of time steps seen
     */
    public void setDebugTimestepsSeen(int timestepsSeen) {
        this.debugTimestepsSeen = timestepsSeen;
    }

    /**
     * @param agentId the id of the agent driving this car
     */
    public void setAgentId(int agentId) {
        this.agentId = agentId;
    }

    public int getAgentId() {
        return this.agentId;
    }

    public int getDebugTimestepsSeen() {
        return this.debugTimestepsSeen;
    }

    @Override
    public int getBrakePercent() {
        /* The car will slow down much faster with full brakes when penalized */
        if (this.getPenalty() > 0) {
            // 300 is three times the highest value the setter accepts, so braking under penalty
            // goes beyond full pedal.
            return 300;
        }
        return (int)(this.brakePercent * 100);
    }

    @Override
    public void setBrakePercent(int percent) {
        if ((percent >= 0) && (percent <= 100)) /* valid numbers */{
            // Values outside 0 to 100 are ignored and leave the previous setting in place.
            this.brakePercent = percent / 100.0;
        }
    }

    @Override
    public Rotation getRotation() {
        return this.rotation;
    }

    @Override
    public CarAttributes getAttributes() {
        return this.attributes;
    }

    /**
     * @return the velocity in miles/hour
     */
    @Override
    public Vec2 getVelocity() {
        // Scales the body's velocity by 5 and by 2.23694, e.g. 1 unit per second gives about
        // 11.18.
        return new Vec2(car.getVelocity().x * ACC_BOX_TO_GAME * METERS_PER_SEC_TO_MPH, car
            .getVelocity().y * ACC_BOX_TO_GAME * METERS_PER_SEC_TO_MPH);
    }

    /**
     * Returns a string reflecting the state of the race car, used for debug.
     */
    @Override
    public String toString() {
        // Reflection includes every field, including the car body and the listener.
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Gets the current acceleration vector for this car.
     */
    @Override
    public Vec2 getAcceleration() {
        return this.acceleration;
    }

    public double getHeading() {
        // Shifts the rotation back by a quarter turn, so rotation 0 gives -pi/2; calcAcceleration
        // takes cos and sin of this angle.
        return this.rotation.getRadians() - (Math.PI / 2);
    }

    public CarListener getListener() {
        return listener;
    }

    public void setListener(CarListener ai) {
        // Stores a WrappedProfiledCarListener around the given listener, so getListener returns
        // the wrapper, not the object passed in.
        listener = new WrappedProfiledCarListener(ai);
    }

    /**
     * Builds the car's four corners as a rectangle anchored at the bottom-left corner, then
     * rotates them about the centre if the rotation is nonzero.
     */
    public Point[] getVertices() {
        final Point[] ret = new Point[4];
        final Point pos = getPosition();
        final Dimension size = getSize();
        // E.g. position (100, 50) and size 20x10 give an anchor at (90, 55).
        final Point origin = new Point(pos.getX() - size.getWidth() / 2,
            (pos.getY() + size.getHeight() / 2));
        final double rot = getRotation().getRadians();
        ret[0] = origin;
        ret[1] = origin.move(0, -size.getHeight());
        ret[2] = origin.move(size.getWidth(), -size.getHeight());
        ret[3] = origin.move(size.getWidth(), 0);
        if (rot != 0) {
            final double cos = Math.cos(rot);
            final double sin = Math.sin(rot);
            final int cx = getPosition().getIntX();
            // The pivot is the centre truncated to int, so rotated corners lose fractions, while
            // unrotated ones keep them.
            final int cy = getPosition().getIntY();

            for (int i = 0; i < ret.length; ++i) {
                // Standard 2D rotation of each corner about the pivot by rot radians.
                final int x = cx + (int)(((ret[i].getX() - cx) * cos) - ((ret[i].getY() - cy) * sin));
                final int y = cy + (int)(((ret[i].getX() - cx) * sin) + ((ret[i].getY() - cy) * cos));

                ret[i] = new Point(x, y);
            }
            return ret;
        }
        return ret;
    }

    public Vec2 getVelocityVector() {
        // Raw physics velocity, without the scaling applied by getVelocity.
        return new Vec2(car.getVelocity().x, car.getVelocity().y);
    }

    @Override
    public float getOpacity() {
        // Cars out of the race are drawn half transparent.
        return this.isRacing() ? 1.0f : 0.5f;
    }

    @Override
    public boolean isRacing() {
        return this.racing.get();
    }

    public void setRacing(boolean racing) {
        this.racing.set(racing);

        // Stopping deactivates the body and zeroes its motion; setting racing back to true only
        // flips the flag and leaves the body inactive.
        if (!racing) {
            this.car.getBody().setActive(false);
            this.car.getBody().setLinearVelocity(new Vec2(0, 0));
            this.car.getBody().setAngularVelocity(0);
        }
    }

    public void setRotation(double degrees) {
        this.rotation.rotate(degrees);
    }

    @Override
    public Point getTarget() {
        return this.target;
    }

    @Override
    public void setTarget(Point target) {
        this.target = target;
    }

    @Override
    public CarBody getCarBody() {
        return car;
    }

    public void setCarBody(CarBody carBody) {
        this.car = carBody;
    }

    @Override
    public int getLap() {
        return lap;
    }

    public void setLap(int lap) {
        this.lap = lap;
    }

    @Override
    public AIAttributes getAI() {
        return this.ai;
    }

    @Override
    public String getImageURL() {
        return this.imageURL;
    }

    public int getPlace() {
        return place;
    }

    public void setPlace(int place) {
        this.place = place;
    }

    public int getPenalty() {
        return penalty;
    }

    public void setPenalty(int penalty) {
        this.penalty = penalty;
    }

    @Override
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public float getScale() {
        return 1.0f;
    }

    public CarJson toJson(int id) {
        CarJson car = new CarJson();
        // An id of -1 leaves the id unset; checkpoint and car body must be non-null, while a null
        // target is skipped.
        if (id != -1) {
            car.setId(id);
        }
        car.setLap(this.getLap());
        car.setPlace(this.getPlace());
        car.setAcceleration(new Vec2Json(this.getAcceleration()));
        car.setCheckpoint(this.getCheckpoint().toJson());
        car.setPosition(this.getPosition().toJson());
        car.setRotation(this.getRotation().toJson());
        car.setCarBody(this.car.toJson());
        car.setDestroyed(this.isDestroyed());
        car.setDamage(this.getDamage());

        if (this.target != null) {
            car.setTarget(this.getTarget().toJson());
        }

        return car;
    }

    /**
     * Fills the same fields as toJson except the id, with the same non-null needs.
     */
    public OurCarJson toOurCarJson() {
        OurCarJson car = new OurCarJson();
        car.setLap(this.getLap());
        car.setPlace(this.getPlace());
        car.setAcceleration(new Vec2Json(this.getAcceleration()));
        car.setCheckpoint(this.getCheckpoint().toJson());
        car.setPosition(this.getPosition().toJson());
        car.setRotation(this.getRotation().toJson());
        car.setCarBody(this.car.toJson());
        car.setDamage(this.getDamage());
        car.setDestroyed(this.isDestroyed());

        if (this.target != null) {
            car.setTarget(this.getTarget().toJson());
        }

        return car;
    }

    @Override
    public void disposeImages() {
        // Only the in-memory image is dropped; getImage then returns null, while imageURL is kept.
        if (this.image != null) {
            this.image = null;
        }
    }

    @Override
    public boolean isDestroyed() {
        return vehicleDestroyed;
    }

    public void setVehicleDestroyed(boolean vehicleDestroyed) {
        this.vehicleDestroyed = vehicleDestroyed;
    }
}
