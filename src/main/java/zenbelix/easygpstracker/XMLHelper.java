/*
 * Turns the server's answers into DOM documents, reads element text out of them, and writes each
 * position as a <gpsdata> element. The element is built as plain text, not through the DOM. The
 * two-argument makeXMLString takes its time from MyHandler. The three-argument form takes the time
 * from its caller and puts it in unchanged.
 */
package zenbelix.easygpstracker;

import android.location.Location;
import android.text.TextUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the server's answers and writes the positions sent to it. A position is a <gpsdata>
 * element whose tags are named like the columns of DatabaseHandler's gpsdata table.
 */
public class XMLHelper {

	/**
	 * Parses a string into a document, or returns null when it is not XML.
	 */
	public static Document XMLfromString(String xml) {
		// Every failure, including a null string, ends in the catch and gives null, so callers
		// must check the result.
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the text of the first element named tag below item, or "" when there is none.
	 */
	public static String getValue(Element item, String tag) {
		NodeList n = item.getElementsByTagName(tag);
		// getElementsByTagName searches descendants at any depth in document order, so a nested
		// element with the same name can be the one returned.
		if (n.getLength() == 0) return "";
		return n.item(0).getTextContent();
	}

	/**
	 * A position taken now; the time is the current Unix time in seconds.
	 */
	public String makeXMLString(Location l, String hint) {
		return makeXMLString(l, hint, String.valueOf(new MyHandler().timestamp()));
	}

	/**
	 * Coordinates, speed and bearing use Java's default number text, for example 52.5. Only the
	 * hint is escaped, so "Tor <3>" becomes "Tor &lt;3&gt;"; time goes in unchanged.
	 */
	public String makeXMLString(Location l, String hint, String time) {
		return "<gpsdata>\n"
				+ "<latitude>" + l.getLatitude() + "</latitude>\n"
				+ "<longitude>" + l.getLongitude() + "</longitude>\n"
				+ "<speed>" + l.getSpeed() + "</speed>\n"
				+ "<bearing>" + l.getBearing() + "</bearing>\n"
				+ "<time>" + time + "</time>\n"
				+ "<locationhint>" + TextUtils.htmlEncode(hint) + "</locationhint>\n"
				+ "</gpsdata>\n";
	}
}
