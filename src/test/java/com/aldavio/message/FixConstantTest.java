package com.aldavio.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FixConstantTest {

	@Test
	public void cancelRejectReasonOfAnUnknownCodeIsNull() {
		assertEquals("UNKNOWN_ORDER", FixConstant.CxlRejReason.valueOf("1").name());
		assertNull(FixConstant.CxlRejReason.valueOf("42"));
	}
}
