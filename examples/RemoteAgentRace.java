/*
 * Sets up two remote-AI cars on track 0, each tied by a random UUID to an Agent from AgentCentral.
 * Each agent gets an ExampleAgent listener, so every message the race writes to an agent is
 * answered within the same call. The cars and options go to a RaceProcessOnServer; after starting
 * it, main polls until the race reports it has started, then drains frames until the server is
 * complete and no frames remain. Finally it prints the end type, the size of the race data and
 * each car's place and time, and releases the server's resources.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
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
import com.ibm.coderally.graphics.LocalFileSystem;
import com.ibm.coderally.security.RaceProcessOnServer;
import com.ibm.coderally.track.Race;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.Tracks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays the game server's part in a race between two remote agents: each agent is stood in for
 * by a MessageToAgentListener that answers the race's messages at once, as a real agent would
 * over the network.
 */
public class RemoteAgentRace {

	/** Acts as one agent: answers waited events and steers toward the next checkpoint. */
	static class ExampleAgent implements MessageToAgentListener {
		/**
		 * Replies from this listener go back to the race through this agent's
		 * receiveMessageFromAgent.
		 */
		final Agent agent;
		final ObjectMapper mapper = new ObjectMapper();
		/**
		 * Set on the first fully handled listener event, so GET-RACE-FULL-DATA is requested once
		 * per agent.
		 */
		boolean askedForFullData = false;
		/**
		 * True only for the second agent, and cleared after one unknown event has been sent.
		 */
		boolean sendUnknownEvent;

		ExampleAgent(Agent agent, boolean sendUnknownEvent) {
			this.agent = agent;
			this.sendUnknownEvent = sendUnknownEvent;
		}

		public String getDebugId() {
			return "example-agent-" + agent.getUuid();
		}

		public void onWroteMessageToAgent(String message) {
			// The full-data reply is only printed, cut to at most 120 characters of JSON, and is
			// returned from before the listener-event handling.
			if (message.startsWith("GET-RACE-FULL-DATA-RESPONSE ")) {
				String json = AgentUtils.extractField("json", message);
				System.out.println("GET-RACE-FULL-DATA-RESPONSE for " + agent.getUuid() + ": "
						+ json.substring(0, Math.min(120, json.length())) + "...");
				return;
			}
			// Every other message name is ignored.
			if (!message.startsWith("AGENT-LISTENER-API ")) {
				return;
			}
			String event = AgentUtils.extractField("event", message);
			// Each listener event is acknowledged first, with a response echoing its event name
			// and responseId, before any steering is sent.
			agent.receiveMessageFromAgent(MessageBuilder.newMessage().setName("AGENT-LISTENER-API-RESPONSE")
					.addField("event", event)
					.addField("responseId", AgentUtils.extractField("responseId", message)).build());
			try {
				// An event whose JSON has no ourCar returns here, which also skips the full-data
				// request and the unknown event for that message.
				JsonNode ourCar = mapper.readTree(AgentUtils.extractField("json", message)).get("ourCar");
				if (ourCar == null) {
					return;
				}
				JsonNode cp = ourCar.get("checkpoint");
				// The target is the midpoint of the checkpoint line; for example, start (100,40)
				// and end (140,80) give (120,60).
				double x = (cp.get("start").get("x").asDouble() + cp.get("end").get("x").asDouble()) / 2;
				double y = (cp.get("start").get("y").asDouble() + cp.get("end").get("y").asDouble()) / 2;
				send("setTarget", "{\"x\":" + x + ",\"y\":" + y + "}");
				// Acceleration is fixed at 0.8, a fraction between 0 and 1 in the form PercentJson
				// reads.
				send("setAccelerationPercent", "{\"percent\":0.8}");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!askedForFullData) {
				askedForFullData = true;
				agent.receiveMessageFromAgent(MessageBuilder.newMessage().setName("GET-RACE-FULL-DATA").build());
			}
			if (sendUnknownEvent) {
				// The race prints "Unrecognized agent message." and the car races on.
				sendUnknownEvent = false;
				send("honk", "{}");
			}
		}

		/**
		 * Wraps an event name and its JSON text in an AGENT-LISTENER-API message to the race; the
		 * JSON is sent as given.
		 */
		void send(String event, String json) {
			agent.receiveMessageFromAgent(MessageBuilder.newMessage().setName("AGENT-LISTENER-API")
					.addField("event", event).addField("json", json).build());
		}
	}

	public static void main(String[] args) throws Exception {
		// The same trackId is used to look up the track and is passed to the server, so both refer
		// to one track.
		int trackId = 0;
		Track track = Tracks.getTrack(trackId);
		CarFactoryRemoteAI factory = new CarFactoryRemoteAI(new LocalFileSystem(), track.getScale());
		List<RaceCar> cars = new ArrayList<RaceCar>();
		for (int i = 0; i < 2; i++) {
			String vehicle = track.getVehicleNames()[i];
			// Each car's attributes are read from the classpath resource /cars/<vehicle>.json,
			// named after the track's vehicle at the same index.
			JsonCarAttributes attributes = JsonCarAttributes.fromJson(
					RemoteAgentRace.class.getResourceAsStream("/cars/" + vehicle + ".json"));
			RaceCarRemoteAI car = factory.getCarByID(track.getVehicleNames(), i, attributes);
			// A fresh UUID links the car to the agent that findOrCreateAgent returns for that
			// UUID.
			car.setAgentUUID(UUID.randomUUID().toString());
			car.setUser("agent" + (i + 1));
			Agent agent = AgentCentral.getInstance().findOrCreateAgent(car.getAgentUUID());
			// Only the second agent (i == 1) sends one unrecognized event.
			agent.addMessageToAgentListener(new ExampleAgent(agent, i == 1));
			cars.add(car);
		}

		CodeRallyOptions options = new CodeRallyOptions();
		// Two options differ from their defaults here: remote AI is turned on (default off) and
		// real-time running is turned off (default on).
		options.setAllowRemoteAI(true);
		options.setRunRaceInRealTime(false);
		RaceProcessOnServer server = new RaceProcessOnServer(1, ".", ".", cars, trackId, 1, 0, options);
		server.start();

		// Polls every 10 ms until a result race exists and reports that it has started; if the
		// server completes first, main prints a notice and returns.
		while (server.getResultRace() == null || !server.getResultRace().isStatusRaceStarted()) {
			if (server.isRaceComplete()) {
				System.out.println("The race did not start.");
				return;
			}
			Thread.sleep(10);
		}
		Race race = server.getResultRace();
		int nextFrame = 0;
		// Keeps reading while the server runs or while frames at or after nextFrame remain, so
		// frames produced just before completion are still drained.
		while (!server.isRaceComplete() || race.isExistMoreFrames(nextFrame)) {
			race.utilBlockCurrThreadUntilNewFrame();
			// Only the size of the fetched batch is used, to advance nextFrame.
			int got = race.getLatestFrames(nextFrame, 500).size();
			// Prints when the running total crosses a multiple of 100; for example, from 180 with
			// 40 more, 180/100 is 1 and 220/100 is 2, so 220 is printed.
			if (nextFrame / 100 < (nextFrame + got) / 100) {
				System.out.println("Frames received so far: " + (nextFrame + got));
			}
			nextFrame += got;
		}

		System.out.println("Race ended: " + race.getStatusRaceEndType() + ", race data "
				+ race.getRaceData().length + " bytes");
		for (RaceCar car : cars) {
			System.out.println(car.getUser() + " (" + ((RaceCarRemoteAI) car).getAgentUUID() + "): place "
					+ car.getPlace() + ", time " + race.getRaceTimes().get(car) + " ms");
		}
		// The server's race resources are released only after all results have been printed.
		server.disposeRaceResources();
	}
}
