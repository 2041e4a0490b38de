/*
 * A Core that adds history loading on top of another Core. Most calls pass straight through. Both
 * loadHistory calls are handed to a HistoryLoader instead of the native core and return -1. poll
 * first advances the loader, then fetches the inner core's event chain and walks all of it, giving
 * history, cached message and connection events to the loader. It then returns the same chain
 * head, so the caller still sees every event. The loader shares the inner core and the logger
 * given to setDebug.
 */
package org.bralelix.rtu.im.core;

import java.util.Date;

public class CoreWithHistoryLoader implements Core {

	private final Core mCore;
	private final HistoryLoader mHistoryLoader;
	
	public CoreWithHistoryLoader(Core core) {
		mCore = core;
		mHistoryLoader = new HistoryLoader(core);
	}
	
	@Override
	public void login(String username, int terminalId, String password, long protoVersion,
			String serverAddress, int serverPort) {
		mCore.login(username, terminalId, password, protoVersion, serverAddress, serverPort);
	}

	@Override
	public void disconnect() {
		mCore.disconnect();
	}

	@Override
	public EventsHandle poll() {
		
		// Lets the loader do its periodic work before this poll's events are read.
		mHistoryLoader.tick();
		EventsHandle events = mCore.poll();
		EventsHandle event = events;
		// Only reads the events; none are removed or freed, so the caller gets the full chain
		// back.
		while (event != null) {
			EventType type = event.getEventType();
			
			if (type == EventType.HistoryBegin) {
				// begin loading history
				mHistoryLoader.handleHistoryBegin(event);
			} else if (type == EventType.HistoryDownloaded) {
				// history end
				mHistoryLoader.handleHistoryDownloaded(event);
			} else if (type == EventType.HistoryRequested) {
				// History request result
				mHistoryLoader.handleHistoryRequested(event);
			} else if (type == EventType.Message) {
				// Only messages that are not new, meaning cached or history ones, go to the
				// loader; new messages are left to the caller.
				if (!event.isNew()) {
					// Cached message
					mHistoryLoader.handleMessage(event);
				}
			} else if (type == EventType.MessageSent) {
				if (!event.isNew()) {
					mHistoryLoader.handleMessageSent(event);
				}
			} else if (type == EventType.Online) {
				// Reconnecting (Online) makes the loader resend every history request it is
				// tracking.
				mHistoryLoader.restartAllRequests();
			}

			// Move to the next one
			event = event.getNextEvent();
		}
		// A separate cursor walks the chain, so this is still the head (or null when nothing was
		// pending).
		return events;
	}

	@Override
	public void setDebug(int level, Core.Log logger) {
		// Set on the loader first so that it logs through the same logger as the inner core.
		mHistoryLoader.setLogger(logger);
		mCore.setDebug(level, logger);
	}

	@Override
	public long markAsRead(long eventId, Contact contact) {
		// Pass through
		return mCore.markAsRead(eventId, contact);
	}

	@Override
	public long sendMessage(Contact contact, String text, long previewSize) {
		return mCore.sendMessage(contact, text, previewSize);
	}

	@Override
	public long loadHistory(Contact contact, Date begin, Date end) {
		mHistoryLoader.loadHistoryByContact(contact, begin, end, null);
		// Returns -1 in place of an id, because the request goes to the loader and not directly to
		// the native core.
		return -1;
	}
	
	@Override
        public long loadHistory(Date begin, Date end) {
                mHistoryLoader.loadHistoryByDialog(begin, end, null);
                return -1;
        }

	@Override
    public void loadHistoryLight(Contact contact) {
        // Unlike CoreImpl, where this does nothing, this call triggers a refresh through the
        // loader.
        mHistoryLoader.refreshHistoryLite(contact);
    }

	@Override
	public long sendTyping(Contact contact) {
		return mCore.sendTyping(contact);
	}

	@Override
	public long requestStatus(Contact contact) {
		return mCore.requestStatus(contact);
	}

	@Override
	public long sendLocation(Contact contact, double latitude,
			double longitude) {
		return mCore.sendLocation(contact, latitude, longitude);
	}

	@Override
	public long deleteEvent(long eventId) {
		return mCore.deleteEvent(eventId);
	}

	@Override
	public long deleteContactHistory(Contact contact) {
		return mCore.deleteContactHistory(contact);
	}

	@Override
	public long beginSendFile(Contact contact, int fileSize,
			byte[] filePreview, String fileName, String fileDescription,
			String fileType) {
		return mCore.beginSendFile(contact, fileSize, filePreview, fileName, fileDescription, fileType);
	}

	@Override
	public long sendNextChunk(long jobId, byte[] data, int size) {
		return mCore.sendNextChunk(jobId, data, size);
	}

	@Override
	public long beginDownloadFile(long eventId, int chunkSize) {
		return mCore.beginDownloadFile(eventId, chunkSize);
	}

}
