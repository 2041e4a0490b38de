/*
 * One event in the chain returned by Core.poll. getNextEvent steps to the following event, or
 * returns null at the end. The getters read fields of the current event, and deallocate releases
 * the native data.
 */
package org.bralelix.rtu.im.core;

import java.util.Date;

public interface EventsHandle {
	
	public EventsHandle getNextEvent();
	public void deallocate();
	
	public long getEventId();
	public EventType getEventType();
	/**
	 * Returns a Contact built from the native id and type, not a bare id.
	 */
	public Contact getRemoteId();
	public Contact getConferenceId();
	public Date getEventTime();
	public long getTransactionId();
	public boolean isNew();

	public String getMessageText();
	public long getJobId();
	public boolean isSuccess();
	public int getEventStatus();
	public boolean getStatus();
	public Date getLastSeen();
	public long getEventIdMarkedAsRead();
	public long getDeletedEventId();
	public byte[] getFileChunk();
	public int getFileSize();
	public String getFileName();
	public byte[] getFilePreview();
	public String getFileType();
	
}
