package com.brirador.utils;

/**
 * How a setting that is missing is taken: IGNORE uses the caller's default.
 */
public enum Required {
	IGNORE
}
