/*
 * Builds a remote-AI car for track 0 from the yellow car JSON, registers an agent under a fresh
 * UUID and attaches a listener that plays the remote side. Each request the agent writes is
 * answered with a response echoing its event and responseId, followed by a setTarget to the car's
 * current checkpoint centre and an acceleration of 0.8. The race runs on a server thread, not in
 * real time, and the test then checks a normal end, first place and a positive race time.
 */
package com.ibm.coderally.security;

import com.ibm.coderally.api.CodeRallyOptions;
import com.ibm.coderally.api.internal.Agent;
import com.ibm.coderally.api.internal.AgentCentral;
import com.ibm.coderally.api.internal.AgentUtils;
import com.ibm.coderally.api.internal.MessageBuilder;
import com.ibm.coderally.api.internal.MessageToAgentListener;
import com.ibm.coderally.entity.cars.CarFactoryRemoteAI;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.cars.RaceCarRemoteAI;
import com.ibm.coderally.entity.cars.attributes.JsonCarAttributes;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.graphics.LocalFileSystem;
import com.ibm.coderally.track.Race;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.Tracks;

import java.util.Collections;
import java.util.UUID;

import org.junit.Assert;
import org.junit.Test;

/**
 * Runs a one-lap server race with one remote car whose test agent answers every event and steers
 * toward the car's next checkpoint.
 */
public class RaceProcessOnServerTest {

	@Test
	public void remoteAgentFinishesRace() throws Exception {
		Track track = Tracks.getTrack(0);
		RaceCarRemoteAI car = new CarFactoryRemoteAI(new LocalFileSystem(), track.getScale()).getCarByID(
				track.getVehicleNames(), 0, JsonCarAttributes.fromJson(getClass().getResourceAsStream("/cars/car_yellow.json")));
		// The UUID is set before the lookup, so the agent found or created is keyed by the car's
		// own id.
		car.setAgentUUID(UUID.randomUUID().toString());
		Agent agent = AgentCentral.getInstance().findOrCreateAgent(car.getAgentUUID());
		agent.addMessageToAgentListener(new MessageToAgentListener() {
			public String getDebugId() {
				return "test-agent";
			}

			public void onWroteMessageToAgent(String msg) {
				// The trailing space keeps responses, named AGENT-LISTENER-API-RESPONSE, from
				// being answered in turn.
				if (!msg.startsWith("AGENT-LISTENER-API ")) {
					return;
				}
				agent.receiveMessageFromAgent(MessageBuilder.newMessage().setName("AGENT-LISTENER-API-RESPONSE")
						.addField("event", AgentUtils.extractField("event", msg))
						.addField("responseId", AgentUtils.extractField("responseId", msg)).build());
				// The target is re-read on every request, so it follows the car to each new
				// checkpoint.
				Point c = car.getCheckpoint().getCenter();
				send("setTarget", "{\"x\":" + c.getX() + ",\"y\":" + c.getY() + "}");
				send("setAccelerationPercent", "{\"percent\":0.8}");
			}

			void send(String event, String json) {
				agent.receiveMessageFromAgent(MessageBuilder.newMessage().setName("AGENT-LISTENER-API")
						.addField("event", event).addField("json", json).build());
			}
		});
		CodeRallyOptions options = new CodeRallyOptions();
		options.setAllowRemoteAI(true);
		options.setRunRaceInRealTime(false);
		RaceProcessOnServer server = new RaceProcessOnServer(1, ".", ".", Collections.<RaceCar>singletonList(car), 0, 1, 0, options);
		server.start();
		// Waits at most 120000 ms; join returns then whether or not the race thread has finished.
		server.join(120000);

		Race race = server.getResultRace();
		Assert.assertEquals(Race.RaceEndType.NORMAL, race.getStatusRaceEndType());
		Assert.assertEquals(1, car.getPlace());
		// The race time is looked up with the car as its key.
		Assert.assertTrue(race.getRaceTimes().get(car) > 0);
	}
}
