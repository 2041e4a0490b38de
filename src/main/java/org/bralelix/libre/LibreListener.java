package org.bralelix.libre;

/**
 * Callback interface handed to LibreNative.start.
 */
public interface LibreListener {

	void onLibreInitCompletion(boolean success);
	void onLibreStopped();

	void onCallRinging(String originator, String account, String callUuid);

	void onCallEnded(String reason, String account);

	void onCallCancelled(String reason, String account);

	void onCallDeclineInternal(String originator, String account);

	void onUpdateOutgoingCall(String originator, String account, String sdp);

	void onCallAnswer(String originator, String account, String callUuid);

	void onIncomingCall(String remoteUri, String localUri, String sdp, String callUuid, String accountType);

	void onRegistrationSuccess(String account);

	/**
	 * errorCode and retryDelay arrive as plain ints.
	 */
	void onRegistrationError(String account, int errorCode, int retryDelay);

	void onSessionEnd();

	/**
	 * This is the only callback that returns a value, and the String goes back to the caller.
	 */
	String onCallReInvite(String originator, String account, String sdp, boolean isNewSdp, boolean isInternal);


}
