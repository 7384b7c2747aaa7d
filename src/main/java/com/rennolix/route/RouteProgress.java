/*
 * Holds a value out of a max, both plain mutable ints. One thread sets them while another reads
 * them to show how far a long task has got.
 */
package com.rennolix.route;

/**
 * Progress of a long task as a value out of max, polled from another thread.
 */
public class RouteProgress {

	private int max;
	private int value;

	public RouteProgress(int max, int value) {
		this.max = max;
		this.value = value;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
