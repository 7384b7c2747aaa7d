/*
 * Holds tag strings that name the router's log channels, plus static logging methods: one general
 * pair and one per route kind. Each method takes a message and, as shown, does nothing with it.
 */
package com.rennolix.debug;

public class DebugLogger  {

	public static final String BIKEROUTER="bikerouter";
	public static final String BIKEROUTER_ROUTE="bikerouter Route";
	public static final String BIKEROUTER_OFFTRACKROUTE="bikerouter OfftrackRoute";
	public static final String BIKEROUTER_COMBINEDROUTE="bikerouter CombinedRoute";
	public static final String BIKEROUTER_NETWORKROUTE="bikerouter NetworkRoute";
	
	public static void error(String str) {
	}
	
	public static void debug(String str) {
	}
	
	public static void debugRoute(String str) {
	}
	
	public static void debugOfftrackRoute(String str) {
	}
	
	public static void debugCombinedRoute(String str) {
	}
	
	public static void debugNetworkRoute(String str) {
	}
	
}
