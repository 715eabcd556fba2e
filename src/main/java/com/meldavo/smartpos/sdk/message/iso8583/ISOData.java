package com.meldavo.smartpos.sdk.message.iso8583;

import java.util.Arrays;

/**
 * The working buffer of a message from its 2-byte message type on: the bitmap follows it, then
 * the fields. offset is where the next write or read goes.
 */
public class ISOData {

	public int offset;
	public ISOTable[] isotable;
	/** One flag a bit, bits 2 to 65 at index bit - 2. */
	public byte[] bitFlag = new byte[64];

	private byte[] dataBuffer = new byte[1024];

	public void clearBitFlag() {
		Arrays.fill(bitFlag, (byte) 0);
	}

	public void setOffset(short offset) {
		this.offset = offset;
	}

	public void setDataBuffer(byte[] src, int srcOffset, int length) {
		if (offset + length > dataBuffer.length) {
			dataBuffer = Arrays.copyOf(dataBuffer, offset + length);
		}
		System.arraycopy(src, srcOffset, dataBuffer, offset, length);
		offset += length;
	}

	public void fetchDataBuffer(byte[] dest, int destOffset, int length) {
		System.arraycopy(dataBuffer, offset, dest, destOffset, length);
		offset += length;
	}

	/**
	 * Writes the flags of bits 2 to 64 into the 8 bitmap bytes after the message type.
	 */
	public void SetBitmap() {
		for (int bit = 2; bit <= 64; bit++) {
			if (bitFlag[bit - 2] != 0) {
				dataBuffer[2 + (bit - 1) / 8] |= (byte) (0x80 >>> ((bit - 1) % 8));
			}
		}
	}

	byte[] getDataBuffer() {
		return dataBuffer;
	}
}
