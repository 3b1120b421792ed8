/*
 * Pairs each reaction to a nearby opponent with an integer id and a display label; getById looks a
 * constant up by id.
 */
package com.ibm.coderally.api.ai;

public enum OpponentInProximityAI {

	AVOID(0, "Avoid"),
	IGNORE(1, "Ignore"),
	ATTACK(2, "Attempt to crash into"),
	MOVE_ALONGSIDE(3, "Attempt to Pass");

	private final int id;
	private final String name;

	private OpponentInProximityAI(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId(){
		return this.id;
	}

	@Override
	public String toString(){
		// Returns the label, so MOVE_ALONGSIDE prints as "Attempt to Pass".
		return this.name;
	}
	
	public static OpponentInProximityAI getById(int id) {
		for (OpponentInProximityAI r : OpponentInProximityAI.values()) {
			if (r.getId() == id) {
				return r;
			}
		}
		throw new IllegalArgumentException("There is no value matching " + id + " id");
	}
	
}
