/*
 * The chat core's contract. Call login first and disconnect at the end. Results and incoming
 * traffic are not returned from the action calls; they arrive as events that the caller collects
 * by calling poll repeatedly. Most actions return a long from the implementation.
 */
package org.bralelix.rtu.im.core;

public interface Core {
	
	/**
	 * Receives debug output once it is registered through setDebug with a level.
	 */
	public interface Log {
		public void message(int level, String message);
	};
	
	// Interface
	public void login(String username, int terminalId, String password, long protoVersion, String serverAddress, int serverPort);
	public void disconnect();
	/**
	 * Returns the head of an event chain, or null when nothing is pending. Walk the chain with
	 * getNextEvent.
	 */
	public EventsHandle poll();
	
	public void setDebug(int level, Core.Log logger);
	
	// Interaction methods
	public long markAsRead(long eventId, Contact contact);
	public long sendMessage(Contact contact, String text, long previewSize);
	
	/**
	 * Limits history to a contact and a time range; the overload without a contact covers a range
	 * for all dialogs.
	 */
	public long loadHistory(Contact contact, java.util.Date begin, java.util.Date end);
	public void loadHistoryLight(Contact contact);
	public long loadHistory(java.util.Date begin, java.util.Date end);
	
	public long sendTyping(Contact contact);
	public long requestStatus(Contact contact);
	
	public long sendLocation(Contact contact, double latitude, double longitude);
	public long deleteEvent(long eventId);
	public long deleteContactHistory(Contact contact);
	
	public long beginSendFile(Contact contact, int fileSize, byte[] filePreview, String fileName, String fileDescription, String fileType);
	/**
	 * Follows beginSendFile; jobId ties each chunk to the transfer that call started.
	 */
	public long sendNextChunk(long jobId, byte[] data, int size);
	public long beginDownloadFile(long eventId, int chunkSize);
	
}
