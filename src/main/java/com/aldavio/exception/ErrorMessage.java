package com.aldavio.exception;

import java.io.Serializable;
import java.text.MessageFormat;

/**
 * The code and text of one error. The text is a MessageFormat pattern that the values given by
 * the thrower fill in.
 */
public class ErrorMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int code;
	private final String text;

	public ErrorMessage(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	/**
	 * The text with its placeholders filled, preceded by the code: "[3001] Basket B1 already exists".
	 */
	public String format(Object... replacements) {
		return "[" + code + "] " + MessageFormat.format(text, replacements == null ? new Object[0] : replacements);
	}
}
