package com.ibm.coderally.entity;

/**
 * Something that holds images and can let them go once a race is over.
 */
public interface RaceImageContainer {
	void disposeImages();
}
