package ru.bralelix.rtuclient.common;

import android.os.Bundle;

/**
 * Generic handler of a simple value
 * 
 */
public abstract class Attribute<T> {

	/**
	 * Name of the attribute.
	 */
	private final String mName;

	/**
	 * Value of the attribute.
	 */
	private T mValue;
	
	/**
	 * Integer specialization of Attribute.
	 */
	public static class IntAttribute extends Attribute<Integer> {
		public IntAttribute(String name) {
			this(name, null);
		}

		public IntAttribute(String name, Integer value) {
			super(name, value);
		}
	}

	/**
	 * String specialization of Attribute.
	 */
	public static class StringAttribute extends Attribute<String> {
		public StringAttribute(String name) {
			this(name, null);
		}

		public StringAttribute(String name, String value) {
			super(name, value);
		}
	}

	/**
	 * Builds a Attribute Object with an initial value.
	 * 
	 * @param name Name of the attribute
	 * @param value Initial value of the attribute
	 */
	public Attribute(String name, T value) {
		mName = name;
		mValue = value;
	}

	/**
	 * Builds Attribute object (has a null value initially).
	 * 
	 * @param name
	 * Name of the attribute
	 */
	public Attribute(String name) {
		this(name, null);
	}

	/**
	 * Write into the given bundle a map containing this attribute.
	 * 
	 * @param bundle
	 *            Bundle to be initialized
	 */
	public void putIntoBundle(Bundle bundle) {
		// A null bundle is ignored without error.
		if (bundle != null) {
			// Always stored as a string, even for IntAttribute, so readers must use getString with
			// this name.
			bundle.putString(mName, getStringValue());
		}
	}

	/**
	 * Get name attribute.
	 * @return Name
	 */
	final public String getName() {
		return mName;
	}

	/**
	 * Get the value as a string.
	 * @return Value as a string
	 */
	final public String getStringValue() {
		// String.valueOf turns an unset value into the text "null", not a null reference. An empty
		// attribute therefore writes "null" into the bundle.
		return String.valueOf(getValue());
	}
	
	/**
	 * Get the value as a generic type.
	 * @return Value as a generic type
	 */
	public T getValue() {
		return mValue;
	}

	/**
	 * Set a new value for the attribute.
	 * @param value New value for the attribute.
	 */
	protected void setValue(T value) {
		mValue = value;
	}
}
