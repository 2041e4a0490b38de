/*
 * Maps the native event codes to singleton EventType objects; there are 23 of them, numbered
 * consecutively from 0 (Null) to 22 (FileSent). Each constant registers itself in a static list
 * when created. fromInt searches that list linearly, so callers can compare the result with ==
 * against the constants. An unknown code gives Null instead of an exception, so a code the native
 * side adds but this list lacks is read as Null instead of stopping the poll loop.
 */
package org.bralelix.rtu.im.core;

import java.util.Vector;

public class EventType {

	private final int mValue;
	private final String mStringValue;

	/**
	 * Must stay above the constants: each constructor appends to it, and static fields initialize
	 * in textual order.
	 */
	private static Vector<EventType> values = new Vector<EventType>();

	private EventType(int value, String stringValue) {
		mValue = value;
		mStringValue = stringValue;
		values.addElement(this);
	}

	public static EventType fromInt(int value) {
		for (int i = 0; i < values.size(); i++) {
			EventType item = values.elementAt(i);
			if (item.mValue == value)
				return item;
		}
		// For example, fromInt(99) returns Null; so does fromInt(0), so the two cannot be told
		// apart.
		return Null;
	}

	public String toString() {
		return mStringValue;
	}

	/**
	 * Instances are created only here, through the private constructor, so == comparison works.
	 */
	public static EventType Null = new EventType(0, "Null");
	public static EventType Message = new EventType(1, "Message");
	public static EventType NewFile = new EventType(2, "NewFile");
	public static EventType FileTransferFinished = new EventType(3, "FileTransferFinished");
	public static EventType FileChunk = new EventType(4, "FileChunk");
	public static EventType NextChunk = new EventType(5, "NextChunk");
	public static EventType HistoryDownloaded = new EventType(6, "HistoryDownloaded");
	public static EventType ConfAdded = new EventType(7, "ConfAdded");
	public static EventType ConfRemoved = new EventType(8, "ConfRemoved");
	public static EventType ConfMember = new EventType(9, "ConfMember");
	public static EventType Online = new EventType(10, "Online");
	public static EventType Offline = new EventType(11, "Offline");
	public static EventType Typing = new EventType(12, "Typing");
	public static EventType ContactStatus = new EventType(13, "ContactStatus");
	public static EventType Location = new EventType(14, "Location");
	public static EventType MessageSent = new EventType(15, "MessageSent");
	public static EventType TransactionCompleted = new EventType(16, "TransactionCompleted");
	public static EventType LocationSent = new EventType(17, "LocationSent");
	public static EventType EventDeleted = new EventType(18, "EventDeleted");
	public static EventType HistoryRequested = new EventType(19, "HistoryRequested");
	public static EventType MessageMarkedAsRead = new EventType(20, "MessageMarkedAsRead");
    public static EventType HistoryBegin = new EventType(21, "HistoryBegin");
    public static EventType FileSent = new EventType(22, "FileSent");
    
}
