package org.ksoap2.serialization;

/**
 * Stands for ksoap2's SoapPrimitive: an element that holds only text.
 */
public class SoapPrimitive {
	final String namespace;
	final String name;
	final String value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	/**
	 * The element's text.
	 */
	@Override
	public String toString() {
		return value;
	}
}
