package com.brirador.base;

/**
 * A change to baskets: baskets added to or deleted from a collection, an edit of a basket's
 * header, of some of its symbols, or of symbols of one of its waves. Listeners read the baskets,
 * the symbols edited and the wave symbols' edits.
 */
public class BasketEvent {

	private final Basket[] baskets;
	private BasketSymbolStatus[] symbols;
	private EditWSS[] editWSS;

	public BasketEvent(Basket[] baskets) {
		this.baskets = baskets;
	}

	public BasketEvent(Basket basket, EditBasket editBasket) {
		this(new Basket[]{basket});
	}

	public BasketEvent(Basket basket, BasketSymbolStatus[] symbols, EditBSS[] editBSS) {
		this(new Basket[]{basket});
		this.symbols = symbols;
	}

	public BasketEvent(Basket basket, Wave wave, EditWSS[] editWSS) {
		this(new Basket[]{basket});
		this.editWSS = editWSS;
	}

	public Basket[] getBaskets() {
		return baskets;
	}

	public BasketSymbolStatus[] getSymbols() {
		return symbols;
	}

	public EditWSS[] getEditWSS() {
		return editWSS;
	}

	/** Whom the change is for (callers give 2); no listener asks. */
	public void setConstraint(int constraint) {
	}
}
