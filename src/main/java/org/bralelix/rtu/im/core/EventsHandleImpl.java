package org.bralelix.rtu.im.core;

import java.util.Date;

/**
 * Wraps a raw native pointer, and every getter passes it to native code. There is no finalizer, so
 * the memory is released only through deallocate.
 */
class EventsHandleImpl implements EventsHandle {
	
	/**
	 * The field is final, and deallocate leaves it unchanged. isValid therefore rejects only a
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
		isValid();
		long ptr = nativeSetNextEvent(this.mNativePtr);
		// A returned pointer of 0 marks the end of the chain.
		if (ptr == 0) {
			return null;
		} else {
			return new EventsHandleImpl(ptr);
		}
	}
	
	@Override
	public void deallocate() {
		isValid();
		nativeDeallocate(this.mNativePtr);
	}

	@Override
	public long getEventId() {
		isValid();
		return nativeGetEventId(this.mNativePtr);
	}

	@Override
	public EventType getEventType() {
		isValid();
		return EventType.fromInt(nativeGetEventType(this.mNativePtr));
	}

	@Override
	public Contact getRemoteId() {
		isValid();
		String remoteId = nativeGetRemoteId(this.mNativePtr);
		int remoteIdType = nativeGetRemoteType(this.mNativePtr);
		
		// An unknown native type code makes Contact.Type.fromInt throw a RuntimeException.
		return new Contact(remoteId, Contact.Type.fromInt(remoteIdType));
	}

	@Override
	public Contact getConferenceId() {
		isValid();
		String conferenceId = nativeGetConferenceId(this.mNativePtr);
		// The conference id is always typed Conference, whatever type the native side holds.
		return new Contact(conferenceId, Contact.Type.Conference);
	}

	@Override
	public Date getEventTime() {
		isValid();
		long time = nativeGetEventTime(this.mNativePtr);
		// Converts native seconds to Date milliseconds using long arithmetic. For example, 90
		// becomes 90 000 ms.
		return new Date(time * 1000);
	}

	@Override
	public long getTransactionId() {
		isValid();
		return nativeGetTransactionId(this.mNativePtr);
	}

	@Override
	public boolean isNew() {
		isValid();
		// The native side returns an int, and any non-zero value means true.
		return nativeIsNew(this.mNativePtr) != 0;
	}

	@Override
	public String getMessageText() {
		isValid();
		return nativeGetMessageText(this.mNativePtr);
	}

	@Override
	public long getJobId() {
		isValid();
		return nativeGetJobId(this.mNativePtr);
	}

	@Override
	public boolean isSuccess() {
		isValid();
		return nativeIsSuccess(this.mNativePtr) != 0;
	}

	@Override
	public int getEventStatus() {
		isValid();
		return nativeGetEventStatus(this.mNativePtr);
	}

	@Override
	public boolean getStatus() {
		isValid();
		return nativeGetStatus(this.mNativePtr) != 0;
	}

	@Override
	public Date getLastSeen() {
		isValid();
		long time = nativeGetLastSeen(this.mNativePtr);
		return new Date(time * 1000);
	}

	@Override
	public long getEventIdMarkedAsRead() {
		isValid();
		return nativeGetEventIdMarkedAsRead(this.mNativePtr);
	}

	@Override
	public long getDeletedEventId() {
		isValid();
		return nativeGetDeletedEventId(this.mNativePtr);
	}

	@Override
	public byte[] getFileChunk() {
		isValid();
		return nativeGetFileChunk(this.mNativePtr);
	}

	@Override
	public int getFileSize() {
		isValid();
		return nativeGetFileSize(this.mNativePtr);
	}

	@Override
	public String getFileName() {
		isValid();
		return nativeGetFileName(this.mNativePtr);
	}

	@Override
	public byte[] getFilePreview() {
		isValid();
		return nativeGetFilePreview(this.mNativePtr);
	}

	@Override
	public String getFileType() {
		isValid();
		return nativeGetFileType(this.mNativePtr);
	}
	
	/**
	 * Despite the name, this returns nothing and throws when the pointer is 0.
	 */
	private void isValid() {
		if (this.mNativePtr == 0) {
			throw new RuntimeException("object already destroyed");
		}
	}
}
