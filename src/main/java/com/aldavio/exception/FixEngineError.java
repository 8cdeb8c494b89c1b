/*
 * FIX engine error codes 7001 to 7006 as ErrorMessages. The three sequence number errors take two
 * values that together name the session.
 */
package com.aldavio.exception;

/**
 * Error codes 7000 and up; each constant's message holds its code and text.
 */
public enum FixEngineError {
	end_of_day_error(7001, "End of day processing failed"),
	fix_engine_connection_error(7002, "Not connected to the FIX engine"),
	/**
	 * The two values are joined by a hyphen, so ("SND", "TGT") gives "session SND-TGT".
	 */
	message_sequence_no_error(7003, "Unable to read the message sequence numbers of session {0}-{1}"),
	send_message_error(7004, "Unable to send the message"),
	set_inbound_message_sequence_no_error(7005, "Unable to set the inbound message sequence number of session {0}-{1}"),
	set_outbound_message_sequence_no_error(7006, "Unable to set the outbound message sequence number of session {0}-{1}");

	public final ErrorMessage message;

	private FixEngineError(int code, String text) {
		message = new ErrorMessage(code, text);
	}
}
