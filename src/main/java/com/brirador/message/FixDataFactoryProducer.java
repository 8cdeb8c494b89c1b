package com.brirador.message;

/**
 * Gives the factory that turns raw FIX strings into messages.
 */
public final class FixDataFactoryProducer {

	private static final FixDataFactory FACTORY = new FixDataFactory();

	private FixDataFactoryProducer() {
	}

	public static FixDataFactory getFixDataFactory() {
		return FACTORY;
	}
}
