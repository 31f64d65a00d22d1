package com.alvovo.manalon;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, such as request codes of pending intents.
 */
public final class IdGenerator {
	private static final AtomicInteger counter = new AtomicInteger();

	private IdGenerator() {
	}

	/**
	 * The next id; each call returns a larger one than the call before.
	 */
	public static int next() {
		return counter.incrementAndGet();
	}
}
