package com.ibm.coderally.entity.cars;

import java.awt.image.BufferedImage;

/**
 * A race car driven by a remote agent, known by the agent's UUID.
 */
public class RaceCarRemoteAI extends RaceCar {
	private String agentUUID;

	public RaceCarRemoteAI(BufferedImage image, int margin, CarAttributes attributes, String imageURL) {
		super(image, margin, attributes, imageURL);
	}

	public String getAgentUUID() {
		return agentUUID;
	}

	public void setAgentUUID(String agentUUID) {
		this.agentUUID = agentUUID;
	}
}
