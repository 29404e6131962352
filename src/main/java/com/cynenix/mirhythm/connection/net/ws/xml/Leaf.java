/*
 * One named XML element with a text value that writes itself into an XmlSerializer.
 */
package com.cynenix.mirhythm.connection.net.ws.xml;

import android.text.TextUtils;

import org.xmlpull.v1.XmlSerializer;

public class Leaf {

	private String name;

	private String value;

	public Leaf(String name) {
		super();
		this.name = name;
	}

	/**
	 * set value
	 * 
	 * @param value
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * serializer to xml
	 * 
	 * @param serializer
	 */
	public void serializer(XmlSerializer serializer) {
		// An empty name throws at once, since no tag can be written without one.
		if (TextUtils.isEmpty(name)) {
			throw new RuntimeException("Tag is null.");
		} else {
			try {
				serializer.startTag(null, name);
				// Null, empty and the text "null" (after trimming) are all written as an empty
				// element, and value itself is overwritten with "", which toString then shows.
				if (TextUtils.isEmpty(value)) {
					value = "";
				} else if ("null".equals(value.trim())) {
					value = "";
				}
				serializer.text(value);
				serializer.endTag(null, name);
			} catch (Exception e) {
				// Serializer errors are only printed, which can leave an unclosed tag in the
				// output.
				e.printStackTrace();
			}

		}
	}

	@Override
	public String toString() {
		return "Leaf [name=" + name + ", value=" + value + "]";
	}

}
