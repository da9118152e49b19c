package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands for ksoap2's SoapObject: an element with its child elements as named properties in order.
 * A property is a String, an Integer, a SoapPrimitive or another SoapObject.
 */
public class SoapObject {
	final String namespace;
	final String name;
	final List<String> names = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public SoapObject addSoapObject(SoapObject soapObject) {
		return addProperty(soapObject.name, soapObject);
	}

	public int getPropertyCount() {
		return values.size();
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	public String getPropertyAsString(int index) {
		return values.get(index).toString();
	}

	/**
	 * The first property of that name; throws when there is none.
	 */
	public String getPropertyAsString(String name) {
		// A missing name gives indexOf -1 and so an IndexOutOfBoundsException here, where ksoap2
		// throws a RuntimeException naming the property.
		return values.get(names.indexOf(name)).toString();
	}

	public boolean hasProperty(String name) {
		return names.contains(name);
	}
}
