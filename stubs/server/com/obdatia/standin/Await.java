package com.obdatia.standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Test helper: loopj runs requests on its own threads and posts the callbacks to the main looper,
 * so a test waits by sleeping and idling the main looper until the condition holds.
 */
public class Await {

	/**
	 * Loops sleep 10 ms + idle the main looper until cond is true; false if about ms passed first.
	 * Counts the sleeps: under Robolectric the clock of instrumented code does not run by itself.
	 */
	public static boolean until(BooleanSupplier cond, long ms) {
		for (long slept = 0;; slept += 10) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (slept >= ms) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
}
