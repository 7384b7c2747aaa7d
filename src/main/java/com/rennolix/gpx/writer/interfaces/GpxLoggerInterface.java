/*
 * Contract for a sink that takes one text message per write call.
 */
package com.rennolix.gpx.writer.interfaces;

public interface GpxLoggerInterface {
	public void write(String msg);
}
