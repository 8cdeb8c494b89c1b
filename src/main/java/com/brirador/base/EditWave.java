package com.brirador.base;

import java.util.HashMap;

/**
 * A change to a wave, keyed by short names: "l" whether the wave is sent as one order list.
 */
public class EditWave extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public static final String SEND_AS_ORDER_LIST = "l";
}
