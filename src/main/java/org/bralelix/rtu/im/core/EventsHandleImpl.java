/*
 * Java view of one native event, holding only a raw pointer. Every accessor first calls
 * checkValid, then reads one field through JNI. It converts int flags to booleans (non-zero means
 * true), second-based times to Dates, and id and type pairs to Contacts. Stepping the chain
 * creates a fresh wrapper around the next pointer each time; nothing is cached. Walking the chain
 * twice therefore yields new but equivalent objects.
 */
package org.bralelix.rtu.im.core;

import java.util.Date;

class EventsHandleImpl implements EventsHandle {
	
	/**
	 * The field is final, and deallocate leaves it unchanged. checkValid therefore rejects only a
	 * pointer of 0, so the handle must not be used after deallocate.
	 */
	private final long mNativePtr;
	
	private native long nativeSetNextEvent(long ptr);
	private native void nativeDeallocate(long ptr);
	
	private native long nativeGetEventId(long ptr);
	private native int nativeGetEventType(long ptr);
	private native String nativeGetRemoteId(long ptr);
	private native int nativeGetRemoteType(long ptr);
	private native String nativeGetConferenceId(long ptr);
	private native long nativeGetEventTime(long ptr);
	private native long nativeGetTransactionId(long ptr);
	private native int  nativeIsNew(long ptr);
	private native String nativeGetMessageText(long ptr);
	private native long nativeGetJobId(long ptr);
	private native int nativeIsSuccess(long ptr);
	private native int nativeGetEventStatus(long ptr);
	private native int nativeGetStatus(long ptr);
	private native long nativeGetLastSeen(long ptr);
	private native long nativeGetEventIdMarkedAsRead(long ptr);
	private native long nativeGetDeletedEventId(long ptr);
	private native byte[] nativeGetFileChunk(long ptr);
	private native int nativeGetFileSize(long ptr);
	private native String nativeGetFileName(long ptr);
	private native byte[] nativeGetFilePreview(long ptr);
	private native String nativeGetFileType(long ptr);
	
	public EventsHandleImpl(long ptr) {
		this.mNativePtr = ptr;
		
	}

	@Override
	public EventsHandle getNextEvent() {
		checkValid();
		// The native call returns the next event's pointer, or 0 at the end of the chain.
		long ptr = nativeSetNextEvent(this.mNativePtr);
		if (ptr == 0) {
			return null;
		} else {
			return new EventsHandleImpl(ptr);
		}
	}
	
	@Override
	public void deallocate() {
		checkValid();
		nativeDeallocate(this.mNativePtr);
	}

	@Override
	public long getEventId() {
		checkValid();
		return nativeGetEventId(this.mNativePtr);
	}

	@Override
	public EventType getEventType() {
		checkValid();
		// An unknown native code becomes EventType.Null.
		return EventType.fromInt(nativeGetEventType(this.mNativePtr));
	}

	@Override
	public Contact getRemoteId() {
		checkValid();
		String remoteId = nativeGetRemoteId(this.mNativePtr);
		// Contact.Type.fromInt throws a RuntimeException if the native type is anything other than
		// 0, 1 or 2.
		int remoteIdType = nativeGetRemoteType(this.mNativePtr);
		
		return new Contact(remoteId, Contact.Type.fromInt(remoteIdType));
	}

	@Override
	public Contact getConferenceId() {
		checkValid();
		String conferenceId = nativeGetConferenceId(this.mNativePtr);
		// The type is always Conference here, whatever the event's own remote type.
		return new Contact(conferenceId, Contact.Type.Conference);
	}

	@Override
	public Date getEventTime() {
		checkValid();
		long time = nativeGetEventTime(this.mNativePtr);
		// The native time is in seconds; for example, 90 becomes a Date at 90,000 ms.
		return new Date(time * 1000);
	}

	@Override
	public long getTransactionId() {
		checkValid();
		return nativeGetTransactionId(this.mNativePtr);
	}

	@Override
	public boolean isNew() {
		checkValid();
		// Any non-zero value counts as true.
		return nativeIsNew(this.mNativePtr) != 0;
	}

	@Override
	public String getMessageText() {
		checkValid();
		return nativeGetMessageText(this.mNativePtr);
	}

	@Override
	public long getJobId() {
		checkValid();
		return nativeGetJobId(this.mNativePtr);
	}

	@Override
	public boolean isSuccess() {
		checkValid();
		return nativeIsSuccess(this.mNativePtr) != 0;
	}

	@Override
	public int getEventStatus() {
		checkValid();
		return nativeGetEventStatus(this.mNativePtr);
	}

	@Override
	public boolean getStatus() {
		checkValid();
		return nativeGetStatus(this.mNativePtr) != 0;
	}

	@Override
	public Date getLastSeen() {
		checkValid();
		long time = nativeGetLastSeen(this.mNativePtr);
		return new Date(time * 1000);
	}

	@Override
	public long getEventIdMarkedAsRead() {
		checkValid();
		return nativeGetEventIdMarkedAsRead(this.mNativePtr);
	}

	@Override
	public long getDeletedEventId() {
		checkValid();
		return nativeGetDeletedEventId(this.mNativePtr);
	}

	@Override
	public byte[] getFileChunk() {
		checkValid();
		return nativeGetFileChunk(this.mNativePtr);
	}

	@Override
	public int getFileSize() {
		checkValid();
		return nativeGetFileSize(this.mNativePtr);
	}

	@Override
	public String getFileName() {
		checkValid();
		return nativeGetFileName(this.mNativePtr);
	}

	@Override
	public byte[] getFilePreview() {
		checkValid();
		return nativeGetFilePreview(this.mNativePtr);
	}

	@Override
	public String getFileType() {
		checkValid();
		return nativeGetFileType(this.mNativePtr);
	}
	
	/**
	 * Throws when the pointer is 0.
	 */
	private void checkValid() {
		// Neither CoreImpl.poll nor getNextEvent ever builds a handle from 0, so this triggers
		// only for a handle constructed directly with 0.
		if (this.mNativePtr == 0) {
			throw new RuntimeException("object already destroyed");
		}
	}
}
