/*
 * Pairs each corner-handling choice with an integer id and a display label; getById turns an id
 * back into its constant.
 */
package com.ibm.coderally.api.ai;

public enum CheckpointAI {

	ACCELERATE(0, "Accelerate for corners"),
	OVERCOMPENSATE(1, "Maintain speed for corners"),
	UNDERCOMPENSATE(2, "Slow for corners");

	private final int id;
	private final String name;

	private CheckpointAI(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId(){
		return this.id;
	}

	@Override
	public String toString(){
		return this.name;
	}
	
	public static CheckpointAI getById(int id) {
		for (CheckpointAI r : CheckpointAI.values()) {
			if (r.getId() == id) {
				return r;
			}
		}
		// Any id other than 0, 1 or 2 ends here.
		throw new IllegalArgumentException("There is no value matching " + id + " id");
	}
	
}
