package org.bralelix.rtu.im.messaging;

import java.util.Date;

import org.bralelix.rtu.im.core.Contact;

/**
 * Implemented by MessagingServiceClient. Each method becomes exactly one message to the service
 * endpoint, and none returns a result; replies arrive through listeners.
 */
interface MessagingServiceClientDelegate {
	
	/**
	 * Initial or subsequent start of polling for statuses and other events.
	 */
	void startPolling();
	
	/**
	 * Stop of polling for statuses and other events.
	 */
	void stopPolling();

	/**
	 * Update credentials in service object and server.
	 * @param login Chat login.
	 * @param terminalId Chat terminal ID.
	 * @param password	Chat password.
	 * @param serverAddress Chat server address.
	 * @param serverPort Chat server port.
	 */
	void updateCredentials(String login, int terminalId, String password, String serverAddress, int serverPort);
	
	/**
	 * Send message with payload to a single contact.
	 * @param toContact	Contact to send to.
	 * @param payload Plain text payload.
	 */
	void sendMessage(Contact toContact, String payload);

	/**
	 * Send notification of typing to a single contact.
	 * @param toContact	Contact to send to.
	 */
	void sendTyping(Contact toContact);

	/**
	 * Load history for the given contact
	 * @param forContact
	 * @param fromDate
	 * @param toDate
	 */
	void loadHistory(Contact forContact, Date fromDate, Date toDate);

	/**
	 * Load available history for the given contact.
	 * @param forContact
	 * @param full Whether the full history is requested.
	 */
	void loadHistory(Contact forContact, boolean full);

	/**
	 * Load all history for all contacts for the given period
	 * @param fromDate request start date
	 * @param toDate request end date.
	 */
	void loadHistory(Date fromDate, Date toDate);

	/**
	 * Load a lite version of the history for the given contact.
	 * @param forContact
	 */
	void loadHistoryLite(Contact forContact);

	/**
	 * Set status of a single event as Read.
	 * @param eventId
	 * @param contact
	 */
	void markAsRead(long eventId, Contact contact);

	/**
	 * Request the status of a contact.
	 * @param contact
	 */
	void requestStatus(Contact contact);

	/**
	 * Delete an event from a history.
	 * @param eventId
	 */
	void deleteEvent(long eventId);

	/**
	 * Delete a history of a single contact.
	 * @param contact
	 */
	void deleteContactsHistory(Contact contact);

	/**
	 * Put a push message to the history.
	 * @param messageId
	 * @param fromContact
	 * @param timestamp
	 * @param body
	 */
	void putPushMessage(long messageId, String fromContact, long timestamp, String body);

	/**
	 * Request logout.
	 */
	void logout();

	/**
	 * The path is sent as the file name as given; it is not read or checked here.
	 */
	void sendFile(Contact contact, String path);

	/**
	 * The size travels as an int alongside the message id.
	 */
	void downloadFile(long messageId, int size);

	/**
	 * Sets where downloaded files are stored, sent as a single path string.
	 */
	void setDownloadsPath(String path);
}
