/*
 * Pairs each race-start style with an integer id and a display label, looked up by id through
 * getById.
 */
package com.ibm.coderally.api.ai;

public enum RaceStartAI {

	AGGRESSIVE_START(0, "Aggressive"),
	FAST_START(1, "Fast Start"),
	SLOW_START(2, "Slow Start");

	private final int id;
	private final String name;

	private RaceStartAI(int id, String name) {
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
	
	public static RaceStartAI getById(int id) {
		for (RaceStartAI r : RaceStartAI.values()) {
			if (r.getId() == id) {
				return r;
			}
		}
		// Ids outside 0 to 2 have no constant and throw.
		throw new IllegalArgumentException("There is no value matching " + id + " id");
	}
	
}
