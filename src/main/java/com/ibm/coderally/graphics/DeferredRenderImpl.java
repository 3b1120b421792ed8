package com.ibm.coderally.graphics;

/**
 * A saved renderable that stays in the factory's file until it is read back.
 */
public class DeferredRenderImpl {
	private final long offset;
	private final int length;

	DeferredRenderImpl(long offset, int length) {
		this.offset = offset;
		this.length = length;
	}

	long getOffset() {
		return offset;
	}

	int getLength() {
		return length;
	}

	/** Reads the renderable back, or null when the factory has been closed. */
	public RenderableImpl getRenderableImpl(DeferredRenderFactory factory) {
		return factory.read(this);
	}
}
