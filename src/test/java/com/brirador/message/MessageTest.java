package com.brirador.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class MessageTest {
	private static final String SOH = "\u0001";

	/** A FIX message with its BodyLength and CheckSum computed as FIX defines them. */
	private static String fix(String... bodyFields) {
		StringBuilder body = new StringBuilder();
		for (String field : bodyFields) {
			body.append(field).append(SOH);
		}
		String head = "8=FIX.4.2" + SOH + "9=" + body.toString().getBytes(StandardCharsets.ISO_8859_1).length + SOH + body;
		int sum = 0;
		for (byte b : head.getBytes(StandardCharsets.ISO_8859_1)) {
			sum += b & 0xff;
		}
		return head + "10=" + String.format("%03d", sum % 256) + SOH;
	}

	@Test
	public void parsesARawExecutionAndWritesItBack() {
		String raw = fix("35=8", "49=BROKER", "56=DESK", "34=12", "52=20240102-10:00:00", "11=C1", "37=O1", "17=E1",
				"20=0", "150=1", "39=1", "55=IBM", "54=1", "38=400", "32=100", "31=10.25", "14=100", "6=10.25", "151=300");

		Execution execution = new Execution(raw, SOH);

		assertEquals(2, execution.getType());
		assertEquals("E1", execution.ExecID);
		assertEquals("BROKER", execution.SenderCompID);
		assertEquals(10.25, execution.LastPx, 0);
		assertEquals(100, execution.getLastQuantity(), 0);
		assertTrue(execution.isNew());
		assertEquals(raw, execution.toRawString());

		// a field changed through its public field goes back to its tag, with a new length and sum
		execution.LastPx = 10.5;
		execution.Text = "corrected";
		assertEquals(fix("35=8", "49=BROKER", "56=DESK", "34=12", "52=20240102-10:00:00", "11=C1", "37=O1", "17=E1",
				"20=0", "150=1", "39=1", "55=IBM", "54=1", "38=400", "32=100", "31=10.5", "14=100", "6=10.25", "151=300",
				"58=corrected"), execution.toRawString());
	}

	@Test
	public void keepsTheSystemsOwnTagsOutOfTheRawString() {
		// the FIX engine appends the record number of an inbound message as tag -30
		String raw = fix("35=D", "49=CLIENT", "56=DESK", "11=C1", "55=BRK", "65=B", "54=2", "38=50", "40=2", "44=301.5");
		ZOrder order = new ZOrder(raw + "-30=77" + SOH, SOH);
		order.setUserDefinedField(-970, "trader1");

		assertEquals(77, order.getMsgRecordNumber());
		assertEquals("BRK.B", order.getSymbolWithSuffix());
		assertEquals(raw, order.toRawString());

		ZOrder copy = new ZOrder(order.toPersistString(), SOH);
		assertEquals(77, copy.getMsgRecordNumber());
		assertEquals("trader1", copy.getUserDefinedField(-970));
		assertEquals(301.5, copy.Price, 0);
	}

	@Test
	public void buildsAnOrderListFromOrders() {
		ZOrder first = new ZOrder(fix("35=D", "49=DESK", "56=BROKER", "11=C1", "55=IBM", "54=1", "38=100", "40=1"), SOH);
		ZOrder second = new ZOrder(fix("35=D", "49=DESK", "56=BROKER", "11=C2", "55=MSFT", "54=2", "38=200", "40=1"), SOH);

		OrderList list = OrderList.createOrderList(Arrays.asList(first, second), "NYSE", "W1");

		assertEquals("NYSE", list.getDestinationName());
		assertEquals("35=E" + SOH + "49=DESK" + SOH + "56=BROKER" + SOH + "66=W1" + SOH + "68=2" + SOH + "73=2" + SOH
				+ "11=C1" + SOH + "67=1" + SOH + "55=IBM" + SOH + "54=1" + SOH + "38=100" + SOH + "40=1" + SOH
				+ "11=C2" + SOH + "67=2" + SOH + "55=MSFT" + SOH + "54=2" + SOH + "38=200" + SOH + "40=1" + SOH, list.toRawString());
	}
}
