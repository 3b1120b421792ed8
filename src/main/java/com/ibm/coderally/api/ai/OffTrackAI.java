/*
 * Pairs each off-track reaction with an integer id and a display label; toString returns the
 * label, not the constant name.
 */
package com.ibm.coderally.api.ai;

public enum OffTrackAI {

	ACCELERATE(0, "Accelerate"),
	STOP_AND_REALIGN(1, "Slow down"),
	IGNORE(2, "Maintain speed");

	private final int id;
	private final String name;

	private OffTrackAI(int id, String name) {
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
	
	public static OffTrackAI getById(int id) {
		// Linear scan; id 1, for example, yields STOP_AND_REALIGN.
		for (OffTrackAI r : OffTrackAI.values()) {
			if (r.getId() == id) {
				return r;
			}
		}
		throw new IllegalArgumentException("There is no value matching " + id + " id");
	}
	
}
