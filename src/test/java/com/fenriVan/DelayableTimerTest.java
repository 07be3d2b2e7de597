/*
 * Tests DelayableTimer's pause, resume and rate: once with note tasks driving a real engine, once
 * on the timer's clock alone.
 */
package com.fenriVan;

import static org.junit.Assert.*;

import org.junit.Test;

public class DelayableTimerTest extends EngineTestBase {

	@Test public void pauseHoldsSongTimeAndResumeGoesOnWithoutRepeatingStages() throws Exception {
		// The engine's own song note is 50 s away, so only the two tasks added here make notes.
		start(true, 100, 50);
		fv.setAuto(true); // plays due notes itself, so nothing blocks
		DelayableTimer dt = new DelayableTimer(100, 50, 1.0);
		dt.add(new NoteTask(fv, 60, 100, 100, 0, dt), 0);
		dt.add(new NoteTask(fv, 64, 100, 100, 1, dt), 500);
		dt.start();
		await(() -> !rec.of("on 60").isEmpty());
		dt.pause();
		Thread.sleep(600); // E would have shown by now
		assertTrue(rec.of("show 64").isEmpty());
		dt.resume();
		await(() -> !rec.of("on 64").isEmpty());
		dt.pause();
		// Each stage of the first note is recorded once, so resuming does not run finished stages
		// again.
		assertEquals(1, rec.of("show 60").size());
		assertEquals(1, rec.of("on 60").size());
	}

	@Test public void rateScalesSongTimeAndOnRequestTheDelay() throws Exception {
		DelayableTimer dt = new DelayableTimer(1000, 100, 2.0);
		long t0 = System.currentTimeMillis();
		dt.start();
		Thread.sleep(200);
		dt.pause();
		// At rate 2.0 song time is wall time halved: about 200 ms of wall time gives about 100,
		// within 15.
		assertEquals((System.currentTimeMillis() - t0) / 2.0, dt.passedTime, 15);
		dt.setRate(1.5, false);
		// With false the delay stays 1000; with true delay and goodHit are scaled: 1000 * 0.5 =
		// 500 and 100 * 0.5 = 50.
		assertEquals(1000, dt.delay);
		dt.setRate(0.5, true);
		assertEquals(500, dt.delay);
		assertEquals(50, dt.goodHit);
		long before = dt.passedTime;
		Thread.sleep(100); // paused: no song time passes
		t0 = System.currentTimeMillis();
		dt.resume();
		Thread.sleep(100);
		dt.pause();
		// Only the running 100 ms count, divided by rate 0.5: about 200 ms of song time added.
		assertEquals(before + (System.currentTimeMillis() - t0) / 0.5, dt.passedTime, 30);
	}
}
