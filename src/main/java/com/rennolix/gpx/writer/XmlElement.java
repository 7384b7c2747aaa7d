/*
 * Writes one XML element through a GpxLoggerInterface, either whole or in parts so that callers
 * can write child elements between writeBegin and writeEnd; the value is written exactly as given.
 */
package com.rennolix.gpx.writer;

import com.rennolix.gpx.writer.interfaces.GpxLoggerInterface;

// class to write XML elements to a log file
public class XmlElement {

    private XmlAttributeList attributes;
    private String name;
    private String value = "";

    public XmlElement(String name) {
        attributes = new XmlAttributeList();
        this.name = name;
    }

    public void addAttribute(XmlAttribute at) {
        attributes.add(at);
    }

    public void setValue(String val) {
        this.value = val;
    }

    public void writeValue(GpxLoggerInterface log) {
        log.write(value);
    }

    /**
     * Leaves the start tag unclosed, so whatever is written before writeShortEnd lands inside the
     * tag.
     */
    public void writeShortBegin(GpxLoggerInterface log) {
        log.write("<");
        log.write(name);
        attributes.write(log);
        log.write(" ");
    }

    public void writeBegin(GpxLoggerInterface log) {
        log.write("<");
        log.write(name);
        attributes.write(log);
        log.write(">");
    }

    /**
     * Only end tags add a CRLF, so a start tag and its first child share a line.
     */
    public void writeEnd(GpxLoggerInterface log) {
        log.write("</");
        log.write(name);
        log.write(">");
        log.write("\r\n");
    }

    public void writeShortEnd(GpxLoggerInterface log) {
        log.write(" />");
        log.write("\r\n");
    }

    public void write(GpxLoggerInterface log) {
        writeBegin(log);
        writeValue(log);
        writeEnd(log);
    }

    /**
     * Any value would land inside the tag, so this suits elements with an empty value.
     */
    public void writeShort(GpxLoggerInterface log) {
        writeShortBegin(log);
        writeValue(log);
        writeShortEnd(log);
    }
}
