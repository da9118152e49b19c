/*
 * Turns the XML list of call-through access numbers into two parallel arrays for a settings list.
 * parseCallThruNumbersFromXml walks the document once with a pull parser, collecting country and
 * number texts in document order, then cuts both lists to the shorter length.
 */
package cl.renvetor.http;

import android.util.Xml;

import com.jalvatra.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses XML response bodies. The call-through list reads the text of each
 * &lt;country&gt; and &lt;number&gt; element, in document order, e.g.
 * &lt;accessnumbers&gt;&lt;accessnumber&gt;&lt;country&gt;Chile&lt;/country&gt;&lt;number&gt;+5621234567&lt;/number&gt;&lt;/accessnumber&gt;&lt;/accessnumbers&gt;.
 */
public class HttpResponseBodyFromXmlParser {

	/** Countries are the labels and numbers the values of the call-through number list. */
	public static class CallThruNumberArray {
		public String[] countries;
		public String[] numbers;
	}

	/**
	 * Malformed XML is logged, and the pairs read before the fault are returned.
	 */
	public CallThruNumberArray parseCallThruNumbersFromXml(String xml) {
		List<String> countries = new ArrayList<String>();
		List<String> numbers = new ArrayList<String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					if ("country".equals(parser.getName())) {
						// nextText reads the element's text and moves to its end tag; an element
						// with child elements makes it throw, which ends the parse with the pairs
						// read so far.
						countries.add(parser.nextText().trim());
					} else if ("number".equals(parser.getName())) {
						numbers.add(parser.nextText().trim());
					}
				}
			}
		} catch (Exception e) {
			Log.w("HttpResponseBodyFromXmlParser: cannot parse call-through numbers", e);
		}
		// ListPreference needs entries and values of the same length.
		int count = Math.min(countries.size(), numbers.size());
		CallThruNumberArray result = new CallThruNumberArray();
		result.countries = countries.subList(0, count).toArray(new String[count]);
		result.numbers = numbers.subList(0, count).toArray(new String[count]);
		return result;
	}
}
