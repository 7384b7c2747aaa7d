/*
 * Writes a stored route to a GPX 1.1 file in one pass. The constructor opens the file and writes
 * the prolog and metadata, leaving gpx open. startTrack then opens a named trk and its single
 * trkseg, writeTrackPoint and writeWayPoint append points, stopTrack closes the segment, and
 * close() writes the trk and gpx end tags. close() relies on startTrack having set trk and does
 * not close the segment itself, so stopTrack must come first. Every exception is caught and
 * ignored.
 */
package com.rennolix.gpx.writer;

import com.rennolix.gpx.writer.interfaces.GpxLoggerInterface;
import com.rennolix.route.tracks.TrackPoint;
import com.rennolix.route.waypoints.WayPoint;

import java.io.FileOutputStream;

public class GpxWriter implements GpxLoggerInterface {

    private static final String XML_VERSION = "<?xml version=\"1.0\"?>\r\n";

    private static final String GPX2 = "gpx";
    private static final String METADATA 	= "metadata";
    private static final String AUTHOR2 	= "author";
    private static final String NAME2 		= "name";  
    private static final String LINK2 		= "link";
    private static final String TRK2 		= "trk";  
    private static final String TRKSEG2 		= "trkseg";  
    private static final String WAYPT 		= "wpt";
    private static final String TRKPT2 		= "trkpt";
    
    private static final String XMLNS 		= "xmlns";   
    private static final String XMLNS_XSI 		= "xmlns:xsi";
    private static final String XMLNS_XSD 		= "xmlns:xsd";
    private static final String XML_SCHEMA_INSTANCE 	 		= "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XML_SCHEMA 	 		= "http://www.w3.org/2001/XMLSchema";
    private static final String XSI_SCHEMA_LOCATION 	 		= "xsi:schemaLocation";
    private static final String COM_GPX_1_1 	 		= "http://www.topografix.com/GPX/1/1"; 
    private static final String GPX_XSD 	 		= "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd";
    private static final String VERSION 	 		= "version";
    private static final String VERSION_NR 	 		= "1.1";
    private static final String CREATOR 	 		= "creator";
    private static final String BIKING_GPX_GENERATOR 			= "bike tour";
    private static final String LAT 			= "lat";
    private static final String LON 			= "lon";
    private static final String HREF 			= "href";
    private static final String WEBSITE 			= "http://www.devsite.example";
    private static final String MY_NAME 			= "user";
                          
    /**
     * The open elements are kept so the methods that end them can write matching end tags.
     */
    private XmlElement gpx;
    private XmlElement trk;
    private XmlElement trkSeg;


    private FileOutputStream f_out = null;

    /**
     * name is the file path. If opening fails, f_out stays null and every later write fails inside
     * write()'s own catch.
     */
    public GpxWriter(String name) {
        try {
            f_out = new FileOutputStream(name);
            generateHeader();
        } catch (Exception e) {
        }
    }

    public void close() {
        try {            
            writerFooter();
            f_out.close();
        } catch (Exception e) {
        }
    }

    @Override
    public void write(String s) {
        try {
            // getBytes() uses the platform default charset; write errors are ignored and the call
            // returns normally.
            byte[] bdata = s.getBytes();
            f_out.write(bdata);
        } catch (Exception e) {
        }
    }
  
    private void generateHeader() {
        // write the header
        write(XML_VERSION);

        // write the gpx tag
        gpx = new XmlElement(GPX2);
        gpx.addAttribute(new XmlAttribute(XMLNS_XSI, XML_SCHEMA_INSTANCE));
        gpx.addAttribute(new XmlAttribute(XMLNS_XSD, XML_SCHEMA));
        gpx.addAttribute(new XmlAttribute(XSI_SCHEMA_LOCATION, GPX_XSD));
        gpx.addAttribute(new XmlAttribute(VERSION, VERSION_NR));
        gpx.addAttribute(new XmlAttribute(CREATOR, BIKING_GPX_GENERATOR));
        gpx.addAttribute(new XmlAttribute(XMLNS, COM_GPX_1_1));
        gpx.writeBegin(this);

        // meta data section
        XmlElement meta = new XmlElement(METADATA);
        meta.writeBegin(this);

        XmlElement author = new XmlElement(AUTHOR2);
        author.writeBegin(this);

        XmlElement name = new XmlElement(NAME2);
        name.setValue(MY_NAME);
        name.write(this);

        XmlElement link = new XmlElement(LINK2);
        link.addAttribute(new XmlAttribute(HREF, WEBSITE));
        link.writeShort(this);

        author.writeEnd(this);    
        meta.writeEnd(this);            
    }
   
    /**
     * Writes only the trk and gpx end tags; the trkseg end comes from stopTrack.
     */
    private void writerFooter() {
    	trk.writeEnd(this);    	
        gpx.writeEnd(this);    	
    }

    /**
     * The track name is always "track", and the segment start tag is written at once, unlike the
     * lazily opened segment in GpxLogger.
     */
    public void startTrack() {
    	trk = new XmlElement(TRK2);
        trk.writeBegin(this);

        XmlElement name = new XmlElement(NAME2);
        name.setValue("track");
        name.write(this);
        
        trkSeg = new XmlElement(TRKSEG2);
        trkSeg.writeBegin(this);
    }

    public void stopTrack() {
    	// Ends only the segment; trk stays open for close().
    	trkSeg.writeEnd(this);
    }
    
    /**
     * Writes a self-closing trkpt carrying only lat and lon, with no elevation or time children.
     */
    public void writeTrackPoint(TrackPoint loc) {    	
    	XmlElement trkpt = new XmlElement(TRKPT2);
    	trkpt.addAttribute(new XmlAttribute(LAT, String.valueOf(loc.getLatitude())));
    	trkpt.addAttribute(new XmlAttribute(LON, String.valueOf(loc.getLongitude())));
    	trkpt.writeShortBegin(this);
        
        trkpt.writeShortEnd(this);
		
	}
    
    /**
     * Writes a wpt with the point's name and the same fixed sym value for every waypoint.
     */
    public void writeWayPoint(WayPoint loc) {    	
    	XmlElement trkpt = new XmlElement(WAYPT);
    	trkpt.addAttribute(new XmlAttribute(LAT, String.valueOf(loc.getLatitude())));
    	trkpt.addAttribute(new XmlAttribute(LON, String.valueOf(loc.getLongitude())));
    	trkpt.writeBegin(this);
    	
    	XmlElement name = new XmlElement(NAME2);
    	name.setValue(loc.getName());
    	name.write(this);
    	

        XmlElement sym = new XmlElement("sym");
        sym.setValue("Circle, Red");
        // sym is written after name, the order the GPX schema gives to wpt children.
        sym.write(this);
        
        trkpt.writeEnd(this);    	
    }
    
}
