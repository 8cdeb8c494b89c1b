package com.brirador.message;

/**
 * A message of a type agreed with a counterparty, outside the standard FIX types; its ClOrdID identifies it.
 */
public class CustomMessage extends Message {

	private static final long serialVersionUID = 1L;

	public CustomMessage(String raw, String delim) {
		super(raw, delim);
	}

	public short getType() {
		return 25;
	}
}
