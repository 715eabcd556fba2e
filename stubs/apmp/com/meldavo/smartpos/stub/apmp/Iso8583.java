/*
 * Part of the APMP stand-in (see ApmpServer): the bank host's own reading and writing of ISO
 * 8583 messages in the China UnionPay POS layout, kept apart from the SDK's packer so that each
 * checks the other.
 */
package com.meldavo.smartpos.stub.apmp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Iso8583 {

	/** Field formats: n BCD digits, a characters, b bytes; LL and LLL give a BCD length first. */
	private static final Map<Integer, String> FORMATS = new HashMap<Integer, String>();

	static {
		String formats = "2:LLn19 3:n6 4:n12 11:n6 12:n6 13:n4 14:n4 22:n3 23:n3 25:n2 26:n2 32:LLn11 "
				+ "35:LLn37 36:LLLn104 37:a12 38:a6 39:a2 41:a8 42:a15 44:LLa25 48:LLLn322 49:a3 52:b8 "
				+ "53:n16 54:LLLa20 55:LLLb255 60:LLLn17 61:LLLn29 62:LLLb512 63:LLLa163 64:b8";
		for (String format : formats.split(" ")) {
			String[] parts = format.split(":");
			FORMATS.put(Integer.valueOf(parts[0]), parts[1]);
		}
	}

	/** The 5-byte TPDU and the 6-byte header. */
	private byte[] header;
	public String mti;
	private final TreeMap<Integer, byte[]> values = new TreeMap<Integer, byte[]>();
	/** Digits of a numeric field, bytes of the others. */
	private final Map<Integer, Integer> lengths = new HashMap<Integer, Integer>();

	public static Iso8583 parse(byte[] message) {
		Iso8583 iso = new Iso8583();
		iso.header = Arrays.copyOf(message, 11);
		iso.mti = hex(Arrays.copyOfRange(message, 11, 13));
		byte[] bitmap = Arrays.copyOfRange(message, 13, 21);
		int offset = 21;
		for (int bit = 2; bit <= 64; bit++) {
			if ((bitmap[(bit - 1) / 8] & (0x80 >>> ((bit - 1) % 8))) == 0) {
				continue;
			}
			String format = FORMATS.get(bit);
			if (format == null) {
				throw new IllegalArgumentException("field " + bit + " is not known here");
			}
			String unit = format.replace("L", "");
			int prefix = Math.max(format.length() - unit.length() - 1, 0); // LL: 1 byte, LLL: 2
			int length = prefix == 0 ? Integer.parseInt(unit.substring(1))
					: Integer.parseInt(hex(Arrays.copyOfRange(message, offset, offset + prefix)));
			offset += prefix;
			int size = unit.charAt(0) == 'n' ? (length + 1) / 2 : length;
			iso.values.put(bit, Arrays.copyOfRange(message, offset, offset + size));
			iso.lengths.put(bit, length);
			offset += size;
		}
		return iso;
	}

	/**
	 * A reply: the TPDU's addresses swapped, the message type plus 10, and the request's F3, F4,
	 * F11, F41, F42 and F60 echoed.
	 */
	public Iso8583 reply() {
		Iso8583 reply = new Iso8583();
		reply.header = header.clone();
		System.arraycopy(header, 1, reply.header, 3, 2);
		System.arraycopy(header, 3, reply.header, 1, 2);
		reply.mti = mti.substring(0, 2) + (char) (mti.charAt(2) + 1) + mti.substring(3);
		reply.copy(this, 3, 4, 11, 41, 42, 60);
		return reply;
	}

	public void copy(Iso8583 from, int... bits) {
		for (int bit : bits) {
			if (from.has(bit)) {
				values.put(bit, from.values.get(bit));
				lengths.put(bit, from.lengths.get(bit));
			}
		}
	}

	public boolean has(int bit) {
		return values.containsKey(bit);
	}

	public String digits(int bit) {
		return hex(values.get(bit)).substring(0, lengths.get(bit));
	}

	public String text(int bit) {
		return new String(values.get(bit), StandardCharsets.ISO_8859_1);
	}

	public void setDigits(int bit, String digits) {
		String padded = digits.length() % 2 == 0 ? digits : digits + "0";
		values.put(bit, bcd(padded));
		lengths.put(bit, digits.length());
	}

	public void setBytes(int bit, byte[] bytes) {
		values.put(bit, bytes);
		lengths.put(bit, bytes.length);
	}

	public void setText(int bit, String text) {
		setBytes(bit, text.getBytes(StandardCharsets.ISO_8859_1));
	}

	public byte[] pack() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header, 0, header.length);
		byte[] bitmap = new byte[8];
		for (int bit : values.keySet()) {
			bitmap[(bit - 1) / 8] |= (byte) (0x80 >>> ((bit - 1) % 8));
		}
		byte[] type = bcd(mti);
		out.write(type, 0, type.length);
		out.write(bitmap, 0, 8);
		for (Map.Entry<Integer, byte[]> field : values.entrySet()) {
			String format = FORMATS.get(field.getKey());
			int length = lengths.get(field.getKey());
			if (format.startsWith("LLL")) {
				out.write(bcd(String.format("%04d", length)), 0, 2);
			} else if (format.startsWith("LL")) {
				out.write(bcd(String.format("%02d", length)), 0, 1);
			}
			out.write(field.getValue(), 0, field.getValue().length);
		}
		return out.toByteArray();
	}

	public static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	public static byte[] bcd(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
