package com.ibm.coderally.graphics.presentation;

import com.ibm.coderally.graphics.Renderable;

import java.util.List;

/**
 * A set of elements to draw together, in order.
 */
public interface Presentation {
	List<Renderable> getElements();
}
