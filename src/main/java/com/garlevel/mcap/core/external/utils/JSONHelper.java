/*
 * Converts objects to and from a JSON-based text format using reflection in both directions. On
 * output, toJSON writes className and classReferenceId, then each selected field read through its
 * getter; jsonify formats the values, processMap handles maps and processArray handles arrays and
 * collections. On input, fromJSON steps a Jackson streaming parser through the top object, and the
 * processFrom* methods advance the same parser for nested values. Per-thread maps from ThreadUtils
 * number written objects and collect rebuilt ones, so a repeated object is written and read back
 * as a _duplicate_reference_N string. Callers must install both thread variables first.
 */
package com.garlevel.mcap.core.external.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.garlevel.mcap.core.external.basic.interfaces.JSONable;
import com.garlevel.mcap.core.external.basic.interfaces.Streamable;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

class JSONHelper {
	/**
	 * Marker placed inside back-reference strings. Readers treat any string value containing it as
	 * a reference to an already rebuilt object.
	 */
	private static String DUPLICATE_JSON_STRING = "_duplicate_";

	/**
	 * Returns the sequence number already given to this object in the thread's
	 * jsonedObjectIndentificationCache, or null if it has not been written yet. It throws when
	 * that thread variable is missing, so serialization must run after a caller has installed the
	 * map.
	 */
	private static Long generateObjectReference(Object o) throws Exception {
		if (o == null)
			throw new Exception("object cannot be null");

		Map jsonedObjectIndentificationCache = (Map) ThreadUtils
				.getThreadVariable("jsonedObjectIndentificationCache");
		if (jsonedObjectIndentificationCache == null)
			throw new Exception(
					"Some problem... jsonedObjectIndentificationCache shouldnt be null here");
		// Lookup goes through the map's own key equality, so two equal but distinct objects count
		// as the same object.
		if (jsonedObjectIndentificationCache.containsKey(o))
			return (Long) jsonedObjectIndentificationCache.get(o);

		return null;
	}

	/**
	 * Gives the object the next sequence number and records it. The counter lives in the same map
	 * under the key "currentCount", so numbering continues across every toJSON and processMap call
	 * made on this thread while the map is installed.
	 */
	private static Long putObjectReference(Object o) throws Exception {
		if (o == null)
			throw new Exception("object cannot be null");

		Map jsonedObjectIndentificationCache = (Map) ThreadUtils
				.getThreadVariable("jsonedObjectIndentificationCache");
		if (jsonedObjectIndentificationCache == null)
			throw new Exception(
					"Some problem... jsonedObjectIndentificationCache shouldnt be null here");

		Long currentCount = (Long) jsonedObjectIndentificationCache
				.get("currentCount");
		if (currentCount == null)
			currentCount = new Long(0);
		currentCount = currentCount.longValue() + 1;
		jsonedObjectIndentificationCache.put(o, currentCount);
		jsonedObjectIndentificationCache.put("currentCount", currentCount);
		return currentCount;
	}

	/**
	 * Escapes backslashes, double quotes, newlines, carriage returns and tabs so the text can sit
	 * inside a quoted JSON string. Null input throws instead of producing "null".
	 */
	private static String escapeString(String stringToEscape) throws Exception {
		if (stringToEscape == null)
			throw new Exception("stringToEscape cannot be null");

		// Backslashes are doubled first. Doing it after the quote step would double the
		// backslashes that step adds. In replaceAll, "\\\\" is a regex for one backslash and the
		// replacement yields two.
		stringToEscape = stringToEscape.replaceAll("\\\\", "\\\\\\\\");
		stringToEscape = stringToEscape.replaceAll("\"", "\\\\\"");
		// Example: the text a"b followed by a newline becomes a\"b\n, with a literal backslash and
		// the letter n.
		stringToEscape = stringToEscape.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
		return stringToEscape;
	}

	/**
	 * Formats one non-null value by its runtime type. Callers filter out nulls before calling,
	 * since object.getClass() below needs an instance. Branch order matters: the first instanceof
	 * match wins.
	 */
	private static String jsonify(Object object, String indent, Set<String> includedAttributes)
			throws Exception {
		StringBuffer toReturn = new StringBuffer();
		// put the class object value in the json string
		if (object instanceof String) {
			toReturn.append('"');
			String valueString = object.toString();
			valueString = escapeString(valueString);
			toReturn.append(valueString);
			toReturn.append('"');

		} else if (object instanceof Number) {
			toReturn.append((Number) object);
		} else if (object instanceof Boolean) {
			toReturn.append((Boolean) object);
		} else if (object instanceof java.util.Date) {
			// Dates are written as a quoted string such as "new Date(1500)", holding epoch
			// milliseconds. The readers' string fallback chain recognizes this form and parses it
			// back into a java.util.Date.
			toReturn.append("\"new Date("
					+ ((java.util.Date) object).getTime() + ")\"");
		} else if (object instanceof java.sql.Date) {
			toReturn.append("\"new Date("
					+ ((java.sql.Date) object).getTime() + ")\"");
		} else if (object instanceof java.util.Map) {
			toReturn.append(processMap((Map) object, object.getClass().getName(),
					includedAttributes, indent));
		} else if (object instanceof byte[]) {
			// byte[] is tested before the general array branch, so a byte array becomes one Base64
			// string rather than a list of numbers. setFieldValue and toPrimitiveArray decode it
			// again.
			toReturn.append("\"" + Base64.encodeBase64String((byte[]) object)
					+ "\"");
		} else if (object.getClass().isArray()) {
			Object[] arrayObjects = null;
			if (object.getClass().getComponentType().isPrimitive()) {
				// Primitive arrays are boxed so processArray can handle them as Object[]. For
				// example, an int[] becomes an Integer[] whose class name, "[Ljava.lang.Integer;",
				// is then recognized on reading by isWrapperArrayType.
				arrayObjects = toWrapperArray(object);
			} else {
				arrayObjects = (Object[]) object;
			}
			// The array's own class name becomes the first array element. For a String[] that is
			// "[Ljava.lang.String;", which processFromJsonArray passes to Class.forName.
			toReturn.append(processArray(arrayObjects, arrayObjects.getClass()
					.getName(), includedAttributes));
		} else if (object instanceof java.util.Collection) {
			// Collections are written like arrays, but the first element is the collection's class
			// name, for example java.util.ArrayList. processFromJsonArray instantiates that class
			// through its no-argument constructor.
			Object[] arrayObjects = ((Collection) object).toArray();
			toReturn.append(processArray(arrayObjects, object.getClass().getName(),
					includedAttributes));
		} else if ((object instanceof java.lang.Object)) {

		}
		// A value that matches none of the branches above adds nothing, so the result for it is an
		// empty string.
		return toReturn.toString();
	}

	/**
	 * Writes one object as a JSON object. The header fields className and classReferenceId come
	 * first, in that order, because every reader requires them there. Fields follow in getFields
	 * order, each read through a public getter and written only when its value is non-null.
	 */
	static String toJSON(Object object, Set<String> mandatoryAttributes,
			Set<String> includedAttributes, Set<String> excludedAttributes, String indent)
			throws Exception {
		// An object already written on this thread is not expanded again. Only a quoted
		// back-reference is returned, for example "_duplicate_reference_3", which also stops
		// infinite recursion on cycles.
		Long duplicateObjectRefernce = generateObjectReference(object);
		if (duplicateObjectRefernce != null) {
			return "\"" + DUPLICATE_JSON_STRING + "reference_"
					+ duplicateObjectRefernce + "\"";
		}
		StringBuffer toReturn = new StringBuffer();
		toReturn.append(indent);
		toReturn.append('{');
		toReturn.append('\n');
		String className = object.getClass().getName();
		// put the class name in the json string
		toReturn.append(indent + "\"className\" : " + "\"" + className + "\"");
		toReturn.append(',' + "\n");
		// The number is registered before any field is written. A field that leads back to this
		// object therefore sees it as a duplicate.
		toReturn.append(indent + "\"classReferenceId\" : " + "\""
				+ putObjectReference(object) + "\"");

		// The list contains declared fields of the class and all its superclasses, private and
		// static ones included. Any of them is written only if a matching getter exists.
		Field[] attributes = getFields(object.getClass());
		for (Field attribute : attributes) {
			String attributeName = attribute.getName();
			// The if/else chain below decides the outcome. With includedAttributes empty, every
			// field not in excludedAttributes is written; otherwise only included names are
			// written, and the exclusion list is not consulted. Example: included {"name"},
			// excluded {"name"} still writes name. mandatoryAttributes then forces a field on in
			// every case.
			boolean processAttribute = false;
			if (!excludedAttributes.contains(attributeName)) {
				processAttribute = true;
			}
			/*
			 * with no included attributes everything not excluded is processed,
			 * otherwise only the included attributes are processed
			 */
			if (includedAttributes.size() == 0 && !excludedAttributes.contains(attributeName)) {
				processAttribute = true;
			} else if (includedAttributes.contains(attributeName)) {
				processAttribute = true;
			} else {
				processAttribute = false;
			}
			/*
			 * if the attribute is mandatory.. it must be processed
			 */
			if (mandatoryAttributes.contains(attributeName) == true) {
				processAttribute = true;
			}

			if (processAttribute) {
				// The getter name is derived by upper-casing the first letter: field "active"
				// looks for getActive(), then isActive() in the fallback below. getMethod finds
				// only public methods, inherited ones included.
				String getterMethodName = "get"
						+ attributeName.substring(0, 1).toUpperCase()
						+ attributeName.substring(1);
				Method getterMethod = null;
				try {
					getterMethod = object.getClass().getMethod(getterMethodName,
							null);
				} catch (Exception e) {
					try {
						// The "is" prefix covers boolean getters. If neither name exists, the
						// continue skips the field without writing anything.
						getterMethodName = "is"
								+ attributeName.substring(0, 1).toUpperCase()
								+ attributeName.substring(1);
						getterMethod = object.getClass().getMethod(getterMethodName,
								null);
					} catch (Exception ee) {
						// no getter available, the attribute is skipped
						continue;
					}
				}
				Object value = getterMethod.invoke(object, null);

				// Null values are left out entirely, comma and key included. Reading the output
				// back therefore leaves such fields at whatever the new object already holds.
				if (value != null) {
					// Each field is preceded by a comma because the classReferenceId entry always
					// comes first. This keeps commas between entries with none after the last one.
					toReturn.append(',');
					toReturn.append('\n');
					toReturn.append(indent);
					toReturn.append("\"" + attributeName + "\" : ");
					if (value instanceof JSONable) {
						((JSONable) object)
								.setIncludedAttributes(includedAttributes);
						// JSONable values produce their own text through toJson instead of going
						// through jsonify.
						toReturn.append(((JSONable) value).toJson());
					} else {
						toReturn.append(jsonify(value, indent, includedAttributes));
					}
				}
			}
		}
		toReturn.append('\n');
		toReturn.append('}');
		return toReturn.toString();
	}

	/**
	 * Convert a one-dimensional primitive array to a wrapper array of the same
	 * length.
	 * 
	 * @throws NullPointerException
	 *             if <code>primitiveArray</code> is null
	 * @throws IllegalArgumentException
	 *             if <code>primitiveArray</code> is not an array of primitives
	 */
	private static <T> T[] toWrapperArray(Object primitiveArray) {
		if (primitiveArray == null)
			throw new NullPointerException("Null values are not supported");
		Class<?> cls = primitiveArray.getClass();
		if (!cls.isArray() || !cls.getComponentType().isPrimitive())
			throw new IllegalArgumentException(
					"Only primitive arrays are supported");
		int length = Array.getLength(primitiveArray);
		if (length == 0)
			// an empty array of the wrapper type, e.g. Integer[0] for an empty int[]
			return (T[]) Array.newInstance(Array.get(Array.newInstance(cls.getComponentType(), 1), 0).getClass(), 0);
		Object[] arr = null;
		for (int i = 0; i < length; i++) {
			Object wrapped = Array.get(primitiveArray, i);
			if (arr == null) {
				// The result type is taken from the first boxed element, for example Integer for
				// an int[]. Every later element is boxed to that same class.
				arr = (Object[]) Array.newInstance(wrapped.getClass(), length);
			}
			arr[i] = wrapped;
		}
		return (T[]) arr;
	}

	/**
	 * Writes a JSON array whose first element is the class name and whose later elements are the
	 * values. Nested values get an empty indent.
	 */
	private static String processArray(Object[] arrayObjects, String arrayClassName,
			Set<String> includedAttributes) throws Exception {
		StringBuffer toReturn = new StringBuffer();
		toReturn.append('[');
		// A class name containing PersistentSet is written as java.util.HashSet, so the reader can
		// instantiate a plain set from it.
		if (arrayClassName != null && arrayClassName.trim().contains("PersistentSet")) {
			arrayClassName = "java.util.HashSet"; // dirty hack
		}
		toReturn.append("\"" + arrayClassName + "\"");
		for (Object arrayObject : arrayObjects) {
			toReturn.append(',');
			String value = null;
			if (arrayObject == null) {
				// Null elements are written as null, but processFromJsonArray skips null tokens,
				// so these elements are not restored on reading.
				value = "null";
			} else if (arrayObject instanceof JSONable) {
				value = ((JSONable) arrayObject).toJson();
			} else {
				value = jsonify(arrayObject, "", includedAttributes);
			}
			toReturn.append(value);
		}
		toReturn.append(']');
		return toReturn.toString();
	}

	/**
	 * Writes a map as a JSON object with the same className/classReferenceId header as toJSON,
	 * followed by one entry per key. Maps take part in duplicate numbering just like beans.
	 */
	private static String processMap(Map object, String arrayClassName,
			Set<String> includedAttributes, String indent) throws Exception {
		Long duplicateObjectRefernce = generateObjectReference(object);
		if (duplicateObjectRefernce != null) {
			return "\"" + DUPLICATE_JSON_STRING + "reference_"
					+ duplicateObjectRefernce + "\"";
		}
		StringBuffer toReturn = new StringBuffer();
		toReturn.append('{');
		toReturn.append('\n');
		toReturn.append(indent);
		String className = object.getClass().getName();
		// FIXME: dirty hack
		if (className.trim().contains("PersistentMap")) {
			className = "java.util.HashMap";
		}
		toReturn.append("\"className\" : \"" + className + "\"");
		toReturn.append(',');
		toReturn.append(indent + "\"classReferenceId\" : " + "\""
				+ putObjectReference(object) + "\"");

		Set<Object> attributes = object.keySet();
		for (Object attribute : attributes) {
			// Keys are written through toString. An Integer key 5 becomes "5", and the readers put
			// keys back into maps as strings.
			String attributeKey = attribute.toString();

			Object attributeValue = object.get(attribute);

			toReturn.append(',');
			toReturn.append('\n');
			toReturn.append(indent);
			toReturn.append("\"" + attributeKey + "\" : ");
			String value = null;
			if (attributeValue == null) {
				value = "null";
			} else if (attributeValue instanceof JSONable) {
				value = ((JSONable) attributeValue).toJson();
			} else {
				// On reading, scalar map values come back as text: numbers and booleans are stored
				// as strings such as "42" or "true".
				value = jsonify(attributeValue, indent, includedAttributes);
			}
			toReturn.append(value);
		}
		toReturn.append('\n');
		toReturn.append('}');
		return toReturn.toString();
	}

	/**
	 * Collects fields recursively, subclass first and then each superclass. The recursion stops
	 * when getSuperclass returns null, for example above Object. Null input yields an empty array.
	 */
	private static Field[] getFields(Class classObject) throws Exception {
		ArrayList<Field> toReturn = new ArrayList<Field>();
		if (classObject != null) {
			Field[] classObjectFields = classObject.getDeclaredFields();
			for (Field classObjectField : classObjectFields) {
				toReturn.add(classObjectField);
			}
			// Superclass fields are appended after the class's own. findMatchingField returns the
			// first name match, so a subclass field hides a superclass field of the same name.
			Field[] superClassObjectFields = getFields(classObject.getSuperclass());
			for (Field superClassObjectField : superClassObjectFields) {
				toReturn.add(superClassObjectField);
			}
		}
		Field[] array = new Field[toReturn.size()];
		return toReturn.toArray(array);
	}

	/**
	 * Finds a field by name after trimming the requested name. Returns null when nothing matches,
	 * and each caller turns that into an exception naming the missing field. A null or blank name
	 * throws.
	 */
	private static Field findMatchingField(Field[] fields, String attributeName)
			throws Exception {
		Field toReturn = null;
		if (fields == null) {
			throw new Exception("fields cannot be null");
		}

		if (attributeName == null || attributeName.trim().equals("")) {
			throw new Exception("attribute cannot be null " + attributeName);
		}

		for (Field field : fields) {
			if (field.getName().equals(attributeName.trim())) {
				return field;
			}
		}

		return toReturn;
	}

	/**
	 * Looks up a public setter with exactly the given parameter type. getMethod signals a missing
	 * setter by throwing NoSuchMethodException, and callers catch that to move on to other types.
	 */
	private static Method findMatchingSetterMethod(Object object, String fieldName,
			Class type) throws Exception {
		Method toReturn = null;
		if (fieldName == null) {
			throw new Exception("fieldName cannot be null");
		}
		if (type == null) {
			throw new Exception("type cannot be null");
		}
		String setterMethodName = "set"
				+ fieldName.substring(0, 1).toUpperCase()
				+ fieldName.substring(1);

		toReturn = object.getClass().getMethod(setterMethodName, type);
		return toReturn;
	}

	/**
	 * Sets a field by calling its public setter, not by writing the field itself, and converts the
	 * value to the field's numeric, date or byte[] type first. A null object or field throws.
	 */
	private static void setFieldValue(Field field, Object object, Object value)
			throws Exception {

		if (field == null)
			throw new Exception("field cannot be null");
		if (object == null)
			throw new Exception("object in which value has to be set cannot be null");

		String fieldName = field.getName();
		String setterMethodName = "set"
				+ fieldName.substring(0, 1).toUpperCase()
				+ fieldName.substring(1);

		// A field named productRelease is never set through this method, whatever the value.
		if (fieldName.trim().equals("productRelease")) {
			return;
		}

		Method setterMethod = null;

		try {
			// The setter is first looked up with the field's declared type as parameter, then with
			// the value's runtime class. When the value is null and the first lookup fails,
			// setterMethod stays null and nothing is set.
			setterMethod = object.getClass().getMethod(setterMethodName,
					field.getType());
			if (setterMethod == null && value != null) {
				setterMethod = object.getClass().getMethod(setterMethodName,
						value.getClass());
			}
		} catch (Exception e) {
			if (value != null)
				setterMethod = object.getClass().getMethod(setterMethodName,
						value.getClass());
		}
		if (setterMethod != null) {

			if (isNumber(field.getType())) {
				// Numbers are converted by parsing their text. Example: field int count with Long
				// 5 gives "5", then Integer 5, which reflection unboxes for setCount(int). A
				// Double 5.0 gives "5.0", which fails for int; fromJSON relies on that failure to
				// fall back to Long.
				setterMethod.invoke(object, getNumber(field.getType(), value));
			} else if (isDate(field.getType())) {
				setterMethod.invoke(object, getDate(field.getType(), value));
			} else if (field.getType().isAssignableFrom(byte[].class)) {
				// A byte[] field expects a Base64 String value, as written by jsonify. Any other
				// value type fails the cast.
				byte[] stream = Base64.decodeBase64((String) value);
				setterMethod.invoke(object, new Object[] { stream });
			} else {
				setterMethod.invoke(object, value);
			}
		}
	}

	/**
	 * A class counts as a date type when it is Date, java.sql.Date or Timestamp, or a supertype of
	 * one of them.
	 */
	private static boolean isDate(Class classs) throws Exception {
		if (classs.isAssignableFrom(java.sql.Timestamp.class)) {
			return true;
		} else if (classs.isAssignableFrom(java.sql.Date.class)) {
			return true;
		} else if (classs.isAssignableFrom(java.util.Date.class)) {
			return true;
		}
		return false;
	}

	/**
	 * Converts a java.util.Date value to the field's date type by copying its millisecond time.
	 * The most specific type, Timestamp, is checked first. Values that are not java.util.Date fail
	 * the cast.
	 */
	private static Object getDate(Class classs, Object value) throws Exception {
		if (classs.isAssignableFrom(java.sql.Timestamp.class)) {
			return new java.sql.Timestamp(((java.util.Date) value).getTime());
		} else if (classs.isAssignableFrom(java.sql.Date.class)) {
			return new java.sql.Date(((java.util.Date) value).getTime());
		} else if (classs.isAssignableFrom(java.util.Date.class)) {
			return ((java.util.Date) value);
		}
		throw new Exception("Date not found");
	}

	/**
	 * Primitive types match only themselves. A reference type matches when it is a wrapper or a
	 * supertype of one, tested in the order listed.
	 */
	private static boolean isNumber(Class classs) throws Exception {
		if (classs.isAssignableFrom(short.class)) {
			return true;
		} else if (classs.isAssignableFrom(int.class)) {
			return true;
		} else if (classs.isAssignableFrom(long.class)) {
			return true;
		} else if (classs.isAssignableFrom(float.class)) {
			return true;
		} else if (classs.isAssignableFrom(double.class)) {
			return true;
		} else if (classs.isAssignableFrom(Short.class)) {
			return true;
		} else if (classs.isAssignableFrom(Integer.class)) {
			return true;
		} else if (classs.isAssignableFrom(Long.class)) {
			return true;
		} else if (classs.isAssignableFrom(Float.class)) {
			return true;
		} else if (classs.isAssignableFrom(Double.class)) {
			return true;
		}
		return false;
	}

	/**
	 * Converts by parsing value.toString() as the matched type, so the text must fit that type.
	 * For example, Long 70000 aimed at a short field throws NumberFormatException because 70000 is
	 * out of the short range.
	 */
	private static Object getNumber(Class classs, Object value) throws Exception {
		if (classs.isAssignableFrom(short.class)) {
			return Short.valueOf(value.toString()).shortValue();
		} else if (classs.isAssignableFrom(int.class)) {
			return Integer.valueOf(value.toString()).intValue();
		} else if (classs.isAssignableFrom(long.class)) {
			return Long.valueOf(value.toString()).longValue();
		} else if (classs.isAssignableFrom(float.class)) {
			return Float.valueOf(value.toString()).floatValue();
		} else if (classs.isAssignableFrom(double.class)) {
			return Double.valueOf(value.toString()).doubleValue();
		} else if (classs.isAssignableFrom(Short.class)) {
			return Short.valueOf(value.toString());
		} else if (classs.isAssignableFrom(Integer.class)) {
			return Integer.valueOf(value.toString());
		} else if (classs.isAssignableFrom(Long.class)) {
			return Long.valueOf(value.toString());
		} else if (classs.isAssignableFrom(Float.class)) {
			return Float.valueOf(value.toString());
		} else if (classs.isAssignableFrom(Double.class)) {
			return Double.valueOf(value.toString());
		}
		throw new Exception("Number not found");
	}

	/**
	 * Turns a collection of boxed values into a primitive array whose element type is chosen from
	 * the first element. A collection whose first element is a String is instead taken as a Base64
	 * byte array, decoded into a byte[].
	 */
	private static Object toPrimitiveArray(Collection wrapperCollection)
			throws Exception {

		Object toReturn = null;

		if (wrapperCollection == null) {
			throw new Exception("wrapperCollection cannot be null");
		}
		Object[] wrapperArray = wrapperCollection.toArray();
		// An empty collection leaves toReturn null: the loop below does nothing and null is
		// returned. Callers then leave the field unset.
		if (wrapperArray.length > 0) {
			Object wrapper = wrapperArray[0];
			if (wrapper instanceof Boolean)
				toReturn = new boolean[wrapperArray.length];
			else if (wrapper instanceof Character)
				toReturn = new char[wrapperArray.length];
			else if (wrapper instanceof Byte)
				toReturn = new byte[wrapperArray.length];
			else if (wrapper instanceof Short)
				toReturn = new short[wrapperArray.length];
			else if (wrapper instanceof Integer)
				toReturn = new int[wrapperArray.length];
			else if (wrapper instanceof Long)
				toReturn = new long[wrapperArray.length];
			else if (wrapper instanceof Float)
				toReturn = new float[wrapperArray.length];
			else if (wrapper instanceof Double)
				toReturn = new double[wrapperArray.length];
			else if (wrapper instanceof String) {
				// a string element is a base64 encoded byte array
				byte[] tempbytearr = Base64.decodeBase64((String) wrapper);
				ArrayList<Byte> arraylist = new ArrayList<Byte>();
				for (byte b : tempbytearr) {
					arraylist.add(b);
				}
				// The decoded bytes replace the original collection, so the copy loop below fills
				// the byte[] from them and ignores any further strings.
				wrapperCollection = (Collection<Byte>) arraylist;
				toReturn = new byte[tempbytearr.length];
			}
		}

		int i = 0;
		for (Object wrapper : wrapperCollection) {
			// Array.set unwraps each value into the primitive slot. Every element must be of a
			// wrapper type the slot can take, or the call throws IllegalArgumentException.
			Array.set(toReturn, i++, wrapper);
		}

		return toReturn;
	}

	/**
	 * Takes the text after the last underscore. Example: "_duplicate_reference_3" gives "3", which
	 * matches the quoted classReferenceId "3" stored as a key in processedObjectsMap.
	 */
	private static String extractDuplicateReference(
			String duplicateReferenceString) {
		String[] splits = duplicateReferenceString.split("_");
		return splits[splits.length - 1];
	}

	/**
	 * Populates an existing object from text produced by toJSON. Each field value is converted by
	 * token type and set through setters. Nested objects, maps and arrays are handed to the
	 * helpers below, which consume their tokens from the same parser. The thread's
	 * processedObjectsMap must already exist.
	 */
	public static void fromJSON(String json, JSONable objectToPopulate)
			throws Exception {

		if (objectToPopulate == null) {
			throw new Exception("objectToPopulate cannot be null");
		}

		Field[] fieldsToPopulate = getFields(objectToPopulate.getClass());

		JsonFactory f = new JsonFactory();
		JsonParser jp = f.createParser(json);
		// The first token is the opening brace and the second is the first field name, which must
		// be className.
		JsonToken jToken = jp.nextToken();
		jToken = jp.nextToken();
		// i counts tokens, not fields. Only i == 0, the first token after the brace, is checked
		// for the className rule.
		int i = 0;
		while (jToken != JsonToken.END_OBJECT) {
			if (jToken == JsonToken.FIELD_NAME) {
				String fieldName = jp.getCurrentName();
				if (i == 0) {
					// this has to be the first field.
					if (fieldName == null || !fieldName.equals("className")) {
						throw new Exception("first attribute of a Json object should be className");
					}
				}

				// special handling for extracting classname
				if (fieldName != null && fieldName.equals("className")) {
					// Three tokens are read here: the className value, the classReferenceId field
					// name, and its value. The loop's own nextToken then lands on the next real
					// field name.
					jp.nextToken();
					String className = jp.getText();

					jp.nextToken();
					String classRefFieldName = jp.getCurrentName();
					if (classRefFieldName != null
							&& !classRefFieldName.equals("classReferenceId")) {
						throw new Exception("second attribute of a Json object should be classReferenceId");
					}
					jp.nextToken();
					String referenceId = jp.getText();
					HashMap processedObjectsMap = (HashMap) ThreadUtils
							.getThreadVariable("processedObjectsMap");
					// The target is registered under its reference id before its fields are read,
					// so back-references to it inside its own fields resolve to this same
					// instance.
					processedObjectsMap.put(referenceId, objectToPopulate);

					// The className in the text must equal the runtime class name of
					// objectToPopulate exactly. A subclass or superclass name is rejected.
					if (className == null
							|| !className.equals(objectToPopulate.getClass()
									.getName())) {
						throw new Exception("input json ("
								+ className
								+ ") doesn't match with objectToPopulate's class "
								+ objectToPopulate.getClass().getName());
					}
				} else {
					jToken = jp.nextToken();
					// get the field object to be populated
					Field field = findMatchingField(fieldsToPopulate, fieldName);
					if (field == null) {
						throw new Exception("field in JSON ("
								+ fieldName
								+ ") not found in object ("
								+ objectToPopulate.getClass().getName() + ")");
					}

					if (jToken == JsonToken.VALUE_STRING) {
						String value = jp.getText();

						if (value != null
								&& value.trim().indexOf(DUPLICATE_JSON_STRING) >= 0) {
							HashMap processedObjectsMap = (HashMap) ThreadUtils
									.getThreadVariable("processedObjectsMap");
							String duplicateReference = extractDuplicateReference(value);
							Object duplicateObject = processedObjectsMap
									.get(duplicateReference);
							System.out
									.println("WARN : duplicate encountered (field ("
											+ fieldName
											+ "), reference ("
											+ duplicateReference
											+ ") value("
											+ duplicateObject + ")).. fitting the duplicate.");
							setFieldValue(field, objectToPopulate, duplicateObject);
							// The next token is fetched here because the continue skips the loop's
							// own advance and the i++.
							jToken = jp.nextToken();
							continue;
						}
						if (Streamable.class.isAssignableFrom(field.getType())) {
							// For Streamable fields, the string's bytes in the platform default
							// charset go to consumeStream(byte[]) on the object being populated,
							// not on the field's value.
							Method consumeStreamMethod = objectToPopulate
									.getClass().getMethod("consumeStream", byte[].class);
							consumeStreamMethod.invoke(objectToPopulate,
									new Object[] { value.getBytes() });
						} else {
							// String and byte[] fields are handed over as they are. setFieldValue
							// decodes the Base64 text for byte[] fields.
							if (String.class.isAssignableFrom(field.getType())) {
								setFieldValue(field, objectToPopulate, value);
							} else {
								if (byte[].class.isAssignableFrom(field.getType())) {
									setFieldValue(field, objectToPopulate, value);
								} else {
									try {
										// A setter that accepts String takes the raw text. Without
										// one, the catch below tries Double, Long, boolean and
										// date in turn; any exception, including one thrown by the
										// setter itself, moves on to the next type.
										Method stringSetterMethod = findMatchingSetterMethod(
												objectToPopulate, field.getName(),
												String.class);
										if (stringSetterMethod != null) {
											stringSetterMethod.invoke(
													objectToPopulate, value);
										}
									} catch (Exception e) {
										// no String setter, trying other matching types
										try {

											// Example: "5" for an int field first becomes Double
											// 5.0. getNumber then fails on "5.0", so the Long
											// branch sets Long 5, which converts to Integer 5.
											Double.parseDouble(value);
											setFieldValue(field, objectToPopulate,
													Double.valueOf(value));

										} catch (Exception ee) {
											try {

												Long.parseLong(value);
												setFieldValue(field, objectToPopulate,
														Long.valueOf(value));

											} catch (Exception eee) {
												try {
													// Only "true" or "false", ignoring case and
													// surrounding spaces, counts as a boolean. Any other
													// text falls through to the date attempt.
													if (!value.trim()
															.toLowerCase()
															.equals("true")
															&& !value.trim()
																	.toLowerCase()
																	.equals("false")) {
														throw new Exception(
																"not a bool");
													}
													boolean bool = Boolean
															.parseBoolean(value);
													setFieldValue(field,
															objectToPopulate, bool);
												} catch (Exception eeee) {
													// setter method doesn't exist..
													// it couldnt be Boolean so try
													// date
													try {
														if (value.indexOf("new Date(") < 0) {
															throw new Exception(
																	"not date");
														}
														// The epoch value lies between the first "(" and the
														// last character. Example: "new Date(1500)" gives
														// "1500", so the date is set to 1500 ms. Only when
														// every attempt fails does the exception below name
														// the field and class.
														String timeSinceEpoch = value
																.substring(
																		value.indexOf("(") + 1,
																		value.length() - 1);
														java.util.Date date = new java.util.Date();
														date.setTime(Long
																.parseLong(timeSinceEpoch));
														setFieldValue(field,
																objectToPopulate, date);
													} catch (Exception eeeee) {
														throw new Exception(
																"The string value ("
																		+ value
																		+ ") coming with json field ("
																		+ field
																		+ ") doesn't have a setter method in ("
																		+ objectToPopulate
																				.getClass()
																				.getName()
																		+ ")");
													}
												}
											}
										}
									}
								}
							}
						}
					}
					if (jToken == JsonToken.VALUE_TRUE) {
						// Booleans pass as Boolean objects and reflection unboxes them for a
						// boolean setter. The checks below are separate ifs, so exactly one
						// matching token type applies.
						setFieldValue(field, objectToPopulate, Boolean.valueOf(true));
					}
					if (jToken == JsonToken.VALUE_FALSE) {
						setFieldValue(field, objectToPopulate, Boolean.valueOf(false));
					}
					if (jToken == JsonToken.VALUE_NULL) {
						// null values leave the field untouched
					}
					// Floating-point tokens arrive as Double and integer tokens as Long.
					// setFieldValue then narrows them to the field's numeric type by reparsing
					// their text.
					if (jToken == JsonToken.VALUE_NUMBER_FLOAT) {
						setFieldValue(field, objectToPopulate, Double.valueOf(jp.getText()));
					}
					if (jToken == JsonToken.VALUE_NUMBER_INT) {
						setFieldValue(field, objectToPopulate, Long.valueOf(jp.getText()));
					}
					if (jToken == JsonToken.START_OBJECT
							|| jToken == JsonToken.VALUE_EMBEDDED_OBJECT) {
						Object embeddedObject = null;
						// Map-typed fields are read by processFromJsonMap and all other fields by
						// processFromJsonEmbeddedObject. Both start with the parser on the opening
						// brace and end on the matching closing brace.
						if (Map.class.isAssignableFrom(field.getType())) {
							embeddedObject = processFromJsonMap(jp);
						} else {
							embeddedObject = processFromJsonEmbeddedObject(jp);
						}
						// A null result, from an empty className, leaves the field unset. A built
						// object must be assignable to the field's declared type.
						if (embeddedObject != null) {
							if (field.getType().isAssignableFrom(
									embeddedObject.getClass())) {
								setFieldValue(field, objectToPopulate, embeddedObject);
							} else {
								throw new Exception("embedded object's class ("
										+ field.getType().getName()
										+ ") is not assignable from field class ("
										+ embeddedObject.getClass().getName() + ")");
							}
						}
					}
					if (jToken == JsonToken.START_ARRAY) {
						Object array = processFromJsonArray(jp);
						// Arrays of wrapper types come back as a Collection. For a primitive
						// component field such as int[], they are converted so the assignability
						// check sees an int[].
						if (field.getType().getComponentType() != null
								&& field.getType().getComponentType().isPrimitive()
								&& array instanceof Collection) {
							array = toPrimitiveArray((Collection) array);
						}
						if (array != null) {
							if (field.getType().isAssignableFrom(array.getClass())) {
								setFieldValue(field, objectToPopulate, array);
							} else {
								throw new Exception("Array's class ("
										+ field.getType().getName()
										+ ") is not assignable from field class ("
										+ array.getClass().getName() + ")");
							}
						}
					}

				}
			}
			// Nested helpers have already consumed their closing token, so the END_OBJECT that
			// ends this loop belongs to the top object.
			jToken = jp.nextToken();
			i++;
		}

	}

	/**
	 * Builds a new object from the class named in its className entry, using the no-argument
	 * constructor, and fills its fields just as fromJSON does. Entry is with the parser on the
	 * opening brace. Returns null when className is empty and no other fields follow.
	 */
	private static Object processFromJsonEmbeddedObject(JsonParser jp)
			throws Exception {
		Object toReturn = null;
		JsonToken jToken = jp.nextToken();
		int i = 0;
		Field[] fieldsToPopulate = null;

		while (jToken != JsonToken.END_OBJECT) {
			if (jToken == JsonToken.FIELD_NAME) {
				String fieldName = jp.getCurrentName();
				if (i == 0) {
					// this has to be the first field.
					if (fieldName == null || !fieldName.equals("className")) {
						throw new Exception("first attribute of an embedded Json object should be className");
					}
				}

				// special handling for extracting classname
				if (fieldName != null && fieldName.equals("className")) {
					jp.nextToken();
					String className = jp.getText();

					jp.nextToken();
					String classRefFieldName = jp.getCurrentName();
					if (classRefFieldName != null
							&& !classRefFieldName.equals("classReferenceId")) {
						throw new Exception("second attribute of a Json object should be classReferenceId");
					}
					jp.nextToken();
					String referenceId = jp.getText();
					HashMap processedObjectsMap = (HashMap) ThreadUtils
							.getThreadVariable("processedObjectsMap");
					if (className != null && !className.trim().equals("")) {
						toReturn = Class.forName(className).newInstance();
						// Registering before population lets fields further down point back to
						// this object through a duplicate reference.
						processedObjectsMap.put(referenceId, toReturn);
						if (toReturn instanceof Map) {
							// When the named class is a Map, the remaining entries go into it as
							// key/value pairs and this method returns immediately. The helper
							// consumes up to the closing brace.
							processFromJsonMapFromEmbeddedObject(jp, (Map) toReturn);
							return toReturn;
						} else {
							fieldsToPopulate = getFields(toReturn.getClass());
						}
					}
				} else {
					jToken = jp.nextToken();
					// get the field object to be populated
					if (toReturn == null) {
						throw new Exception("Embedded object could not be constructed");
					}
					if (fieldsToPopulate == null || fieldsToPopulate.length == 0) {
						throw new Exception("Embedded Object (" + toReturn.getClass().getName() + ") does not have any fields to populate");
					}
					Field field = findMatchingField(fieldsToPopulate, fieldName);
					if (field == null) {
						throw new Exception("field in JSON (" + fieldName + ") not found in object (" + toReturn.getClass().getName() + ")");
					}

					// String values follow the same duplicate, Streamable, String, byte[] and
					// fallback order as in fromJSON, applied to the newly built object.
					if (jToken == JsonToken.VALUE_STRING) {
						String value = jp.getText();
						if (value != null
								&& value.trim().indexOf(DUPLICATE_JSON_STRING) >= 0) {
							HashMap processedObjectsMap = (HashMap) ThreadUtils
									.getThreadVariable("processedObjectsMap");
							String duplicateReference = extractDuplicateReference(value);
							Object duplicateObject = processedObjectsMap
									.get(duplicateReference);
							System.out
									.println("WARN : duplicate encountered (field ("
											+ fieldName
											+ "), reference ("
											+ duplicateReference
											+ ") value("
											+ duplicateObject + ")).. fitting the duplicate.");
							setFieldValue(field, toReturn, duplicateObject);
							jToken = jp.nextToken();
							continue;
						}
						if (Streamable.class.isAssignableFrom(field.getType())) {
							Method consumeStreamMethod = toReturn.getClass()
									.getMethod("consumeStream");
							consumeStreamMethod.invoke(toReturn,
									new Object[] { value.getBytes() });
						} else {
							if (String.class.isAssignableFrom(field.getType())) {
								setFieldValue(field, toReturn, value);
							} else {
								if (byte[].class.isAssignableFrom(field.getType())) {
									setFieldValue(field, toReturn, value);
								} else {
									try {
										Method stringSetterMethod = findMatchingSetterMethod(
												toReturn, field.getName(), String.class);
										if (stringSetterMethod != null) {
											stringSetterMethod.invoke(toReturn, value);
										}
									} catch (Exception e) {
										// no String setter, trying other matching types
										try {

											Double.parseDouble(value);
											setFieldValue(field, toReturn, Double.valueOf(value));

										} catch (Exception ee) {
											try {

												Long.parseLong(value);
												setFieldValue(field, toReturn, Long.valueOf(value));

											} catch (Exception eee) {
												try {
													if (!value.trim().toLowerCase().equals("true")
															&& !value.trim().toLowerCase()
																	.equals("false")) {
														throw new Exception("not a bool");
													}
													boolean bool = Boolean.parseBoolean(value);
													setFieldValue(field, toReturn, bool);
												} catch (Exception eeee) {
													// setter method doesn't exist..
													// even boolean is not matching.. try date
													try {
														if (value.indexOf("new Date(") < 0) {
															throw new Exception("not date");
														}
														String timeSinceEpoch = value
																.substring(
																		value.indexOf("(") + 1,
																		value.length() - 1);
														java.util.Date date = new java.util.Date();
														date.setTime(Long
																.parseLong(timeSinceEpoch));
														setFieldValue(field, toReturn, date);
													} catch (Exception eeeee) {
														eeeee.printStackTrace();
														throw new Exception(
																"The string value ("
																		+ value
																		+ ") coming with json field ("
																		+ field
																		+ ") doesn't have a setter method in ("
																		+ toReturn.getClass()
																				.getName() + ")");
													}
												}
											}
										}
									}
								}
							}
						}
					}
					if (jToken == JsonToken.VALUE_TRUE) {
						setFieldValue(field, toReturn, Boolean.valueOf(true));
					}
					if (jToken == JsonToken.VALUE_FALSE) {
						setFieldValue(field, toReturn, Boolean.valueOf(false));
					}
					if (jToken == JsonToken.VALUE_NULL) {
						// null values leave the field untouched
					}
					if (jToken == JsonToken.VALUE_NUMBER_FLOAT) {
						setFieldValue(field, toReturn, Double.valueOf(jp.getText()));
					}
					if (jToken == JsonToken.VALUE_NUMBER_INT) {
						setFieldValue(field, toReturn, Long.valueOf(jp.getText()));
					}
					if (jToken == JsonToken.START_OBJECT
							|| jToken == JsonToken.VALUE_EMBEDDED_OBJECT) {
						Object embeddedObject = null;
						if (Map.class.isAssignableFrom(field.getType())) {
							embeddedObject = processFromJsonMap(jp);
						} else {
							embeddedObject = processFromJsonEmbeddedObject(jp);
						}
						if (embeddedObject != null) {
							if (field.getType().isAssignableFrom(
									embeddedObject.getClass())) {
								setFieldValue(field, toReturn, embeddedObject);
							} else {
								throw new Exception("embedded object's class ("
										+ field.getType().getName()
										+ ") is not assignable from field class ("
										+ embeddedObject.getClass().getName() + ")");
							}
						}
					}
					if (jToken == JsonToken.START_ARRAY) {
						Object array = processFromJsonArray(jp);
						if (field.getType().getComponentType() != null
								&& field.getType().getComponentType().isPrimitive()
								&& array instanceof Collection) {
							array = toPrimitiveArray((Collection) array);
						}
						if (array != null) {
							if (field.getType().isAssignableFrom(array.getClass())) {
								setFieldValue(field, toReturn, array);
							} else {
								throw new Exception("Field class ("
										+ field.getType().getName()
										+ ") is not assignable from array class ("
										+ array.getClass().getName() + ")");
							}
						}
					}

				}
			}
			jToken = jp.nextToken();
			i++;
		}
		// The parser now rests on this object's closing brace, which the caller's loop steps past.
		return toReturn;
	}

	/**
	 * Fills an already created map with the entries that follow classReferenceId, up to the
	 * closing brace. Unlike bean fields, keys are not checked against anything.
	 */
	@SuppressWarnings("unchecked")
	private static void processFromJsonMapFromEmbeddedObject(JsonParser jp,
			Map objectToPopulate) throws Exception {
		JsonToken jToken = jp.nextToken();
		while (jToken != JsonToken.END_OBJECT) {
			if (jToken == JsonToken.FIELD_NAME) {
				String fieldName = jp.getCurrentName();

				jToken = jp.nextToken();

				if (jToken == JsonToken.VALUE_STRING) {
					String value = jp.getText();
					if (value != null
							&& value.trim().indexOf(DUPLICATE_JSON_STRING) >= 0) {
						HashMap processedObjectsMap = (HashMap) ThreadUtils
								.getThreadVariable("processedObjectsMap");
						String duplicateReference = extractDuplicateReference(value);
						Object duplicateObject = processedObjectsMap
								.get(duplicateReference);
						System.out
								.println("WARN : duplicate encountered (field ("
										+ fieldName
										+ "), reference (" + duplicateReference + ") value(" + duplicateObject + ")).. .. fitting the duplicate..");
						objectToPopulate.put(fieldName, duplicateObject);
						jToken = jp.nextToken();
						continue;
					}

					// Scalars are stored as text, and so are booleans and numbers below, e.g.
					// "true" or "3.5". Null values are stored under their keys as null.
					objectToPopulate.put(fieldName, value);

				}
				if (jToken == JsonToken.VALUE_TRUE) {
					objectToPopulate.put(fieldName, "true");
				}
				if (jToken == JsonToken.VALUE_FALSE) {
					objectToPopulate.put(fieldName, "false");
				}
				if (jToken == JsonToken.VALUE_NULL) {
					objectToPopulate.put(fieldName, null);
				}
				if (jToken == JsonToken.VALUE_NUMBER_FLOAT) {
					objectToPopulate.put(fieldName, jp.getText());
				}
				if (jToken == JsonToken.VALUE_NUMBER_INT) {
					objectToPopulate.put(fieldName, jp.getText());
				}
				if (jToken == JsonToken.START_OBJECT
						|| jToken == JsonToken.VALUE_EMBEDDED_OBJECT) {
					// Nested objects go through processFromJsonMap, which builds a map or a bean
					// depending on the className they carry.
					Object embeddedObject = processFromJsonMap(jp);
					objectToPopulate.put(fieldName, embeddedObject);
				}
				if (jToken == JsonToken.START_ARRAY) {
					Object array = processFromJsonArray(jp);
					objectToPopulate.put(fieldName, array);
				}
			}
			jToken = jp.nextToken();
		}
	}
	
	/**
	 * The set holds the Class.getName forms of wrapper-type arrays, such as
	 * "[Ljava.lang.Integer;". It is filled once at class initialization.
	 */
	private static final Set<String> WRAPPER_TYPES = getWrapperArrayTypes();
	private static boolean isWrapperArrayType(Class<?> clazz ) {
		return WRAPPER_TYPES.contains(clazz.getName());
	}
	/**
	 * Parses one numeric token into the element type of a wrapper array. Example: class Integer[]
	 * with text "7" gives "java.lang.Integer" after stripping the name, then Integer 7. Text that
	 * does not fit, such as "2.5" for Integer, throws NumberFormatException.
	 */
	private static Object getWrapper(Class<?> clazz, String value) throws Exception{
		String wrapperClass = null;
		for ( String className : WRAPPER_TYPES){
			if (className.equals(clazz.getName())){
				// strip the leading "[L" and the trailing ";"
				wrapperClass = className.substring(2, className.length() - 1);
				break;
			}
		}
		if (wrapperClass == null)
			throw new Exception("Wrapper class not found for " + clazz.getName());
		if ( wrapperClass.equals("java.lang.Boolean") ) {
			return Boolean.parseBoolean( value );
        }
        else if ( wrapperClass.equals("java.lang.Character") ) {
            // Character takes only the first character of the token text, so "65" gives '6'.
            return value.charAt(0);
        }
        else if ( wrapperClass.equals("java.lang.Byte") ) {
            return Byte.parseByte( value );
        }
        else if ( wrapperClass.equals("java.lang.Short") ) {
            return Short.parseShort( value );
        }
        else if ( wrapperClass.equals("java.lang.Integer") ) {
            return Integer.parseInt( value );
        }
        else if ( wrapperClass.equals("java.lang.Long") ) {
            return Long.parseLong( value );
        }
        else if ( wrapperClass.equals("java.lang.Float") ) {
            return Float.parseFloat( value );
        }
        else if ( wrapperClass.equals("java.lang.Double") ) {
            return Double.parseDouble( value );
        }
        else {
            throw new Exception("Could not convert ("+ value+") for wrapper (" + wrapperClass + ")");
        }
	}
	
	   /**
	    * Void[] is in the set, so such arrays are handled as wrapper arrays. A numeric element for
	    * them reaches the final else in getWrapper and throws.
	    */
	   private static Set getWrapperArrayTypes() {
	        Set ret = new HashSet();
	        ret.add( "[L" + Boolean.class.getName() + ";" );
	        ret.add( "[L" + Character.class.getName() + ";" );
	        ret.add( "[L" + Byte.class.getName() + ";" );
	        ret.add( "[L" + Short.class.getName() + ";" );
	        ret.add( "[L" + Integer.class.getName() + ";" );
	        ret.add( "[L" + Long.class.getName() + ";" );
	        ret.add( "[L" + Float.class.getName() + ";" );
	        ret.add( "[L" + Double.class.getName() + ";" );
	        ret.add( "[L" + Void.class.getName() + ";" );
	        return ret;
	    }

	/**
	 * Reads one array written by processArray and starts right after the opening bracket. Wrapper
	 * arrays come back as an ArrayList of boxed values. Other array types come back as a typed
	 * array, and collection types as a new instance of the named class. Null elements are not
	 * added.
	 */
	@SuppressWarnings("unchecked")
	private static Object processFromJsonArray(JsonParser jp) throws Exception {
		Collection toReturn = null;
		JsonToken jToken = jp.nextToken();
		int i = 0;
		Class arrayClass = null;
		boolean isWrapperArray = false;
		while (jToken != JsonToken.END_ARRAY) {
			// The first token is taken as the class name whatever its type. Class.forName accepts
			// array names such as "[Ljava.lang.String;".
			if (i == 0) {
				// this is className
				String arrayClassName = jp.getText();
				arrayClass = Class.forName(arrayClassName);
				// Wrapper arrays and other arrays are both gathered in an ArrayList first. Only
				// wrapper arrays parse numbers through getWrapper.
				if ( isWrapperArrayType( arrayClass ) ) {
					toReturn = new ArrayList();
					isWrapperArray = true;
				}
				else if ( arrayClass.isArray() ) {
					// other arrays, e.g. String[], are gathered in a list and turned into their class at the end
					toReturn = new ArrayList();
				}
				else {
					// Collection classes need a public no-argument constructor and must implement
					// Collection, or the cast fails.
					toReturn = (Collection) Class.forName(
							arrayClassName).newInstance();
				}
				if (toReturn == null) {
					throw new Exception("array object could not be constructed");
				}
			} else {
				if (toReturn == null) {
					throw new Exception("Embedded object could not be constructed");
				}

				if (jToken == JsonToken.VALUE_STRING) {
					String value = jp.getText();
					if (value != null
							&& value.trim().indexOf(DUPLICATE_JSON_STRING) >= 0) {
						HashMap processedObjectsMap = (HashMap) ThreadUtils
								.getThreadVariable("processedObjectsMap");
						String duplicateReference = extractDuplicateReference(value);
						Object duplicateObject = processedObjectsMap
								.get(duplicateReference);
						System.out
								.println("WARN : duplicate encountered (reference (" + duplicateReference + ") value(" + duplicateObject + ")).. .. fitting the duplicate..");
						toReturn.add(duplicateObject);
						jToken = jp.nextToken();
						continue;
					}
					toReturn.add(value);
				}
				if (jToken == JsonToken.VALUE_TRUE) {
					// Boolean tokens are added as Boolean whether or not the array is a wrapper
					// array, so a Boolean[] does not go through getWrapper.
					toReturn.add(true);
				}
				if (jToken == JsonToken.VALUE_FALSE) {
					toReturn.add(false);
				}
				if (jToken == JsonToken.VALUE_NULL) {
					// null elements are skipped
				}
				if (jToken == JsonToken.VALUE_NUMBER_FLOAT) {
					// In a wrapper array, numbers take the element type: for "[Ljava.lang.Short;",
					// 3 becomes Short 3. Elsewhere floats become Double and integers Long.
					if ( isWrapperArray ){
						toReturn.add( getWrapper(arrayClass, jp.getText()));
					}
					else
						toReturn.add(Double.parseDouble(jp.getText()));
				}
				if (jToken == JsonToken.VALUE_NUMBER_INT) {
					if ( isWrapperArray ){
						toReturn.add( getWrapper(arrayClass, jp.getText()));
					}
					else
						toReturn.add(Long.parseLong(jp.getText()));
				}
				if (jToken == JsonToken.START_OBJECT
						|| jToken == JsonToken.VALUE_EMBEDDED_OBJECT) {
					// Object elements always go through processFromJsonMap, which returns a map or
					// a bean according to their className.
					Object embeddedObject = processFromJsonMap(jp);
					toReturn.add(embeddedObject);
				}
				if (jToken == JsonToken.START_ARRAY) {
					Object array = processFromJsonArray(jp);
					toReturn.add(array);
				}

			}
			jToken = jp.nextToken();
			i++;
		}

		// For a non-wrapper array class, the list is copied into an array of the component type,
		// e.g. String[]. An element of another type makes toArray throw ArrayStoreException.
		if (arrayClass != null && arrayClass.isArray() && !isWrapperArray) {
			return toReturn.toArray((Object[]) Array.newInstance(arrayClass.getComponentType(), toReturn.size()));
		}
		return toReturn;
	}

	/**
	 * Reads one object whose class is given by its className entry, starting with the parser on
	 * the opening brace. For a Map class, the following iterations store entries with scalars as
	 * text. For any other class, processFromJsonEmbeddedObjectFromMapper fills it and this method
	 * returns at once.
	 */
	@SuppressWarnings("unchecked")
	private static Object processFromJsonMap(JsonParser jp) throws Exception {
		Object toReturn = null;
		JsonToken jToken = jp.nextToken();
		int i = 0;
		while (jToken != JsonToken.END_OBJECT) {
			if (jToken == JsonToken.FIELD_NAME) {
				String fieldName = jp.getCurrentName();
				if (i == 0) {
					// this has to be the first field.
					if (fieldName == null || !fieldName.equals("className")) {
						throw new Exception("first attribute of an embedded Json object should be className");
					}
				}

				// special handling for extracting classname
				if (fieldName != null && fieldName.equals("className")) {
					jp.nextToken();
					String className = jp.getText();

					jp.nextToken();
					String classRefFieldName = jp.getCurrentName();
					if (classRefFieldName != null
							&& !classRefFieldName.equals("classReferenceId")) {
						throw new Exception("second attribute of a Json object should be classReferenceId");
					}
					jp.nextToken();
					String referenceId = jp.getText();
					HashMap processedObjectsMap = (HashMap) ThreadUtils
							.getThreadVariable("processedObjectsMap");
					if (className != null && !className.trim().equals("")) {
						// The instance is created through its no-argument constructor and
						// registered under its reference id before any of its contents are read.
						toReturn = Class.forName(className).newInstance();
						processedObjectsMap.put(referenceId, toReturn);
						if (toReturn instanceof Map) {
							// map entries are read by the following iterations
						} else {
							processFromJsonEmbeddedObjectFromMapper(jp, toReturn);
							return toReturn;
						}
					}
				} else {
					// Reached only for map entries. A non-map instance has already returned, and
					// an empty className leaves toReturn null, which throws below.
					jToken = jp.nextToken();

					// get the field object to be populated
					if (toReturn == null) {
						throw new Exception("Embedded object could not be constructed");
					}

					// Strings are checked for the duplicate marker first; otherwise the raw text
					// is stored. Numbers and booleans below are also stored as their token text.
					if (jToken == JsonToken.VALUE_STRING) {
						String value = jp.getText();
						if (value != null
								&& value.trim().indexOf(DUPLICATE_JSON_STRING) >= 0) {
							HashMap processedObjectsMap = (HashMap) ThreadUtils
									.getThreadVariable("processedObjectsMap");
							String duplicateReference = extractDuplicateReference(value);
							Object duplicateObject = processedObjectsMap
									.get(duplicateReference);
							System.out
									.println("WARN : duplicate encountered (field ("
											+ fieldName
											+ "), reference ("
											+ duplicateReference
											+ ") value("
											+ duplicateObject + ")).. .. fitting the duplicate..");
							((Map) toReturn).put(fieldName, duplicateObject);
							jToken = jp.nextToken();
							continue;
						}
						((Map) toReturn).put(fieldName, value);
					}
					if (jToken == JsonToken.VALUE_TRUE) {
						((Map) toReturn).put(fieldName, "true");
					}
					if (jToken == JsonToken.VALUE_FALSE) {
						((Map) toReturn).put(fieldName, "false");
					}
					if (jToken == JsonToken.VALUE_NULL) {
						((Map) toReturn).put(fieldName, null);
					}
					if (jToken == JsonToken.VALUE_NUMBER_FLOAT) {
						((Map) toReturn).put(fieldName, jp.getText());
					}
					if (jToken == JsonToken.VALUE_NUMBER_INT) {
						((Map) toReturn).put(fieldName, jp.getText());
					}
					if (jToken == JsonToken.START_OBJECT
							|| jToken == JsonToken.VALUE_EMBEDDED_OBJECT) {
						Object embeddedObject = processFromJsonMap(jp);
						((Map) toReturn).put(fieldName, embeddedObject);
					}
					if (jToken == JsonToken.START_ARRAY) {
						Object array = processFromJsonArray(jp);
						((Map) toReturn).put(fieldName, array);
					}
				}
			}
			jToken = jp.nextToken();
			i++;
		}

		return toReturn;
	}

	/**
	 * Fills the fields of a bean that processFromJsonMap has already created and registered. The
	 * parser starts just after the classReferenceId value, so no className check is repeated.
	 * Field handling matches processFromJsonEmbeddedObject, and the method returns once it has
	 * consumed the object's closing brace.
	 */
	private static void processFromJsonEmbeddedObjectFromMapper(JsonParser jp,
			Object objectToPopulate) throws Exception {

		if (objectToPopulate == null) {
			throw new Exception("objectToPopulate canot be null");
		}

		JsonToken jToken = jp.nextToken();
		Field[] fieldsToPopulate = getFields(objectToPopulate.getClass());

		while (jToken != JsonToken.END_OBJECT) {
			if (jToken == JsonToken.FIELD_NAME) {
				String fieldName = jp.getCurrentName();

				jToken = jp.nextToken();

				// get the field object to be populated
				if (fieldsToPopulate == null || fieldsToPopulate.length == 0) {
					throw new Exception(
							"Embedded Object ("
									+ objectToPopulate.getClass().getName()
									+ ") does not have any fields to populate");
				}
				// An entry whose name has no field in the class hierarchy throws.
				Field field = findMatchingField(fieldsToPopulate, fieldName);
				if (field == null) {
					throw new Exception("field in JSON ("
							+ fieldName
							+ ") not found in object ("
							+ objectToPopulate.getClass().getName() + ")");
				}

				if (jToken == JsonToken.VALUE_STRING) {
					String value = jp.getText();
					// Duplicate references are resolved from processedObjectsMap before any
					// type-based conversion is tried.
					if (value != null
							&& value.trim().indexOf(DUPLICATE_JSON_STRING) >= 0) {
						HashMap processedObjectsMap = (HashMap) ThreadUtils
								.getThreadVariable("processedObjectsMap");
						String duplicateReference = extractDuplicateReference(value);
						Object duplicateObject = processedObjectsMap
								.get(duplicateReference);
						System.out
								.println("WARN : duplicate encountered (field ("
										+ fieldName
										+ "), reference ("
										+ duplicateReference
										+ ") value("
										+ duplicateObject + ")).. .. fitting the duplicate..");
						setFieldValue(field, objectToPopulate, duplicateObject);
						jToken = jp.nextToken();
						continue;
					}

					if (Streamable.class.isAssignableFrom(field.getType())) {
						Method consumeStreamMethod = objectToPopulate
								.getClass().getMethod("consumeStream");
						consumeStreamMethod.invoke(objectToPopulate,
								new Object[] { value.getBytes() });
					} else {
						if (String.class.isAssignableFrom(field.getType())) {
							setFieldValue(field, objectToPopulate, value);
						} else {
							if (byte[].class.isAssignableFrom(field.getType())) {
								setFieldValue(field, objectToPopulate, value);
							} else {
								try {
									Method stringSetterMethod = findMatchingSetterMethod(objectToPopulate,
											field.getName(), String.class);
									if (stringSetterMethod != null) {
										stringSetterMethod.invoke(objectToPopulate,
												value);
									}
								} catch (Exception e) {
									// no String setter, trying other matching types
									try {
										// Same fallback order as in fromJSON: Double, then Long,
										// then boolean text, then "new Date(n)". An exception from
										// any setter call moves on to the next type.
										Double.parseDouble(value);
										setFieldValue(field, objectToPopulate,
												Double.valueOf(value));
									} catch (Exception ee) {
										try {
											Long.parseLong(value);
											setFieldValue(field, objectToPopulate,
													Long.valueOf(value));
										} catch (Exception eee) {
											try {
												if (!value.trim().toLowerCase()
														.equals("true")
														&& !value.trim()
																.toLowerCase()
																.equals("false")) {
													throw new Exception("not a bool");
												}
												boolean bool = Boolean.parseBoolean(value);
												setFieldValue(field, objectToPopulate,
														bool);
											} catch (Exception eeee) {
												// setter method doesn't exist..
												// even boolean is not matching.. try date
												try {
													if (value.indexOf("new Date(") < 0) {
														throw new Exception("not date");
													}
													String timeSinceEpoch = value
															.substring(
																	value.indexOf("(") + 1,
																	value.length() - 1);
													java.util.Date date = new java.util.Date();
													date.setTime(Long
															.parseLong(timeSinceEpoch));
													setFieldValue(field, objectToPopulate,
															date);
												} catch (Exception eeeee) {
													throw new Exception("The string value ("
															+ value
															+ ") coming with json field ("
															+ field
															+ ") doesn't have a setter method in ("
															+ objectToPopulate
																	.getClass()
																	.getName() + ")");
												}
											}
										}
									}
								}
							}
						}
					}
				}
				if (jToken == JsonToken.VALUE_TRUE) {
					setFieldValue(field, objectToPopulate, Boolean.valueOf(true));
				}
				if (jToken == JsonToken.VALUE_FALSE) {
					setFieldValue(field, objectToPopulate, Boolean.valueOf(false));
				}
				if (jToken == JsonToken.VALUE_NULL) {
					// null values leave the field untouched
				}
				if (jToken == JsonToken.VALUE_NUMBER_FLOAT) {
					setFieldValue(field, objectToPopulate, Double.valueOf(jp.getText()));
				}
				if (jToken == JsonToken.VALUE_NUMBER_INT) {
					setFieldValue(field, objectToPopulate, Long.valueOf(jp.getText()));
				}
				if (jToken == JsonToken.START_OBJECT
						|| jToken == JsonToken.VALUE_EMBEDDED_OBJECT) {
					Object embeddedObject = null;
					if (Map.class.isAssignableFrom(field.getType())) {
						// Map-typed fields start a new className-driven read, and other fields
						// start an embedded object read. The result must be assignable to the
						// field type.
						embeddedObject = processFromJsonMap(jp);
					} else {
						embeddedObject = processFromJsonEmbeddedObject(jp);
					}
					if (embeddedObject != null) {
						if (field.getType().isAssignableFrom(
								embeddedObject.getClass())) {
							setFieldValue(field, objectToPopulate, embeddedObject);
						} else {
							throw new Exception("field object's class ("
									+ field.getType().getName()
									+ ") is not assignable from embedded class ("
									+ embeddedObject.getClass().getName() + ")");
						}
					}
				}
				if (jToken == JsonToken.START_ARRAY) {
					Object array = processFromJsonArray(jp);
					// Collections of boxed values are turned into primitive arrays for fields such
					// as long[] before the type check.
					if (field.getType().getComponentType() != null
							&& field.getType().getComponentType().isPrimitive()
							&& array instanceof Collection) {
						array = toPrimitiveArray((Collection) array);
					}
					if (array != null) {
						if (field.getType().isAssignableFrom(array.getClass())) {
							setFieldValue(field, objectToPopulate, array);
						} else {
							throw new Exception("Field's class ("
									+ field.getType().getName()
									+ ") is not assignable from Array's class ("
									+ array.getClass().getName() + ")");
						}
					}
				}
			}
			jToken = jp.nextToken();
		}

	}

}
