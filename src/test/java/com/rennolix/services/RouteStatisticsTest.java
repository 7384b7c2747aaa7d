/*
 * Drives RouteStatistics through its timer, its running distance and its satellite lock, each test
 * on a fresh instance; Robolectric supplies the Android Location class, so fixes can be built and
 * measured on the JVM.
 */
package com.rennolix.services;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Elapsed time leaves out pauses; distance adds up from fix to fix; losing the lock. */
@RunWith(RobolectricTestRunner.class)
public class RouteStatisticsTest {

	/**
	 * Fixes differ only in latitude, so 0.01 degree is about 1113 m along the meridian and 0.005
	 * degree about 556 m, the figures the distance test expects.
	 */
	private static Location at(double lat) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(5.5);
		return l;
	}

	@Test
	public void pausesAreLeftOutOfElapsedTime() throws Exception {
		RouteStatistics stats = new RouteStatistics();
		assertEquals(0, stats.getTimeElapsed());
		stats.start();
		Thread.sleep(100);
		stats.pauseOn();
		long atPause = stats.getTimeElapsed();
		assertTrue(atPause >= 100);
		Thread.sleep(500);
		assertEquals("time stands still while paused", atPause, stats.getTimeElapsed());
		stats.pauseOff();
		long resumed = stats.getTimeElapsed();
		// Resuming must not add the 500 ms spent paused; the 250 ms bound leaves slack for
		// scheduling.
		assertTrue(resumed >= atPause && resumed < atPause + 250);
		stats.stop();
		assertEquals(0, stats.getTimeElapsed());
		// Stop zeroes the elapsed time but keeps the start time: 600 ms were slept since start,
		// and 400 leaves slack.
		assertTrue(System.currentTimeMillis() - stats.getStartRouteTime() >= 400);
	}

	@Test
	public void distanceAddsUpFromTheLastFix() {
		RouteStatistics stats = new RouteStatistics();
		stats.setCurrentLocation(at(50.96));
		assertFalse(stats.hasTotalDistance());
		stats.setCurrentLocation(at(50.97));
		assertEquals(1113, stats.getTotalDistance(), 5);
		stats.start();
		// Start zeroes the total but keeps the last fix, as the next 0.005 degree leg of about 556
		// m shows.
		assertEquals(0, stats.getTotalDistance(), 0);
		stats.setCurrentLocation(at(50.975));
		assertEquals("measured from the fix before the start", 556, stats.getTotalDistance(), 5);
	}

	@Test
	public void losingTheLockDropsSpeedAltitudeAndBearing() {
		RouteStatistics stats = new RouteStatistics();
		stats.setSpeed(5);
		stats.setAltitude(60);
		stats.setBearing(90);
		stats.start();
		stats.setGpsCount(4, 7);
		assertTrue(stats.isLocked());
		assertTrue(stats.hasSpeed() && stats.hasAltitude() && stats.hasBearing());
		// A first count of 0 ends the lock, while the second argument still sets the satellite
		// count.
		stats.setGpsCount(0, 7);
		assertFalse(stats.isLocked());
		assertEquals(7, stats.getSatCount());
		assertFalse(stats.hasSpeed() || stats.hasAltitude() || stats.hasBearing());
	}
}
