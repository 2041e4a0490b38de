/*
 * JNI-backed Core. Each public method unpacks a Contact into its id string and the int from
 * Contact.Type.toInt, converts Dates to whole seconds, and forwards to a native method of the
 * rtuim library; the long results are returned unchanged. poll turns the native event pointer into
 * an EventsHandleImpl, which callers walk and read. No Java state is held, so all session state
 * lives on the native side.
 */
package org.bralelix.rtu.im.core;

import java.util.Date;

class CoreImpl implements Core {
	
	/**
	 * Bound by JNI to the rtuim library; contacts cross the boundary as an id plus a type int (0
	 * User, 1 Conference, 2 SMS).
	 */
	private native void nativeLogin(String username, int terminalId, String password, long protoVersion, String serverAddress, int serverPort);
	private native void nativeDisconnect();
	private native long nativePoll();
	private native void nativeSetDebug(int level, Core.Log logger);
	
	// Interaction methods
	private native long nativeMarkAsRead(long eventId, String remoteId, int type);
	private native long nativeSendMessage(String remoteId, int type, String text, long previewSize);
	private native long nativeLoadHistory(String remoteId, int type, long begin, long end);
	private native long nativeLoadHistoryByDialogs(long begin, long end);
	private native long nativeSendTyping(String remoteId, int type);
	private native long nativeRequestStatus(String remoteId);
	private native long nativeSendLocation(String remoteId, int type, double latitude, double longitude);
	private native long nativeDeleteEvent(long eventId);
	private native long nativeDeleteContactHistory(String remoteId, int type);
	
	private native long nativeBeginSendFile(String remoteId, int type, int fileSize, byte[] filePreview, String fileName, String fileDescription, String fileType);
	private native long nativeSendNextChunk(long jobId, byte[] data, int size);
	private native long nativeBeginDownloadFile(long eventId, int chunkSize);
	
	static {
		// Loaded when CoreImpl is first initialized, so this happens before any native method here
		// can run.
		System.loadLibrary("rtuim");
	}
	
	@Override
	public void login(String username, int terminalId, String password, long protoVersion,
			String serverAddress, int serverPort) {
		nativeLogin(username, terminalId, password, protoVersion, serverAddress, serverPort);
	}

	@Override
	public void disconnect() {
		nativeDisconnect();
	}

	@Override
	public EventsHandle poll() {
		long eventsPtr = nativePoll();
		// A zero pointer means the native side has nothing pending; a non-zero one is the head of
		// a chain that EventsHandleImpl can walk.
		if (eventsPtr == 0) {
			return null;
		} else {
			return new EventsHandleImpl(eventsPtr);
		}
	}

	@Override
	public void setDebug(int level, Core.Log logger) {
		nativeSetDebug(level, logger);
	}

	@Override
	public long markAsRead(long eventId, Contact contact) {
		return nativeMarkAsRead(eventId, contact.getNativeContactId(), contact.getNativeContactType());
	}

	@Override
	public long sendMessage(Contact contact, String text, long previewSize) {
		return nativeSendMessage(contact.getNativeContactId(), contact.getNativeContactType(), text, previewSize);
	}

	@Override
	public long loadHistory(Contact contact, Date begin, Date end) {
		// Milliseconds become whole seconds by integer division; for example, a Date at 90,500 ms
		// is sent as 90, and the fraction is dropped.
		return nativeLoadHistory(contact.getNativeContactId(), contact.getNativeContactType(),
				begin.getTime() / 1000, end.getTime() / 1000);
	}
	

	@Override
    public void loadHistoryLight(Contact contact) {}

	@Override
    public long loadHistory(java.util.Date begin, java.util.Date end) { 
		return nativeLoadHistoryByDialogs(begin.getTime()/1000, end.getTime()/1000);
    }

	@Override
	public long sendTyping(Contact contact) {
		return nativeSendTyping(contact.getNativeContactId(), contact.getNativeContactType());
	}

	@Override
	public long requestStatus(Contact contact) {
		// Only the id is sent, without the contact type that the other contact calls pass.
		return nativeRequestStatus(contact.getNativeContactId());
	}

	@Override
	public long sendLocation(Contact contact, double latitude,
			double longitude) {
		return nativeSendLocation(contact.getNativeContactId(), contact.getNativeContactType(), latitude, longitude);
	}

	@Override
	public long deleteEvent(long eventId) {
		return nativeDeleteEvent(eventId);
	}

	@Override
	public long deleteContactHistory(Contact contact) {
		return nativeDeleteContactHistory(contact.getNativeContactId(), contact.getNativeContactType());
	}

	@Override
	public long beginSendFile(Contact contact, int fileSize,
			byte[] filePreview, String fileName, String fileDescription,
			String fileType) {
		return nativeBeginSendFile(contact.getNativeContactId(), contact.getNativeContactType(),
				fileSize, filePreview, fileName, fileDescription, fileType);
	}

	@Override
	public long sendNextChunk(long jobId, byte[] data, int size) {
		return nativeSendNextChunk(jobId, data, size);
	}

	@Override
	public long beginDownloadFile(long eventId, int chunkSize) {
		return nativeBeginDownloadFile(eventId, chunkSize);
	}

}
