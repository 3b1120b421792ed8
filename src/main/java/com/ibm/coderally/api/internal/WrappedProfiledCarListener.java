package com.ibm.coderally.api.internal;

import com.ibm.coderally.api.CarListener;

/**
 * A WrappedCarListener that adds up the time spent inside the wrapped listener.
 */
public class WrappedProfiledCarListener extends WrappedCarListener {
	private long totalTimeInNanos = 0;

	public WrappedProfiledCarListener(CarListener listener) {
		super(listener);
	}

	@Override
	protected void call(Runnable event) {
		long start = System.nanoTime();
		try {
			event.run();
		} finally {
			totalTimeInNanos += System.nanoTime() - start;
		}
	}

	public long getTotalTimeInNanosSpentInListenerTime() {
		return totalTimeInNanos;
	}
}
