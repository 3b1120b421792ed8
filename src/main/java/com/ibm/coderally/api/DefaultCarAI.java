/*
 * Steers a race car by reacting to race events: each handler reads the matching choice from the
 * car's AI settings and sets the car's target point, heading, throttle and brake. A private
 * strategy value is shared across handlers. Off-track, obstacle and opponent events switch it away
 * from RACE, while checkpoint and collision events can switch it back. onTimeStep then acts on
 * that strategy every step, re-aiming at the stored avoid or attack entity. onRaceStart must run
 * first, because onTimeStep does nothing until a previous position has been recorded.
 */
package com.ibm.coderally.api;

import com.ibm.coderally.api.ai.CheckpointAI;
import com.ibm.coderally.api.ai.OffTrackAI;
import com.ibm.coderally.api.ai.OpponentInProximityAI;
import com.ibm.coderally.api.ai.RaceStartAI;
import com.ibm.coderally.entity.Entity;
import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;

/**
 * Default car AI that reacts to race events according to the strategies configured in the car's AI.
 * <p/>
 * Subclasses may override individual event handlers to customize parts of the behaviour.
 */
public class DefaultCarAI extends AbstractCarListener {

    public static final String copyrightStatement = "[Restricted Materials of Examplesoft] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Examplesoft International License Agreement for non warranted Examplesoft\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright Examplesoft Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Examplesoft Corp.\nFrom the ILA for non warranted Examplesoft software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Examplesoft provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

    /**
     * Starts as RACE. It decides whether checkpoint and collision events are handled, and what
     * onTimeStep re-aims at.
     */
    private RaceStrategy strategy;
    /**
     * Car position at the end of the last handled time step. It stays null until onRaceStart sets
     * it, which keeps onTimeStep idle before the start.
     */
    private Point prevPosition;
    /**
     * The car being chased in ATTACK. setAttackEntity and setAvoidEntity each clear the other
     * field, so those setters never leave both attack and avoid set.
     */
    private Entity attack;
    private Entity avoid;
    /**
     * Counts time steps from race start on, including steps taken after the car is destroyed.
     */
    int timeStepsSeen;

    /**
     * A new AI starts in plain RACE mode with no entity to chase or avoid.
     */
    public DefaultCarAI() {
        this.strategy = RaceStrategy.RACE;

        this.attack = null;
        this.avoid = null;
        this.timeStepsSeen = 0;
    }

    @Override
    public void onOffTrack() {
        if ((getCar() != null) && getCar().isDestroyed()) {
            // Nothing to do if the car has been destroyed
            return;
        }

        // ACCELERATE aims at the checkpoint's intersection point for the car's current rotation
        // and position, then steers with factor 0.75. STOP_AND_REALIGN brakes fully toward the
        // same point and leaves the turn to onTimeStep. IGNORE keeps the current strategy and
        // controls.
        OffTrackAI offTrackAI = getCar().getAI().getOfftrackAI();
        switch (offTrackAI) {
            case ACCELERATE:
                setStrategy(RaceStrategy.OFFTRACK);

                getCar().setTarget(getCar().getCheckpoint().getIntersectionPoint(getCar().getRotation(), getCar().getPosition()));
                AIUtils.recalculateHeading(getCar(), 0.75);
                break;

            case STOP_AND_REALIGN:
                setStrategy(RaceStrategy.OFFTRACK);

                getCar().setBrakePercent(100);
                getCar().setAccelerationPercent(0);
                getCar().setTarget(getCar().getCheckpoint().getIntersectionPoint(getCar().getRotation(), getCar().getPosition()));
                break;

            case IGNORE:
                break;

            default:
                throw new IllegalStateException("Unknown state: " + offTrackAI);
        }
    }

    @Override
    public void onOnTrack() {

    }

    @Override
    public void onRaceStart() {

        // Recording the start position is what activates onTimeStep from now on.
        this.prevPosition = getCar().getPosition();

        RaceStartAI startAI = getCar().getAI().getStartAI();

        getCar().setBrakePercent(0);

        // AGGRESSIVE_START goes to the closest lane at full throttle. FAST_START goes to the
        // alternative lane at full throttle, and SLOW_START goes there at 50 percent.
        switch (startAI) {
            case AGGRESSIVE_START:
                getCar().setTarget(AIUtils.getClosestLane(getCar().getCheckpoint(), getCar().getPosition()));
                getCar().setAccelerationPercent(100);
                break;
            case FAST_START:
                getCar().setTarget(AIUtils.getAlternativeLane(getCar().getCheckpoint(), getCar().getPosition()));
                getCar().setAccelerationPercent(100);
                break;
            case SLOW_START:
                getCar().setTarget(AIUtils.getAlternativeLane(getCar().getCheckpoint(), getCar().getPosition()));
                getCar().setAccelerationPercent(50);
                break;
            default:
                throw new IllegalStateException("Unknown state: " + startAI);
        }
    }

    @Override
    public void onVehicleDestruction() {
        // Nothing to compute once the car is destroyed
    }

    @Override
    public void onCheckpointUpdated(CheckPoint oldCheckpoint) {
        // A new checkpoint ends OFFTRACK and resumes racing. In AVOID or ATTACK the update is
        // ignored, so the car keeps its current target.
        if ((getCar() != null) && getCar().isDestroyed()) {
            // Nothing to do if the car has been destroyed
            return;
        } else if (getStrategy() == RaceStrategy.OFFTRACK) {
            setStrategy(RaceStrategy.RACE);
        } else if (getStrategy() != RaceStrategy.RACE) {
            return;
        }

        CheckpointAI ai = getCar().getAI().getCheckpointAI();
        // Every mode aims at the closest lane of the new checkpoint. OVERCOMPENSATE and
        // UNDERCOMPENSATE only re-steer (factors 0.85 and 1.33) and leave throttle and brake as
        // they were.
        getCar().setTarget(AIUtils.getClosestLane(getCar().getCheckpoint(), getCar().getPosition()));

        switch (ai) {
            case ACCELERATE:
                getCar().setBrakePercent(0);
                getCar().setAccelerationPercent(100);
                break;
            case OVERCOMPENSATE:
                AIUtils.recalculateHeading(getCar(), 0.85);
                break;
            case UNDERCOMPENSATE:
                AIUtils.recalculateHeading(getCar(), 1.33);
                break;
            default:
                throw new IllegalStateException("Unknown state: " + ai);
        }
    }

    @Override
    public void onStalled() {
        // Runs whatever the strategy or destroyed state: it re-steers and drives at full throttle
        // with no brake.
        AIUtils.recalculateHeading(getCar());
        getCar().setAccelerationPercent(100);
        getCar().setBrakePercent(0);
    }

    @Override
    public void onCarCollision(Car vehicle) {
        // Hitting the very car being attacked (compared by reference) ends the attack and falls
        // through to normal collision handling. Collisions during OFFTRACK, AVOID or an attack on
        // another car are ignored.
        if ((getCar() != null) && getCar().isDestroyed()) {
            // Nothing to do if the car has been destroyed
            return;
        } else if ((getStrategy() == RaceStrategy.ATTACK) && (this.attack == vehicle)) {
            setStrategy(RaceStrategy.RACE);
        } else if (getStrategy() != RaceStrategy.RACE) {
            return;
        }

        // When both cars aim at the same point, this car moves to the alternative lane so the two
        // stop converging on it.
        if (getCar().getTarget().equals(vehicle.getTarget())) {
            getCar().setTarget(AIUtils.getAlternativeLane(getCar().getCheckpoint(), getCar().getPosition()));
        }

        AIUtils.recalculateHeading(getCar());
        getCar().setAccelerationPercent(100);
        getCar().setBrakePercent(0);
    }

    @Override
    public void onOpponentInProximity(Car vehicle) {
        if ((getCar() != null) && getCar().isDestroyed()) {
            // Nothing to do if the car has been destroyed
            return;
        }

        // AVOID stores the car and steers away with factor 0.25. ATTACK acts only when
        // AIUtils.isCarAhead is true with this car passed before the opponent. MOVE_ALONGSIDE
        // passes them the other way round, and changes lane only if both cars share a target,
        // without changing strategy. IGNORE changes nothing.
        OpponentInProximityAI opponentAI = getCar().getAI().getOpponentAI();

        switch (opponentAI) {
            case AVOID:
                setStrategy(RaceStrategy.AVOID);
                setAvoidEntity(vehicle);
                getCar().setTarget(avoidTarget(vehicle));
                AIUtils.recalculateHeading(getCar(), 0.25);
                break;
            case IGNORE:
                break;
            case ATTACK:
                // TODO: Need to make sure we stay in our lane? Straight line laning?
                if (AIUtils.isCarAhead(getTrack(), getCar(), vehicle)) {
                    getCar().setTarget(vehicle.getTarget());
                    getCar().setAccelerationPercent(100);
                    getCar().setBrakePercent(0);

                    setStrategy(RaceStrategy.ATTACK);
                    setAttackEntity(vehicle);
                }
                break;
            case MOVE_ALONGSIDE:
                // TODO: Maybe check to see how far ahead we are to see if we can fall back?
                if (AIUtils.isCarAhead(getTrack(), vehicle, getCar()) && getCar().getTarget().equals(vehicle.getTarget())) {
                    getCar().setTarget(AIUtils.getAlternativeLane(getCar().getCheckpoint(), getCar().getPosition()));
                }
                break;
            default:
                throw new IllegalStateException("Unknown state: " + opponentAI);
        }
    }

    @Override
    public void onObstacleInProximity(Obstacle obstacle) {
        if ((getCar() != null) && getCar().isDestroyed()) {
            // Nothing to do if the car has been destroyed
            return;
        }

        // Obstacles are avoided regardless of the AI settings or the current strategy, and any
        // attack target is dropped.
        setStrategy(RaceStrategy.AVOID);
        setAvoidEntity(obstacle);
        getCar().setTarget(avoidTarget(avoid));
        AIUtils.recalculateHeading(getCar(), 0.5);
    }

    // convenience method used by onOpponentInProximity, onObstacleInProximity and onTimeStep
    private Point avoidTarget(Entity e) {
        // Returns the current checkpoint's start or end. It first finds which end the entity is
        // nearer to by squared distance; ties take the start branch. The nearer end is kept only
        // if the car's heading value toward it, doubled, is below the heading value toward the
        // other end; otherwise the other end is used. Example: the entity is nearer the end, with
        // heading 30 to the end and 70 to the start; 60 < 70 gives the end, while heading 40 (80 ≥
        // 70) gives the start.
        CheckPoint checkPoint = getCar().getCheckpoint();
        Point avoidTarget = null;
        if (checkPoint.getEnd().getDistanceSquared(e.getPosition()) < checkPoint.getStart().getDistanceSquared(e.getPosition())) {
            // closer to the end
            if (getCar().calculateHeading(checkPoint.getEnd()) * 2 < getCar().calculateHeading(checkPoint.getStart())) {
                avoidTarget = checkPoint.getEnd(); // continue past the end checkpoint avoiding the entity
            } else {
                avoidTarget = checkPoint.getStart(); // go backwards toward the start checkpoint opposite the entity
            }
        } else {
            // closer to the start
            if (getCar().calculateHeading(checkPoint.getStart()) * 2 < getCar().calculateHeading(checkPoint.getEnd())) {
                avoidTarget = checkPoint.getStart();
            } else {
                avoidTarget = checkPoint.getEnd();
            }
        }
        return avoidTarget;
    }

    @Override
    public void onTimeStep() {
        // Time steps before onRaceStart are skipped entirely, without being counted.
        if (prevPosition == null) {
            return;
        }

        // The counter rises before the destroyed check, so steps after destruction still count.
        this.timeStepsSeen++;

        if ((getCar() != null) && getCar().isDestroyed()) {
            // Nothing to do if the car has been destroyed
            return;
        }

        // race strategy checking
        switch (getStrategy()) {
            case RACE:
                // Both tests use squared distances. The car re-steers if it is farther from its
                // target than at the last step, or if it moved less than 0.1 squared units (about
                // 0.32 units) since then.
                if (prevPosition.getDistanceSquared(getCar().getTarget()) < getCar().getPosition().getDistanceSquared(getCar().getTarget())) {
                    // we might be heading in the wrong direction (i.e. caught by a perpendicular surface)
                    AIUtils.recalculateHeading(getCar());
                } else if (prevPosition.getDistanceSquared(getCar().getPosition()) < 0.1f) {
                    // in case our position hasn't changed much from previous - we might still be stuck
                    AIUtils.recalculateHeading(getCar());
                }
                break;
            case OFFTRACK:
                // Only STOP_AND_REALIGN re-steers here, once the value from the velocity's
                // normalize() drops below 5. ACCELERATE was already steered in onOffTrack.
                if ((getCar().getAI().getOfftrackAI() == OffTrackAI.STOP_AND_REALIGN) && (getCar().getVelocity().normalize() < 5)) {
                    AIUtils.recalculateHeading(getCar());
                }
                break;
            case AVOID:
                // recalculate heading in case the entity has moved position
                getCar().setTarget(avoidTarget(avoid));
                // Avoidance re-aims every step with factor 0.5, so a moving entity is tracked.
                AIUtils.recalculateHeading(getCar(), 0.5);
                break;
            case ATTACK:
                // recalculate heading in case the attacked entity has moved position
                getCar().setTarget(attack.getPosition());
                AIUtils.recalculateHeading(getCar());
                break;
        }

        // Updated only after the strategy checks have compared against the old value. Destroyed
        // steps return earlier and leave it unchanged.
        prevPosition = getCar().getPosition();
    }

    /**
     * Switching to avoid drops any attack target.
     */
    private void setAvoidEntity(Entity e) {
        this.attack = null;
        this.avoid = e;
    }

    /**
     * Switching to attack drops any avoid target.
     */
    private void setAttackEntity(Entity e) {
        this.attack = e;
        this.avoid = null;
    }

    private void setStrategy(RaceStrategy rs) {
        this.strategy = rs;
    }

    public RaceStrategy getStrategy() {
        return strategy;
    }

    /**
     * Only handlers in this class change the strategy; callers outside can read it through
     * getStrategy.
     */
    private static enum RaceStrategy {
        RACE,
        OFFTRACK,
        AVOID,
        ATTACK
    }

}
