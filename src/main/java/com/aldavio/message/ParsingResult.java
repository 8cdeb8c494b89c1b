package com.aldavio.message;

/**
 * The outcome of parsing one raw message: the parsed value, or the error that stopped it.
 */
public class ParsingResult<T> {

	public enum ResultCode {
		OK, WITH_ERROR
	}

	private final ResultCode resultCode;
	private final String rawMessage;
	private final T result;
	private final String errorMessage;

	public ParsingResult(String rawMessage, T result) {
		this(ResultCode.OK, rawMessage, result, null);
	}

	/** The result of a raw message that could not be parsed. */
	public static <T> ParsingResult<T> withError(String rawMessage, String errorMessage) {
		return new ParsingResult<T>(ResultCode.WITH_ERROR, rawMessage, null, errorMessage);
	}

	private ParsingResult(ResultCode resultCode, String rawMessage, T result, String errorMessage) {
		this.resultCode = resultCode;
		this.rawMessage = rawMessage;
		this.result = result;
		this.errorMessage = errorMessage;
	}

	public ResultCode getResultCode() {
		return resultCode;
	}

	public String getRawMessage() {
		return rawMessage;
	}

	public T getResult() {
		return result;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
