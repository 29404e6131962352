/*
 * Turns an XML string into a list of entities of a given class by reflection. Each element named
 * root (row in the second parser) starts a new instance. Each child element whose name matches a
 * declared field of the class sets that field from its text, and the closing wrapper tag adds the
 * instance to the list. Field names are read once in the constructor and reused for every parse.
 * Any parse or reflection failure is printed and rethrown as ParseXMLException.
 */
package com.cynenix.mirhythm.connection.net.ws.connect;

import android.util.Xml;

import com.cynenix.mirhythm.exception.ParseXMLException;
import com.cynenix.mirhythm.util.DateTools;
import com.cynenix.mirhythm.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class SoapXmlParser<T> {

	/**
	 * Declared field names of clazz; only child tags in this list are copied into an entity.
	 */
	private List<String> fNames;

	private Class<?> clazz;

	/**
	 * Wrapper tag for one entity in parseXMLToEntity; nothing changes it, so it stays "root".
	 */
	private String root="root";
	public SoapXmlParser(Class<?> clazz) {
		super();
		this.clazz = clazz;
		fNames = getFieldList(clazz);
	}

	public List<T> parseXMLToEntity(String xml) throws Exception {
		InputStream stream = null;

		List<T> list = null;
		T mode = null;
		XmlPullParser parser = null;
		int event;
		String name;
		try {
			stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			parser = android.util.Xml.newPullParser();
			parser.setInput(stream, "UTF-8");
			event = parser.getEventType();// start
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created only on START_DOCUMENT, so a document with no matching
					// tags yields an empty list, not null.
					list = new ArrayList<T>();
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (!StringUtil.isEmpty(name)) {
						if (name.equals(root)) {
							// Needs an accessible no-arg constructor; a second root tag before the
							// first closes replaces the entity in progress without adding it.
							mode = (T) clazz.newInstance();
						} else if (mode != null && fNames != null
								&& fNames.contains(name)) {
							// nextText leaves the parser on this field's end tag, and
							// parser.next() then moves past it, so the END_TAG case only ever sees
							// wrapper closings.
							setPrivateFieldProperty(mode, name, parser.nextText());
						}
					}
					
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals(root)) {
						if (mode != null) {
							list.add(mode);
							mode = null;
						}
					}

					break;
				}
				event = parser.next();
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ParseXMLException();
		}
		return list;
	}

	/**
	 * Same as parseXMLToEntity, but entities are wrapped in row tags: for example,
	 * <root><row><a>1</a></row></root> gives one entity with field a set.
	 */
	public List<T> parseXMLToEntrys(String xml) throws Exception {
		InputStream stream = null;

		List<T> list = null;
		T mode = null;
		XmlPullParser parser = null;
		int event;
		String name;
		try {
			stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			parser = android.util.Xml.newPullParser();
			parser.setInput(stream, "UTF-8");
			event = parser.getEventType();// start
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					list = new ArrayList<T>();
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (!StringUtil.isEmpty(name)) {
						if (name.equals("row")) {
							mode = (T) clazz.newInstance();
						} else if (mode != null && fNames != null
								&& fNames.contains(name)) {
							setPrivateFieldProperty(mode, name, parser.nextText());
						}
					}
					
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("row")) {
						if (mode != null) {
							list.add(mode);
							mode = null;
						}
					}
					break;
				}
				event = parser.next();
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ParseXMLException();
		}
		return list;
	}

	/**
	 * @param cls
	 * @return 所有字段名称列表
	 */
	private List<String> getFieldList(Class cls) {
		Field[] fields = cls.getDeclaredFields();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < fields.length; i++) {
			names.add(fields[i].getName());
		}
		return names;
	}

	/**
	 * 给object对象的propertyName属性赋值propertyValue
	 * 
	 * @param object
	 * @param propertyName
	 * @param propertyValue
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 */
	private void setPrivateFieldProperty(Object object, String propertyName,
			String propertyValue) throws IllegalAccessException,
			NoSuchFieldException {
		Class<? extends Object> targetClass = object.getClass();
		Field field = targetClass.getDeclaredField(propertyName);
		field.setAccessible(true);
		String typeName = field.getType().getSimpleName();
		// Only int/Integer and Date fields are converted; every other field receives the raw
		// string, and field.set throws IllegalArgumentException if that type cannot hold a String.
		if (int.class.getSimpleName().equals(typeName)
				|| typeName.equals(Integer.class.getSimpleName())) {
			if (!StringUtil.isEmpty(propertyValue)) {
				// An empty value leaves the int field unchanged; text such as "12.5" throws
				// NumberFormatException, which the caller turns into ParseXMLException.
				field.set(object, Integer.parseInt(propertyValue));
			}
		} else if (typeName.equals(Date.class.getSimpleName())) {
			// Unlike the int case, an empty value here sets the Date field to null.
			field.set(
					object,
					!StringUtil.isEmpty(propertyValue) ? DateTools
							.parse(propertyValue) : null);
		} else {
			field.set(object, propertyValue);
		}
	}

}
