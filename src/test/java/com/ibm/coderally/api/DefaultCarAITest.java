package com.ibm.coderally.api;

import com.ibm.coderally.api.ai.OpponentInProximityAI;
import com.ibm.coderally.entity.cars.CarFactory;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.graphics.LocalFileSystem;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.Tracks;

import org.junit.Assert;
import org.junit.Test;

/**
 * An attacking AI turns to ATTACK only for an opponent ahead of it. Both cars are on lap 1; the
 * checkpoint at index 0 is the starting line, the last one of the lap.
 */
public class DefaultCarAITest {
	private final CarFactory factory = new CarFactory(new LocalFileSystem(), 1f);

	private String strategyFor(int myCheckpoint, int opponentCheckpoint) {
		Track track = Tracks.FIGURE_EIGHT;
		RaceCar me = factory.getRedCar();
		RaceCar opponent = factory.getBlueCar();
		me.getAI().setOpponentAI(OpponentInProximityAI.ATTACK);
		me.setCheckpoint(track.getCheckpoints().get(myCheckpoint));
		opponent.setCheckpoint(track.getCheckpoints().get(opponentCheckpoint));
		me.setLap(1);
		opponent.setLap(1);
		DefaultCarAI ai = new DefaultCarAI();
		ai.init(me, track);
		ai.onOpponentInProximity(opponent);
		return String.valueOf(ai.getStrategy());
	}

	@Test
	public void attacksOnlyAnOpponentAhead() {
		Assert.assertEquals("ATTACK", strategyFor(1, 2));
		// The opponent heads for the starting line while this car is mid-lap.
		Assert.assertEquals("ATTACK", strategyFor(2, 0));
		Assert.assertEquals("RACE", strategyFor(2, 1));
	}
}
