package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stands for ksoap2's SoapSerializationEnvelope. It writes the output SoapObject as ksoap2 does with
 * implicitTypes on and adornments off, the project's only setting: the method element in its
 * namespace, then each property as an unqualified element holding its text, with no xsi:type, id
 * or root attributes. It reads the reply's elements into SoapObjects and SoapPrimitives.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean implicitTypes;
	private boolean addAdornments = true;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/**
	 * The flag is stored but never read, so true adds no id or root attributes here, unlike
	 * ksoap2.
	 */
	public void setAddAdornments(boolean addAdornments) {
		this.addAdornments = addAdornments;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The reply element's only child, or a Vector of its children when it has several: each a
	 * SoapPrimitive, or a SoapObject when the child has elements of its own.
	 */
	public Object getResponse() throws IOException {
		SoapObject response = (SoapObject) bodyIn;
		if (response.getPropertyCount() == 1) {
			return response.getProperty(0);
		}
		// A reply element with no children gives an empty Vector here, whereas ksoap2 returns null
		// for a property count of zero.
		return new Vector<Object>(response.values);
	}

	@Override
	protected void writeBody(XmlSerializer writer) throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		writer.setPrefix("n0", request.namespace);
		writeObject(writer, request);
	}

	private void writeObject(XmlSerializer writer, SoapObject object) throws IOException {
		writer.startTag(object.namespace, object.name);
		for (int i = 0; i < object.getPropertyCount(); i++) {
			Object value = object.getProperty(i);
			if (value instanceof SoapObject) {
				writeObject(writer, (SoapObject) value);
			} else {
				writer.startTag("", object.names.get(i));
				writer.text(value.toString());
				writer.endTag("", object.names.get(i));
			}
		}
		writer.endTag(object.namespace, object.name);
	}

	/**
	 * A SOAP Fault is thrown as an IOException with its faultcode and faultstring.
	 */
	@Override
	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		bodyIn = read(parser);
		if (bodyIn instanceof SoapObject && ENV.equals(((SoapObject) bodyIn).namespace)
				&& "Fault".equals(((SoapObject) bodyIn).name)) {
			SoapObject fault = (SoapObject) bodyIn;
			// The fault is thrown here from parse, and so from HttpTransportSE.call, as a plain
			// IOException, while ksoap2 keeps a SoapFault in bodyIn and throws it from
			// getResponse.
			throw new IOException(fault.getPropertyAsString("faultcode") + ": "
					+ fault.getPropertyAsString("faultstring"));
		}
	}

	/**
	 * Reads the element at the parser's START_TAG up to its END_TAG.
	 */
	private Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
		StringBuilder text = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				object.addProperty(parser.getName(), read(parser));
			} else {
				text.append(parser.getText());
			}
		}
		if (object.getPropertyCount() == 0) {
			return new SoapPrimitive(object.namespace, object.name, text.toString());
		}
		return object;
	}
}
