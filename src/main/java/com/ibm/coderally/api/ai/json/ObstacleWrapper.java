package com.ibm.coderally.api.ai.json;

/**
 * Builds the JSON form of an obstacle from its position, rotation and id.
 */
public class ObstacleWrapper {
	private final PointJson position;
	private final double rotation;
	private final int id;

	public ObstacleWrapper(PointJson position, double rotation, int id) {
		this.position = position;
		this.rotation = rotation;
		this.id = id;
	}

	public EntityJson toJson() {
		return new EntityJson(id, position, rotation);
	}
}
