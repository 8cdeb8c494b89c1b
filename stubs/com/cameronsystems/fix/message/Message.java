/*
 * Stand-in for the Cameron FIX engine's FIX message class, which cannot be had here: a raw FIX
 * message (SOH-separated tag=value fields, ISO-8859-1) read by tag.
 */
package com.cameronsystems.fix.message;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Message {

    private final Map<Integer, String> fields = new HashMap<Integer, String>();

    /**
     * Parses the fields; of a repeated tag, the first value counts.
     */
    public Message(byte[] raw) {
        for (String field : new String(raw, StandardCharsets.ISO_8859_1).split("\u0001")) {
            int eq = field.indexOf('=');
            if (eq <= 0) {
                if (field.length() > 0) {
                    throw new IllegalArgumentException("Not a FIX field: " + field);
                }
                continue;
            }
            fields.putIfAbsent(Integer.valueOf(field.substring(0, eq)), field.substring(eq + 1));
        }
    }

    /**
     * The value of the tag, or null if the message has none.
     */
    public String getValue(int tag) {
        return fields.get(tag);
    }

    /**
     * The MsgSeqNum (34).
     */
    public long getMessageSeq() {
        String value = fields.get(34);
        if (value == null) {
            throw new IllegalStateException("The message has no MsgSeqNum (34).");
        }
        return Long.parseLong(value);
    }
}
