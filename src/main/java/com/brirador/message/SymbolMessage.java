package com.brirador.message;

/**
 * A message about one symbol: an order, a cancel or a replace.
 */
public abstract class SymbolMessage extends TicketMessage {

	private static final long serialVersionUID = 1L;

	protected SymbolMessage(String msgType) {
		super(msgType);
	}

	protected SymbolMessage(String raw, String delim) {
		super(raw, delim);
	}

	public String getSymbol() {
		return getField(55);
	}

	public void setSymbol(String symbol) {
		setField(55, symbol);
	}

	public String getSymbolSfx() {
		return getField(65);
	}

	public void setSymbolSfx(String symbolSfx) {
		setField(65, symbolSfx);
	}

	/**
	 * The symbol as baskets know it: the symbol, then a dot and the suffix if it has one (BRK.B).
	 */
	public String getSymbolWithSuffix() {
		String sfx = getSymbolSfx();
		if (sfx == null || sfx.length() == 0) {
			return getSymbol();
		}
		return getSymbol() + "." + sfx;
	}
}
