/*
 * A chat peer identified by an id string plus a Type, which are the two values passed to native
 * code for every contact. Type is a fixed set of three singletons (User, Conference, SMS) that
 * register themselves in a static list, so fromInt can map native ints back to them. Two contacts
 * are equal only if both id and type match, so the same id as a User and as a Conference gives
 * distinct keys.
 */
package org.bralelix.rtu.im.core;

import java.util.Vector;

public class Contact {

	public static class Type {
		private final int mValue;
		private final String mStringValue;

		/**
		 * Must be initialized before the three constants below, because each constructor appends
		 * to it. Static fields initialize in textual order, so moving this line below them would
		 * leave it null when the first constructor runs.
		 */
		private static Vector<Contact.Type> values = new Vector<Contact.Type>();

		private Type(int value, String stringValue) {
			mValue = value;
			mStringValue = stringValue;
			values.addElement(this);
		}

		public static Contact.Type fromInt(int value) {
			for (int i = 0; i < values.size(); i++) {
				Contact.Type item = values.elementAt(i);
				if (item.toInt() == value)
					return item;
			}
			// Any value other than 0, 1 or 2 throws, unlike EventType.fromInt, which falls back to
			// Null.
			throw new RuntimeException("ContactType not found [" + value + "]");
		}

		public String toString() {
			return mStringValue;
		}

		public int toInt() {
			return mValue;
		}

		public static Contact.Type User = new Contact.Type(0, "User");
		public static Contact.Type Conference = new Contact.Type(1, "Conference");
		public static Contact.Type SMS = new Contact.Type(2, "SMS");
	}
	
	private Type mContactType;
	private String mContactId;
	
	/**
	 * A contact made from an id alone is of type User.
	 */
	public Contact(String contactId) {
		this(contactId, Type.User);
	}
	
	public Contact(String contactId, Type type) {
		setId(contactId);
		setType(type);
	}
	
	public Type getType() {
		return mContactType;
	}
	
	public String getNativeContactId() {
		return mContactId;
	}
	
	public int getNativeContactType() {
		return getType().toInt();
	};
	
	public void setType(Type type) {
		mContactType = type;
	}
	
	public void setId(String id) {
		mContactId = id;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Contact contact = (Contact) o;

		// A null id makes equals and hashCode throw a NullPointerException.
		if (!mContactId.equals(contact.mContactId)) return false;
		// Reference comparison is enough because Type has a private constructor and only the three
		// static instances exist.
		return mContactType == contact.mContactType;

	}

	@Override
	public int hashCode() {
		int result = mContactId.hashCode();
		result = 31 * result + mContactType.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "Contact{" +
				"mContactId='" + mContactId + '\'' +
				", mContactType=" + mContactType +
				'}';
	}
}
