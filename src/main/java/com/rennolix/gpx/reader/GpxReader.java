/*
 * Reads a GPX document through SAX callbacks into a BicycleNetworkRoute supplied by the caller.
 * Each wpt is added as a WayPoint and each trkpt as a TrackPoint, in document order. A tag stack
 * lets characters() know which element its text belongs to, and the inWayPoint flag limits name
 * capture to waypoints. When the document ends, the route is asked to calculate distances and is
 * then told it was reloaded.
 */
package com.rennolix.gpx.reader;

import com.rennolix.route.bicycle_network_routes.BicycleNetworkRoute;
import com.rennolix.route.tracks.TrackPoint;
import com.rennolix.route.waypoints.WayPoint;
import com.google.android.maps.GeoPoint;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GpxReader  extends DefaultHandler {

	private BicycleNetworkRoute routeList;
	/**
	 * Latest waypoint added; the name closed inside its wpt is set on this object after it is
	 * already in the route.
	 */
	private WayPoint wp;
	/**
	 * Pushed for every start tag and popped for every end tag, so peek() gives the innermost open
	 * element.
	 */
	private Stack<String> tagStack;	
	private boolean inWayPoint;
	private StringBuilder nameText = new StringBuilder();

	public GpxReader(BicycleNetworkRoute route)
	{
		super();
		wp = new WayPoint(0);
		tagStack = new Stack<String>();
		inWayPoint = false;
		routeList = route;
	}

	private static final String WPT 		= "wpt";
	private static final String TRKPT 		= "trkpt";
	private static final String NAME 		= "name";
	private static final String SYM 		= "sym";

	private static final String LAT 		= "lat";
	private static final String LON  		= "lon";
	
	public void SAXParseException(String msg, Locator loc)
	{

	}

	public  void startDocument() throws SAXException {
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
		// localName is compared, so the parser must report local names, as a namespace-aware SAX
		// parser does.
		if( localName.equals(WPT) ) {
			inWayPoint = true;

			String sLatitude = "";
			String sLongitude = "";

			for( int i = 0 ; i < attrs.getLength() ; i++ )
			{
				String name = attrs.getLocalName(i);
				String value = attrs.getValue(i);
				if( name.equals(LAT)) {
					sLatitude = value;
				} else if( name.equals(LON)) {
					sLongitude = value;
				}
			}

			// A missing lat or lon leaves an empty string, which Double.parseDouble rejects, so
			// the point is not added.
			try {
				double dLatitude = Double.parseDouble(sLatitude);
				double dLongitude = Double.parseDouble(sLongitude);

				wp = new WayPoint(0);
				wp.setLatitude(dLatitude);
				wp.setLongitude(dLongitude);
				routeList.add(wp);

			} catch (Exception ex){
				ex.printStackTrace();
				// the point is skipped, and so is its name
				inWayPoint = false;
			}

		} else if( localName.equals(TRKPT) ) {
			String sLatitude = "";
			String sLongitude = "";

			for( int i = 0 ; i < attrs.getLength() ; i++ )
			{
				String name = attrs.getLocalName(i);
				String value = attrs.getValue(i);
				if( name.equals(LAT)) {
					sLatitude = value;
				} else if( name.equals(LON)) {
					sLongitude = value;
				}
			}

			try {
				double dLatitude = Double.parseDouble(sLatitude);
				double dLongitude = Double.parseDouble(sLongitude);
				// GeoPoint takes whole microdegrees: a latitude of 52.123456 becomes 52123456,
				// with the cast truncating any further digits.
				TrackPoint tp = new TrackPoint(new GeoPoint((int)(dLatitude*1E6), (int)(dLongitude*1E6)));
				tp.setLatitude(dLatitude);
				tp.setLongitude(dLongitude);
				routeList.add(tp);
				
			} catch (Exception ex){
				ex.printStackTrace();
			}

		}
		
		// Done for every element, including skipped points, so the matching pop in endElement
		// stays balanced.
		tagStack.push(localName);		
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		String chars = (new String(ch, start, length));
		if (inWayPoint) {

			String qName = tagStack.peek();
			if( qName.equals(NAME) ) {
				// SAX may deliver the text in chunks; they are joined and set when the name ends.
				nameText.append(chars);

			} else if( qName.equals(SYM) ) {
			}

		}
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if( localName.equals(WPT) ) {
			inWayPoint = false;
		} else if( inWayPoint && localName.equals(NAME) ) {
			// The name is cut at its first space, so "Bridge 12" is stored as "Bridge".
			String s = nameText.toString().trim();
			int p = s.indexOf(' ');
			if( p != -1 ) s = s.substring(0,p);
			if( s.length() > 0 ) wp.setName(s);
		}
		// Cleared at every end tag, so each name starts from an empty buffer.
		nameText.setLength(0);
		tagStack.pop();
	}

	public void endDocument() throws SAXException
	{
		// now the document is read, calculate the distances
		routeList.calculateDistances();
		routeList.routeReloaded();
	}
	
    
}
