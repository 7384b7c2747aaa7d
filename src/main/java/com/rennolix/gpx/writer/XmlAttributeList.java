/*
 * Holds one element's attributes in insertion order and writes them with a leading space and a
 * space after each, so attribute text never touches the tag name or the closing bracket.
 */
package com.rennolix.gpx.writer;

import com.rennolix.gpx.writer.interfaces.GpxLoggerInterface;

import java.util.Vector;

public class XmlAttributeList {

    Vector<XmlAttribute> list = new Vector<XmlAttribute>();

    public void add(XmlAttribute at) {
        list.addElement(at);
    }

    // write this attribute list into the XML elements
    public void write(GpxLoggerInterface log) {
        log.write(" ");
        for (int i = 0; i < list.size(); i++) {
            XmlAttribute at = list.elementAt(i);
            at.write(log);
            log.write(" ");
        }
    }
}
