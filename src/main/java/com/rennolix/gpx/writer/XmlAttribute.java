/*
 * Holds one attribute and writes it to a GpxLoggerInterface as name="value", with no space before
 * or after. The caller adds any separator between attributes.
 */
package com.rennolix.gpx.writer;

import com.rennolix.gpx.writer.interfaces.GpxLoggerInterface;

// one attribute of an XML element, written as name="value"
public class XmlAttribute {

    private String name;
    private String value;

    public XmlAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public void write(GpxLoggerInterface log) {
        log.write(name + "=\"" + value + "\"");
    }
}
