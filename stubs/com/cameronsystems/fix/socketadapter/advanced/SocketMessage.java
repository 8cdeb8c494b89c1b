/*
 * Stand-in for the Cameron FIX engine socket adapter's message, which cannot be had here: one
 * frame of the adapter's socket protocol, read and written by the same codec on both ends.
 *
 * Frame (big-endian): type (1 byte); data length (4-byte int, -1 for no data); the data bytes;
 * ack ID length (4-byte int, -1 for no ack ID); the ack ID in UTF-8.
 */
package com.cameronsystems.fix.socketadapter.advanced;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class SocketMessage {

    public byte type_;

    public byte[] data_;

    public String ackId_;

    /**
     * The data text is sent as ISO-8859-1 bytes; null data is sent as none.
     */
    public SocketMessage(byte type, String data, String ackId) {
        this(type, data == null ? null : data.getBytes(StandardCharsets.ISO_8859_1));
        ackId_ = ackId;
    }

    public SocketMessage(byte type, byte[] data) {
        type_ = type;
        data_ = data;
    }

    /**
     * Blocks until one whole frame is read; throws EOFException if the stream ends first.
     */
    public static SocketMessage readMessage(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte type = din.readByte();
        byte[] data = readBytes(din);
        byte[] ackId = readBytes(din);
        SocketMessage message = new SocketMessage(type, data);
        message.ackId_ = ackId == null ? null : new String(ackId, StandardCharsets.UTF_8);
        return message;
    }

    private static byte[] readBytes(DataInputStream din) throws IOException {
        int length = din.readInt();
        if (length < -1) {
            throw new IOException("Bad frame length " + length);
        }
        if (length == -1) {
            return null;
        }
        byte[] bytes = new byte[length];
        din.readFully(bytes);
        return bytes;
    }

    /**
     * Writes the whole frame at once and flushes; writers sharing a stream are serialized on it.
     */
    public void writeMessage(OutputStream out) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(frame);
        dout.writeByte(type_);
        writeBytes(dout, data_);
        writeBytes(dout, ackId_ == null ? null : ackId_.getBytes(StandardCharsets.UTF_8));
        synchronized (out) {
            frame.writeTo(out);
            out.flush();
        }
    }

    private static void writeBytes(DataOutputStream dout, byte[] bytes) throws IOException {
        if (bytes == null) {
            dout.writeInt(-1);
        }
        else {
            dout.writeInt(bytes.length);
            dout.write(bytes);
        }
    }
}
