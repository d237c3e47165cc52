/*
 * Hands out increasing ints from one shared atomic counter starting at 1, so concurrent callers
 * never share one.
 */
package app.priletor.murottalJuz29MP3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a fresh one on each call.
 */
public class IdGenerator {

	private static final AtomicInteger next = new AtomicInteger(1);

	public static int nextId() {
		return next.getAndIncrement();
	}
}
