package com.brirador.base;

/**
 * A change to baskets: baskets added to or deleted from a collection, an edit of a basket's
 * header, of some of its symbols, or of symbols of one of its waves.
 */
public class BasketEvent {

	private final Basket[] baskets;
	private EditBasket editBasket;
	private BasketSymbolStatus[] symbols;
	private EditBSS[] editBSS;
	private Wave wave;
	private EditWSS[] editWSS;
	private int constraint;

	public BasketEvent(Basket[] baskets) {
		this.baskets = baskets;
	}

	public BasketEvent(Basket basket, EditBasket editBasket) {
		this(new Basket[]{basket});
		this.editBasket = editBasket;
	}

	public BasketEvent(Basket basket, BasketSymbolStatus[] symbols, EditBSS[] editBSS) {
		this(new Basket[]{basket});
		this.symbols = symbols;
		this.editBSS = editBSS;
	}

	public BasketEvent(Basket basket, Wave wave, EditWSS[] editWSS) {
		this(new Basket[]{basket});
		this.wave = wave;
		this.editWSS = editWSS;
	}

	public Basket[] getBaskets() {
		return baskets;
	}

	public EditBasket getEditBasket() {
		return editBasket;
	}

	public BasketSymbolStatus[] getSymbols() {
		return symbols;
	}

	public EditBSS[] getEditBSS() {
		return editBSS;
	}

	public Wave getWave() {
		return wave;
	}

	public EditWSS[] getEditWSS() {
		return editWSS;
	}

	/** Whom the change is for; callers give 2. */
	public int getConstraint() {
		return constraint;
	}

	public void setConstraint(int constraint) {
		this.constraint = constraint;
	}
}
