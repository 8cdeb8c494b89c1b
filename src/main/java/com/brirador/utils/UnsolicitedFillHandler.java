package com.brirador.utils;

/**
 * The base of the unsolicited fill handlers that fold a fill reported without an order of ours
 * into a basket. Each variant has its own static handleOrderOfUnsolicitedFill.
 */
public class UnsolicitedFillHandler {

	public UnsolicitedFillHandler() {
	}
}
