/*
 * Callbacks through which the native SIP layer reports events to the listener passed to
 * LibreNative.start. It reports start and stop of the engine, account registration results, and
 * call events keyed by account id and call id, most of them carrying the remote SDP text.
 */
package org.bralelix.libre;

public interface LibreListener {

	void onLibreInitCompletion(boolean success);
	void onLibreStopped();

	void onCallRinging(String accountId, String callId, String remoteSdp);

	void onCallEnded(String accountId, String callId);

	void onCallCancelled(String accountId, String callId);

	void onCallDeclineInternal(String accountId, String callId);

	void onUpdateOutgoingCall(String accountId, String sourceCallId, String updatedCallId);

	void onCallAnswer(String accountId, String callId, String remoteSdp);

	void onIncomingCall(String accountId, String callId, String remotePhone, String remoteSdp, String displayName);

	void onRegistrationSuccess(String accountId);

	/**
	 * sipCode and error arrive as plain ints.
	 */
	void onRegistrationError(String accountId, int sipCode, int error);

	void onSessionEnd();

	/**
	 * Unlike every other callback, this one returns a value: a String handed back to whatever
	 * invoked it.
	 */
	String onCallReInvite(String accountId, String callId, String remoteSdp, boolean hasVideo, boolean hold);


}
