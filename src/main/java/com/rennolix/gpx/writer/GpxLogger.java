/*
 * Records GPS fixes as a GPX 1.1 track while a log is open. start() opens the file and writes the
 * prolog, the metadata and an open trk with its name. writeGps() appends a trkpt with elevation
 * and time, opening a trkseg on the first fix after start or after gpsLost(). stop() closes the
 * open segment, the trk and the gpx. The XmlElement objects write back through write(), the one
 * path to the stream, and every step is gated by isLogging.
 */
package com.rennolix.gpx.writer;

import android.location.Location;

import com.rennolix.database.TimeString;
import com.rennolix.gpx.writer.interfaces.GpxLoggerInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GpxLogger implements GpxLoggerInterface {


    private static final String XML_VERSION = "<?xml version=\"1.0\"?>\r\n";


    private static final String GPX2 = "gpx";
    private static final String METADATA = "metadata";
    private static final String AUTHOR2 = "author";
    private static final String NAME2 = "name";
    private static final String LINK2 = "link";
    private static final String TRK2 = "trk";
    private static final String TRKSEG2 = "trkseg";
    private static final String ELE2 = "ele";
    private static final String TIME2 = "time";
    private static final String TRKPT2 = "trkpt";

    private static final String XMLNS = "xmlns";
    private static final String XMLNS_XSI = "xmlns:xsi";
    private static final String XMLNS_XSD = "xmlns:xsd";
    private static final String XML_SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
    private static final String XSI_SCHEMA_LOCATION = "xsi:schemaLocation";
    private static final String COM_GPX_1_1 = "http://www.topografix.com/GPX/1/1";
    private static final String GPX_XSD = "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd";
    private static final String VERSION = "version";
    private static final String VERSION_NR = "1.1";
    private static final String CREATOR = "creator";
    private static final String BIKING_GPX_GENERATOR = "biking GPX generator";
    private static final String LAT = "lat";
    private static final String LON = "lon";
    private static final String HREF = "href";
    private static final String WEBSITE = "http://www.devsite.example";
    private static final String MY_NAME = "sam walker";
    private static final String BIKING = "biking";

    /**
     * Kept as fields because their end tags are written by later calls, not by the method that
     * opens them.
     */
    private XmlElement gpx;
    private XmlElement trk;
    private XmlElement trkSeg;
    private boolean isLogging = false;
    /**
     * Last fix actually written, used by the 1 m filter in writeGps.
     */
    private Location lastLoc = null;

    private FileOutputStream f_out = null;

    private String fname = "";
    /**
     * Keeps each trkseg begin paired with exactly one end, however often gpsLost or stop are
     * called.
     */
    private boolean trackSegmentStarted = false;

    public boolean isLogging() {
        return isLogging;
    }

    public String getName() {
        return fname;
    }

    /**
     * Does nothing while a log is open. lastLoc is cleared so the first fix of a new log is always
     * written, and the segment flag so its first fix opens a trkseg.
     */
    public void start(File out) {
        if (!isLogging) {
            this.fname = out.getName();
            try {
                lastLoc = null;
                trackSegmentStarted = false;
                // FileOutputStream creates the file or truncates an existing one.
                f_out = new FileOutputStream(out);

                // Set before the header is generated, because write() drops text while isLogging
                // is false.
                isLogging = true;

                generateHeader();
                generateTrack();
            } catch (Exception e) {
                isLogging = false;
            }
        }
    }

    public void stop() {
        if (isLogging) {
            try {
                // save the data
                writerFooter();
                // Cleared only after the footer, which needs write() to still accept text.
                isLogging = false;

                f_out.close();

            } catch (Exception e) {
            }
        }
    }

    @Override
    public void write(String s) {
        // One failed write stops logging until the next start() and closes the file; later fixes
        // and the footer are dropped. getBytes() uses the platform default charset.
        if (isLogging) {
            try {
                byte[] bdata = s.getBytes();
                f_out.write(bdata);
            } catch (Exception e) {
                isLogging = false;
                try {
                    f_out.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Writes the prolog and the metadata block; the gpx element is left open for the rest of the
     * log.
     */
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
        // With no value set, writeShort emits a self-closing link element carrying only the href.
        link.writeShort(this);

        author.writeEnd(this);
        meta.writeEnd(this);
    }

    private void generateTrack() {
        trk = new XmlElement(TRK2);
        trk.writeBegin(this);

        XmlElement name = new XmlElement(NAME2);
        name.setValue(BIKING);
        name.write(this);

        // Only created here; startTrackSeg writes its start tag when the first fix arrives.
        trkSeg = new XmlElement(TRKSEG2);
    }
    
    private void writerFooter() {
        // The segment must close before trk and gpx so the end tags nest properly.
        stopTrackSeg();

        trk.writeEnd(this);
        gpx.writeEnd(this);
    }

    private void startTrackSeg() {
        if (!trackSegmentStarted) {
            trackSegmentStarted = true;
            trkSeg.writeBegin(this);
        }
    }

    private void stopTrackSeg() {
        if (trackSegmentStarted) {
            trackSegmentStarted = false;
            trkSeg.writeEnd(this);
        }
    }

    /**
     * Closes the current segment so the next accepted fix opens a new trkseg, splitting the track
     * at the gap.
     */
    public void gpsLost() {
        if (isLogging) {
            stopTrackSeg();
        }
    }

    public void writeGps(Location loc) {
        if (isLogging) {

            // distanceTo is in metres. A fix 0.6 m from the last written one is dropped and
            // lastLoc is kept, so slow drift is measured from that earlier fix until it reaches 1
            // m.
            if (lastLoc != null) {
                // do not save points if location is not unique enough, (1m)
                if (loc.distanceTo(lastLoc) < 1) {
                    return;
                }
            }

            lastLoc = loc;
            
            startTrackSeg();
            XmlElement trkpt = new XmlElement(TRKPT2);
            trkpt.addAttribute(new XmlAttribute(LAT, String.valueOf(loc.getLatitude())));
            trkpt.addAttribute(new XmlAttribute(LON, String.valueOf(loc.getLongitude())));
            trkpt.writeBegin(this);

            XmlElement ele = new XmlElement(ELE2);
            // Android returns 0.0 altitude for a fix without one, and that is written as the ele
            // value.
            ele.setValue(String.valueOf(loc.getAltitude()));
            ele.write(this);

            XmlElement time = new XmlElement(TIME2);

            // getTime() is milliseconds since the epoch, written as UTC time.
            Date date = new Date(loc.getTime());
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTime(date);
            time.setValue(TimeString.UtcTime(c));


            time.write(this);

            // Closes the trkpt; the trkseg stays open for further fixes.
            trkpt.writeEnd(this);
        }
    }

}
