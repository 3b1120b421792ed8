/*
 * Connects a remote AI agent to the race simulation by turning each CarListener callback into a
 * JSON payload, built with Jackson, and sending it as an AGENT-LISTENER-API message tagged with a
 * sequential responseId. Replies from the agent arrive through CLRMessageListener and reach
 * handleMessageFromAgent, which changes the car's acceleration, brake or target. setRaceCarList
 * and setObstacles must be called before init, because the initial header reads both collections.
 * init must run before the other callbacks: it finds the agent, sends RACE-EVENT-START and then
 * the header. If init finds no agent, every callback that checks the agent returns at once, and
 * only every tenth timestep blocks for a reply.
 */
package com.ibm.coderally.api.internal;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.api.CarListener;
import com.ibm.coderally.api.ai.json.ApiCallCarParam;
import com.ibm.coderally.api.ai.json.ApiCallCheckPointParam;
import com.ibm.coderally.api.ai.json.ApiCallNoParamsJson;
import com.ibm.coderally.api.ai.json.ApiCallObstacleParam;
import com.ibm.coderally.api.ai.json.ApiCallTimeStepParam;
import com.ibm.coderally.api.ai.json.CarJson;
import com.ibm.coderally.api.ai.json.EntityJson;
import com.ibm.coderally.api.ai.json.InitialCarJson;
import com.ibm.coderally.api.ai.json.InitialObstacleJson;
import com.ibm.coderally.api.ai.json.InitialRaceHeaderJson;
import com.ibm.coderally.api.ai.json.ObstacleWrapper;
import com.ibm.coderally.api.ai.json.OurCarJson;
import com.ibm.coderally.api.ai.json.PercentJson;
import com.ibm.coderally.api.ai.json.PointJson;
import com.ibm.coderally.api.ai.json.TrackJson;
import com.ibm.coderally.api.ai.json.Vec2Json;
import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.cars.RaceCarRemoteAI;
import com.ibm.coderally.entity.cars.attributes.JsonCarAttributes;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.track.Track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CarListenerRemoteAI implements CarListener {

	/**
	 * Guards nextResponseId so that callers on different threads get distinct response ids.
	 */
	Object lock = new Object();

	/**
	 * Ids start at 0 and go up by one for each built event.
	 */
	long nextResponseId = 0;

	RaceCarRemoteAI car;

	Track track;

	/**
	 * Stays null when no agent turns up during init's 30-second wait; most methods test this first
	 * and do nothing while it is null.
	 */
	Agent agent;

	ObjectMapper mapper = new ObjectMapper();

	CLRMessageListener responseListener;

	/**
	 * Counts the timesteps that blocked for a reply; the next field counts those that actually got
	 * one.
	 */
	int timestepWaits = 0;

	int totalAgentTimestepWaitResponses = 0;

	int timestepsReceived = 0;

	/**
	 * A car's index in this array is the car id sent to the agent, both in the initial header and
	 * in later events.
	 */
	RaceCar[] raceCarList;

	/**
	 * As with cars, an obstacle's index in this list is its id in every message.
	 */
	List<Obstacle> obstacles;

	final int raceId;

	public CarListenerRemoteAI(int raceId) {
		this.raceId = raceId;
		// The listener gets this instance at construction and is only registered with the agent in
		// init.
		this.responseListener = new CLRMessageListener(this);
	}

	public void setRaceCarList(RaceCar[] raceCarList) {
		this.raceCarList = raceCarList;
	}

	public void setObstacles(List<Obstacle> obstacles) {
		this.obstacles = obstacles;
	}

	@Override
	public void init(Car carParam, Track trackParam) {

		// The car must be a RaceCarRemoteAI, otherwise the cast throws ClassCastException.
		car = (RaceCarRemoteAI) carParam;
		track = trackParam;

		AgentCentral acInst = AgentCentral.getInstance();

		// 30 seconds is 30,000,000,000 nanoseconds; the loop polls without sleeping and prints a
		// line on each attempt until an agent is returned or that time has passed.
		long EXPIRE_TIME_IN_NANOS = TimeUnit.NANOSECONDS.convert(30,
				TimeUnit.SECONDS);
		long startTime = System.nanoTime();
		// Wait a number of seconds for an agent to come online
		while (agent == null
				&& (System.nanoTime() - startTime <= EXPIRE_TIME_IN_NANOS)) {
			agent = acInst.findOrCreateAgent(car.getAgentUUID());
			System.out.println("[" + raceId
					+ "] Waiting for agent to connect with UUID: "
					+ car.getAgentUUID());
		}

		// Giving up here leaves agent null, which silences every later callback for this car.
		if (agent == null) {
			System.err
					.println("["
							+ raceId
							+ "] Agent with uuid '"
							+ car.getAgentUUID()
							+ "' has timed out in init. We will be processing no further messages for it.");
			return;
		}

		// The response listener is registered before anything is sent, so it is in place before
		// the agent can reply to the messages below.
		agent.addMessageFromAgentListener(responseListener);

		agent.setRaceStatus(Agent.RaceStatus.RACE_STARTED);

		// The start event goes out before the init event that carries the full race header.
		String msg = MessageBuilder.newMessage().setName("RACE-EVENT-START")
				.build();
		agent.writeMessageToAgent(msg);

		InitialRaceHeaderJson header = generateInitialHeader(carParam,
				trackParam);

		String jsonContents = toJsonStr(header);

		BuiltEvent event = buildEvent("init", jsonContents);
		writeAndWaitForResponse(event);
	}

	/**
	 * Reads raceCarList and obstacles, so both must be set first; it is also rebuilt on demand by
	 * handleGetRaceFullData, which reflects the car's state at that moment.
	 */
	private InitialRaceHeaderJson generateInitialHeader(Car c, Track t) {

		InitialRaceHeaderJson result = new InitialRaceHeaderJson();

		// Initialize car data for competitor cars
		InitialCarJson[] initialData = new InitialCarJson[raceCarList.length];
		// Each car id is simply its array index, so a list of three cars gives ids 0, 1 and 2.
		for (int x = 0; x < initialData.length; x++) {
			initialData[x] = new InitialCarJson();
			initialData[x].setCarId(x);
			initialData[x].setSize(raceCarList[x].getSize().toJson());
		}

		OurCarJson ourCar = new OurCarJson();
		ourCar.setAcceleration(new Vec2Json(c.getAcceleration()));
		ourCar.setCheckpoint(c.getCheckpoint().toJson());
		ourCar.setPosition(c.getPosition().toJson());
		ourCar.setRotation(c.getRotation().toJson());
		ourCar.setCarBody(c.getCarBody().toJson());
		ourCar.setLap(c.getLap());
		ourCar.setPlace(((RaceCar) c).getPlace());
		// The target is optional and is left out of the JSON while the car has none.
		if (c.getTarget() != null) {
			ourCar.setTarget(c.getTarget().toJson());
		}
		ourCar.setDestroyed(false);

		result.setInitialCarData(initialData);
		result.setOurCarData(ourCar);
		result.setOurCarSize(c.getSize().toJson());
		result.setTrack(new TrackJson(t.getName(), t.getTrackData().toJson()));
		result.setOurCarAttributes((JsonCarAttributes) c.getAttributes());
		result.setOurCarAttributeScale(c.getAttributes().getScale());

		List<InitialObstacleJson> obstacleList = new ArrayList<InitialObstacleJson>();

		// The counter gives each obstacle its list position as its id, which matches what
		// findObstacleId returns later.
		int pos = 0;
		for (Obstacle o : obstacles) {
			InitialObstacleJson e = new InitialObstacleJson();
			e.setId(pos);
			e.setScale(o.getScale());
			e.setSize(o.getSize().toJson());
			e.setPosition(o.getPosition().toJson());
			e.setRotation(o.getRotation().toJson());
			if (o.getSurface() != null) {
				e.setSurface(o.getSurface().toJson());
			}
			obstacleList.add(e);
			pos++;
		}

		result.setObstacles(obstacleList);

		return result;
	}

	@Override
	public void onRaceStart() {
		if (agent == null) {
			return;
		}

		if (car.isDestroyed()) {
			return;
		}

		ApiCallNoParamsJson json = new ApiCallNoParamsJson(car.toOurCarJson());

		String jsonContents = toJsonStr(json);
		BuiltEvent event = buildEvent("onRaceStart", jsonContents);
		writeAndWaitForResponse(event);

	}

	@Override
	public void onCheckpointUpdated(CheckPoint previous) {
		if (agent == null) {
			return;
		}

		if (car.isDestroyed()) {
			return;
		}

		ApiCallCheckPointParam json = new ApiCallCheckPointParam(
				car.toOurCarJson(), previous.toJson());

		String jsonContents = toJsonStr(json);
		BuiltEvent command = buildEvent("onCheckpointUpdated", jsonContents);
		writeAndWaitForResponse(command);
	}

	/**
	 * Compares by reference, not equals, and keeps scanning after a match, so it returns the last
	 * matching index, or -1 when the car is not in the list.
	 */
	private int findCarIdForOtherCar(Car other) {
		int pos = -1;
		for (int x = 0; x < raceCarList.length; x++) {
			if (raceCarList[x] == other) {
				pos = x;
			}
		}
		return pos;
	}

	@Override
	public void onCarCollision(Car other) {
		if (agent == null) {
			return;
		}

		if (car.isDestroyed()) {
			return;
		}

		int pos = findCarIdForOtherCar(other);

		// A car that is not in the list has no id to send, so the event is dropped with a log
		// line.
		if (pos == -1) {
			System.err.println("Unknown car collision.");
			return;
		}

		RaceCar otherRC = (RaceCar) other;

		ApiCallCarParam json = new ApiCallCarParam(car.toOurCarJson(),
				otherRC.toJson(pos));

		String jsonContents = toJsonStr(json);
		BuiltEvent command = buildEvent("onCarCollision", jsonContents);
		writeAndWaitForResponse(command);
	}

	/**
	 * Like the car lookup: reference comparison, last match wins, -1 when absent.
	 */
	private int findObstacleId(Obstacle obstacle) {
		int pos = -1;
		for (int x = 0; x < obstacles.size(); x++) {
			if (obstacle == obstacles.get(x)) {
				pos = x;
			}
		}
		return pos;
	}

	@Override
	public void onObstacleCollision(Obstacle obstacle) {
		if (agent == null) {
			return;
		}

		if (car.isDestroyed()) {
			return;
		}

		int pos = findObstacleId(obstacle);

		if (pos == -1) {
			System.err.println("Unknown obstacle collision.");
			return;
		}

		// Per-event obstacle data is only position, rotation and id; size, scale and surface were
		// already sent in the initial header.
		ObstacleWrapper ow = new ObstacleWrapper(obstacle.getPosition()
				.toJson(), obstacle.getRotation().toJson(), pos);

		ApiCallObstacleParam json = new ApiCallObstacleParam(
				car.toOurCarJson(), ow.toJson());

		String jsonContents = toJsonStr(json);
		BuiltEvent command = buildEvent("onObstacleCollision", jsonContents);
		writeAndWaitForResponse(command);
	}

	@Override
	public void onOffTrack() {
		if (agent == null) {
			return;
		}

		if (car.isDestroyed()) {
			return;
		}

		ApiCallNoParamsJson json = new ApiCallNoParamsJson(car.toOurCarJson());

		String jsonContents = toJsonStr(json);
		BuiltEvent command = buildEvent("onOffTrack", jsonContents);
		writeAndWaitForResponse(command);
	}

	@Override
	public void onStalled() {
		if (agent == null) {
			return;
		}

		if (car.isDestroyed()) {
			return;
		}

		ApiCallNoParamsJson json = new ApiCallNoParamsJson(car.toOurCarJson());

		String jsonContents = toJsonStr(json);
		BuiltEvent command = buildEvent("onStalled", jsonContents);
		writeAndWaitForResponse(command);
	}

	@Override
	public void onOpponentInProximity(Car other) {
		if (agent == null) {
			return;
		}

		if (car.isDestroyed()) {
			return;
		}

		int pos = findCarIdForOtherCar(other);

		if (pos == -1) {
			System.err.println("Unknown car collision.");
			return;
		}

		RaceCar otherRC = (RaceCar) other;

		ApiCallCarParam json = new ApiCallCarParam(car.toOurCarJson(),
				otherRC.toJson(pos));

		String jsonContents = toJsonStr(json);
		BuiltEvent command = buildEvent("onOpponentInProximity", jsonContents);
		writeAndWaitForResponse(command);
	}

	@Override
	public void onObstacleInProximity(Obstacle obstacle) {
		if (agent == null) {
			return;
		}

		if (car.isDestroyed()) {
			return;
		}

		int pos = findObstacleId(obstacle);

		if (pos == -1) {
			System.err.println("Unknown obstacle collision.");
			return;
		}

		ObstacleWrapper ow = new ObstacleWrapper(obstacle.getPosition()
				.toJson(), obstacle.getRotation().toJson(), pos);

		ApiCallObstacleParam json = new ApiCallObstacleParam(
				car.toOurCarJson(), ow.toJson());

		String jsonContents = toJsonStr(json);
		BuiltEvent command = buildEvent("onObstacleInProximity", jsonContents);
		writeAndWaitForResponse(command);
	}

	private ApiCallTimeStepParam generateTimeStepApiCall() {

		OurCarJson ourCar = car.toOurCarJson();
		List<CarJson> othercarsJson = new ArrayList<CarJson>();

		// Every car in the list is sent, including any entry that is this car itself, each tagged
		// with its own index.
		for (RaceCar rc : raceCarList) {

			int pos = findCarIdForOtherCar(rc);
			if (pos == -1) {
				System.err.println("Unknown car in timestep.");
				continue;
			}

			othercarsJson.add(rc.toJson(pos));
		}

		List<EntityJson> obstaclesJson = new ArrayList<EntityJson>();

		for (Obstacle obstacle : obstacles) {

			int pos = findObstacleId(obstacle);

			if (pos == -1) {
				System.err.println("Unknown obstacle collision.");
				continue;
			}

			ObstacleWrapper ow = new ObstacleWrapper(obstacle.getPosition()
					.toJson(), obstacle.getRotation().toJson(), pos);

			obstaclesJson.add(ow.toJson());
		}

		ApiCallTimeStepParam newJson = new ApiCallTimeStepParam();
		newJson.setObstacles(obstaclesJson
				.toArray(new EntityJson[obstaclesJson.size()]));
		newJson.setOtherCars(othercarsJson.toArray(new CarJson[othercarsJson
				.size()]));
		newJson.setOurCar(ourCar);

		return newJson;
	}

	@Override
	public void onTimeStep() {

		if (agent == null) {
			return;
		}

		// The count goes up before the destroyed check, so timesteps of a destroyed car still move
		// the every-tenth wait schedule forward.
		timestepsReceived++;

		if (car.isDestroyed()) {
			return;
		}

		ApiCallTimeStepParam newApiCall = generateTimeStepApiCall();

		String jsonContents = toJsonStr(newApiCall);
		BuiltEvent command = buildEvent("onTimeStep", jsonContents);
		writeAndWaitForResponse(command);
	}

	/**
	 * On any serialization failure the stack trace is printed and null is returned; buildEvent
	 * then leaves out the json field.
	 */
	private String toJsonStr(Object target) {
		try {
			return mapper.writeValueAsString(target);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void writeAndWaitForResponse(BuiltEvent event) {
		if (agent == null) {
			return;
		}

		// Only every tenth timestep waits for the agent to respond
		boolean wait = (event.event == "onTimeStep"
				&& (timestepsReceived % 10 == 0) && timestepsReceived > 0);

		// The wait holds only for onTimeStep events whose count is a positive multiple of ten:
		// timesteps 10, 20 and 30 block, while 1 through 9 and 11 through 19 do not.
		if (wait) {
			timestepWaits++;
			// Preparing the listener before the message is written means it is set up before the
			// agent can answer.
			responseListener.preWaitForResponse(event);
		}
		agent.writeMessageToAgent(event.commandContents);
		if (wait) {
			boolean result;
			try {
				// A false result means no reply came; each endpoint listener's debug id is then
				// logged for this agent.
				result = responseListener.waitForResponse(event);
				if (!result) {
					List<MessageToAgentListener> debugListeners = agent
							.debugGetMessageToAgentListeners();
					for (MessageToAgentListener l : debugListeners) {
						System.err.println("[" + raceId
								+ "] Received no response from agent: "
								+ "agentUUID: " + agent.getUuid()
								+ " endpointUUID: " + l.getDebugId());
					}
				} else {
					totalAgentTimestepWaitResponses++;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Takes the response id under the lock, then builds the message outside it; the same id is
	 * stored in the returned BuiltEvent so a reply can be matched to it.
	 */
	private BuiltEvent buildEvent(String event, String json) {
		long nextResponseIdLocal;
		synchronized (lock) {
			nextResponseIdLocal = this.nextResponseId;
			this.nextResponseId++;
		}

		MessageBuilder b = MessageBuilder.newMessage()
				.setName("AGENT-LISTENER-API")
				.addField("event", event)
				.addField("responseId", Long.toString(nextResponseIdLocal));
		// A null json, from a failed serialization, leaves the field out rather than writing it.
		if (json != null) {
			b.addField("json", json);
		}
		BuiltEvent bc = new BuiltEvent();
		bc.event = event;
		bc.commandContents = b.build();
		bc.responseId = nextResponseIdLocal;
		return bc;
	}

	/**
	 * Messages are ignored while there is no agent or the car is destroyed. Unknown event names
	 * are logged and dropped, and any exception raised while parsing or applying a message is
	 * printed and the message has no effect.
	 */
	protected void handleMessageFromAgent(String msg) {
		if (agent == null) {
			return;
		}

		if (car.isDestroyed()) {
			return;
		}

		String event = AgentUtils.extractField("event", msg);
		String json = AgentUtils.extractField("json", msg);

		try {
			if (event.equals("setAccelerationPercent")) {
				PercentJson percent = mapper.readValue(json, PercentJson.class);
				// The agent sends a fraction that is turned into a whole percent by truncation:
				// 0.755 becomes 75.5 and then 75.
				car.setAccelerationPercent((int) (percent.getPercent() * 100));
			} else if (event.equals("setBrakePercent")) {
				PercentJson percent = mapper.readValue(json, PercentJson.class);
				car.setBrakePercent((int) (percent.getPercent() * 100));
			} else if (event.equals("setTarget")) {
				PointJson target = mapper.readValue(json, PointJson.class);
				car.setTarget(new Point(target));
			} else {
				System.err.println("Unrecognized agent message.");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The end event is written before the agent's status is marked finished.
	 */
	public void informAgentRaceOver() {
		if (agent == null) {
			return;
		}

		String msg = MessageBuilder.newMessage().setName("RACE-EVENT-END")
				.build();
		agent.writeMessageToAgent(msg);
		agent.setRaceStatus(Agent.RaceStatus.RACE_FINISHED);
	}

	public void handleGetRaceFullData(String msg) {
		if (agent == null) {
			return;
		}

		InitialRaceHeaderJson header = generateInitialHeader(car, track);

		String jsonContents = toJsonStr(header);

		String result = MessageBuilder.newMessage()
				.setName("GET-RACE-FULL-DATA-RESPONSE")
				.addField("json", jsonContents).build();

		agent.writeMessageToAgent(result);
	}

	/**
	 * Pairs an event name and response id with the built message text, which lets a reply be
	 * matched to the request it answers.
	 */
	public static class BuiltEvent {
		String event;
		long responseId;
		String commandContents;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof BuiltEvent)) {
				return false;
			}
			BuiltEvent e = (BuiltEvent) o;
			// Event names match without regard to case, and response ids must be equal.
			if (e.event.equalsIgnoreCase(this.event)
					&& e.responseId == this.responseId) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Only the response id is hashed; this agrees with equals, since equal events always
			// share a response id. Ids above the int range are truncated by the cast.
			return (int) (this.responseId);
		}
	}

	@Override
	public void onOnTrack() {

		if (agent == null) {
			return;
		}

		if (car.isDestroyed()) {
			return;
		}

		ApiCallNoParamsJson json = new ApiCallNoParamsJson(car.toOurCarJson());

		String jsonContents = toJsonStr(json);
		BuiltEvent command = buildEvent("onOnTrack", jsonContents);
		writeAndWaitForResponse(command);

	}

	/**
	 * Unlike the other callbacks, this one does not skip a destroyed car, so the destruction
	 * itself is always reported to the agent.
	 */
	@Override
	public void onVehicleDestruction() {

		if (agent == null) {
			return;
		}

		ApiCallNoParamsJson json = new ApiCallNoParamsJson(car.toOurCarJson());

		String jsonContents = toJsonStr(json);
		BuiltEvent command = buildEvent("onVehicleDestruction", jsonContents);
		writeAndWaitForResponse(command);

	}

}
