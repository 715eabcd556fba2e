package com.meldavo.smartpos.sdk.message.iso8583;

import cn.koolcloud.jni.EmvL2Interface;

import com.meldavo.smartpos.sdk.message.Constant;
import com.meldavo.smartpos.sdk.message.parameter.CapkManager;
import com.meldavo.smartpos.sdk.message.parameter.EMVICData;
import com.meldavo.smartpos.sdk.message.parameter.UtilFor8583;
import com.meldavo.smartpos.sdk.util.AppUtil;
import com.meldavo.smartpos.sdk.util.ByteUtil;
import com.meldavo.smartpos.sdk.util.Logger;
import com.meldavo.smartpos.sdk.util.NumberUtil;
import com.meldavo.smartpos.sdk.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;

public class ISOPackager implements Constant {
	/**
	 * Length kinds sit in the low two bits and content attributes in the next two, so an ISOTable
	 * fieldType is one of each OR'd together; for example ATTN | FLLVAR = 5 is a numeric field
	 * with a one-byte BCD length prefix.
	 */
	static final byte FFIX = 0;
	static final byte FLLVAR = 1;
	static final byte FLLLVAR = 2;
	static final byte ATTBIN = 0;
	static final byte ATTN = 4;

	static final byte ATTAN = 8;

	static final byte ATTANS = 12;

	/**
	 * Two BCD bytes of the request message type. pack fills it before sending, and unpack refills
	 * it for the current transaction type so it can check the reply type against it.
	 */
	public static byte F_MessageType[] = new byte[2];

	/**
	 * Three BCD bytes of the processing code. pack sets it while emitting field 3, and unpack
	 * recomputes it so that saveData can reject a reply whose field 3 differs.
	 */
	private static byte[] F3_ProcessingCode;

	/**
	 * The one packing and unpacking buffer shared by every method here; movGen appends to it and
	 * saveData reads from it in sequence, so fields must be written and read in ascending field
	 * order.
	 */
	private static ISOData iso = new ISOData();

	/**
	 * Holds the latest complete frame built by pack (TPDU, header and ISO message); it is
	 * replaced, not reused, on each pack call.
	 */
	private static byte[] sendData = null;

	private static int sendDataLength = 0;

	public static byte[] getSendData() {
		return sendData;
	}

	public static int getSendDataLength() {
		return sendDataLength;
	}

	/**
	 * Only rewinds the shared buffer's offset; the bit flags are cleared separately by pack
	 * through iso.clearBitFlag.
	 */
	public static void initField() {
		iso.offset = 0;

	}

	/**
	 * Builds field 40 as a chain of entries, each made of a tag, the F40_TYPE bytes, a
	 * four-character ASCII length from NumberUtil.longToAscii, and then the value. The entries are
	 * written into a fixed 512-byte buffer, so their combined size must fit or arraycopy throws.
	 * After movGen the request-side values on utilFor8583 are set to null, so every message must
	 * supply them again.
	 */
	private static void setF40_CUP(UtilFor8583 utilFor8583) {
		int F40_Length = 0;
		byte tmpBuf[] = new byte[512];
		byte[] tag_1 = "".getBytes();
		byte[] tag_2 = "".getBytes();
		byte[] tag_3 = "".getBytes();
		byte[] tag_4 = "".getBytes();
		byte[] tag_7 = "".getBytes();
		byte[] tag_8 = "".getBytes();
		byte[] tag_9 = "".getBytes();
		byte[] F40_TYPE = "11".getBytes();
		byte[] pinBlock_1;
		byte[] pinBlock_1_length;
		byte[] pinBlock_2;
		byte[] pinBlock_2_length;
		byte[] url;
		byte[] url_length;
		byte[] signature;
		byte[] signature_length;
		byte[] sendCode;
		byte[] sendCode_length;
		byte[] openBrh;
		byte[] openBrh_length;
		byte[] cardId;
		byte[] cardId_length;
		// Only eight bytes of payPwd are copied even though the length entry reports its real
		// length, so the array must hold at least 8 bytes or arraycopy throws
		// IndexOutOfBoundsException.
		pinBlock_1 = utilFor8583.payPwd;
		if (pinBlock_1 != null) {

			System.arraycopy(tag_1, 0, tmpBuf, F40_Length, tag_1.length);
			F40_Length += tag_1.length;

			System.arraycopy(F40_TYPE, 0, tmpBuf, F40_Length, F40_TYPE.length);
			F40_Length += F40_TYPE.length;

			pinBlock_1_length = NumberUtil.longToAscii(pinBlock_1.length, 4);
			System.arraycopy(pinBlock_1_length, 0, tmpBuf, F40_Length, 4);
			F40_Length += 4;

			System.arraycopy(pinBlock_1, 0, tmpBuf, F40_Length, 8);
			F40_Length += 8;
		} else {
			// With no payment password, eight spaces (0x20) stand in, so the entry is still
			// present with a declared length of 0008.
			byte[] empty_1 = { 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20 };
			pinBlock_1 = empty_1;

			System.arraycopy(tag_1, 0, tmpBuf, F40_Length, tag_1.length);
			F40_Length += tag_1.length;

			System.arraycopy(F40_TYPE, 0, tmpBuf, F40_Length, F40_TYPE.length);
			F40_Length += F40_TYPE.length;

			pinBlock_1_length = NumberUtil.longToAscii(pinBlock_1.length, 4);
			System.arraycopy(pinBlock_1_length, 0, tmpBuf, F40_Length, 4);
			F40_Length += 4;

			System.arraycopy(pinBlock_1, 0, tmpBuf, F40_Length, 8);
			F40_Length += 8;
		}
		// Same layout as the first password entry: the message password, or eight spaces when it
		// is absent.
		pinBlock_2 = utilFor8583.msgPwd;
		if (pinBlock_2 != null) {
			System.arraycopy(tag_2, 0, tmpBuf, F40_Length, tag_2.length);
			F40_Length += tag_1.length;

			System.arraycopy(F40_TYPE, 0, tmpBuf, F40_Length, F40_TYPE.length);
			F40_Length += F40_TYPE.length;

			pinBlock_2_length = NumberUtil.longToAscii(pinBlock_2.length, 4);
			System.arraycopy(pinBlock_2_length, 0, tmpBuf, F40_Length, 4);
			F40_Length += 4;

			System.arraycopy(pinBlock_2, 0, tmpBuf, F40_Length, 8);
			F40_Length += 8;
		} else {

			byte[] empty_2 = { 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20 };
			pinBlock_2 = empty_2;
			System.arraycopy(tag_2, 0, tmpBuf, F40_Length, tag_2.length);
			F40_Length += tag_1.length;

			System.arraycopy(F40_TYPE, 0, tmpBuf, F40_Length, F40_TYPE.length);
			F40_Length += F40_TYPE.length;

			pinBlock_2_length = NumberUtil.longToAscii(pinBlock_2.length, 4);
			System.arraycopy(pinBlock_2_length, 0, tmpBuf, F40_Length, 4);
			F40_Length += 4;

			System.arraycopy(pinBlock_2, 0, tmpBuf, F40_Length, 8);
			F40_Length += 8;
		}

		System.arraycopy(tag_3, 0, tmpBuf, F40_Length, tag_1.length);
		F40_Length += tag_1.length;

		System.arraycopy(F40_TYPE, 0, tmpBuf, F40_Length, F40_TYPE.length);
		F40_Length += F40_TYPE.length;

		// payOrderBatch is dereferenced with no null check, so it must be set before every pack
		// that includes field 40.
		url = utilFor8583.payOrderBatch.getBytes();
		url_length = NumberUtil.longToAscii(url.length, 4);
		System.arraycopy(url_length, 0, tmpBuf, F40_Length, 4);
		F40_Length += 4;

		System.arraycopy(url, 0, tmpBuf, F40_Length, url.length);
		F40_Length += url.length;

		// Optional entry, added only when a signature string is present; a null value adds no
		// bytes at all, not even a tag.
		if (utilFor8583.signature != null) {
			signature = utilFor8583.signature.getBytes();
			System.arraycopy(tag_4, 0, tmpBuf, F40_Length, tag_4.length);
			F40_Length += tag_4.length;

			System.arraycopy(F40_TYPE, 0, tmpBuf, F40_Length, F40_TYPE.length);
			F40_Length += F40_TYPE.length;

			signature_length = NumberUtil.longToAscii(signature.length, 4);
			System.arraycopy(signature_length, 0, tmpBuf, F40_Length, 4);
			F40_Length += 4;

			System.arraycopy(signature, 0, tmpBuf, F40_Length, signature.length);
			F40_Length += signature.length;
		}

		if (utilFor8583.isSendCode != null) {
			sendCode = utilFor8583.isSendCode.getBytes();
			System.arraycopy(tag_7, 0, tmpBuf, F40_Length, tag_7.length);
			F40_Length += tag_7.length;

			System.arraycopy(F40_TYPE, 0, tmpBuf, F40_Length, F40_TYPE.length);
			F40_Length += F40_TYPE.length;

			sendCode_length = NumberUtil.longToAscii(sendCode.length, 4);
			System.arraycopy(sendCode_length, 0, tmpBuf, F40_Length, 4);
			F40_Length += 4;

			System.arraycopy(sendCode, 0, tmpBuf, F40_Length, sendCode.length);
			F40_Length += sendCode.length;
		}

		// openBrh is required like payOrderBatch; because it is set to null after packing, a
		// second pack without setting it again fails at this getBytes call.
		openBrh = utilFor8583.openBrh.getBytes();
		System.arraycopy(tag_8, 0, tmpBuf, F40_Length, tag_8.length);
		F40_Length += tag_8.length;

		System.arraycopy(F40_TYPE, 0, tmpBuf, F40_Length, F40_TYPE.length);
		F40_Length += F40_TYPE.length;

		openBrh_length = NumberUtil.longToAscii(openBrh.length, 4);
		System.arraycopy(openBrh_length, 0, tmpBuf, F40_Length, 4);
		F40_Length += 4;

		System.arraycopy(openBrh, 0, tmpBuf, F40_Length, openBrh.length);
		F40_Length += openBrh.length;

		// The card id entry is optional; when it is null, field 40 ends with the openBrh entry.
		if (utilFor8583.cardId != null) {
			cardId = utilFor8583.cardId.getBytes();
			System.arraycopy(tag_9, 0, tmpBuf, F40_Length, tag_9.length);
			F40_Length += tag_9.length;

			System.arraycopy(F40_TYPE, 0, tmpBuf, F40_Length, F40_TYPE.length);
			F40_Length += F40_TYPE.length;

			cardId_length = NumberUtil.longToAscii(cardId.length, 4);
			System
					.arraycopy(cardId_length, 0, tmpBuf, F40_Length, 4);
			F40_Length += 4;

			System.arraycopy(cardId, 0, tmpBuf, F40_Length, cardId.length);
			F40_Length += cardId.length;
		}
		// The length passed is the byte count actually written; how it is prefixed depends on the
		// ISOTable type of field 40.
		movGen(40, tmpBuf, F40_Length);

		// Clearing these values after use keeps one transaction's passwords and ids from leaking
		// into the next field 40.
		utilFor8583.cardId = null;
		utilFor8583.payPwd = null;
		utilFor8583.msgPwd = null;
		utilFor8583.signature = null;
		utilFor8583.isSendCode = null;
		utilFor8583.openBrh = null;
	}

	/**
	 * Writes field 48 according to transaction type. Numeric contents are built as ASCII digits
	 * and packed into BCD, and the digit count, not the byte count, is passed to movGen. Types
	 * with no case here get no movGen call, so their bit stays clear and field 48 is left out.
	 */
	private static void setF48_CUP(UtilFor8583 utilFor8583, boolean uploadFlag) {
		byte[] tmpAddData = new byte[4];
		int index;
		byte[] F48_Additional;
		byte tmpBuf[] = new byte[62];
		// In upload mode for type 53, the prepared upload record is sent raw. Its first byte is
		// the record count and each record is 40 bytes, so 3 records give 2 + 40 * 3 = 122 bytes.
		if (uploadFlag && utilFor8583.trans.getTransType() == 53) {
			movGen(48, utilFor8583.trans.uploadRecord,
					2 + 40 * utilFor8583.trans.uploadRecord[0]);
			return;
		}
		switch (utilFor8583.trans.getTransType()) {
		case 10:
		case 16:
			// A tip is sent only when it is above zero: its 12-character currency string becomes 6
			// BCD bytes, declared as 12 digits.
			if (utilFor8583.trans.getTipAmount().intValue() > 0) {
				System.arraycopy(AppUtil.toCurrency(utilFor8583.trans
						.getTipAmount().intValue(), false), 0, tmpBuf, 0, 12);
				F48_Additional = new byte[6];
				ByteUtil.asciiToBCD(tmpBuf, 0, F48_Additional, 0, 12, 0);
				movGen(48, F48_Additional, 12);
			}
			break;
		case 40:
			// One BCD byte with a declared length of 2 digits.
			F48_Additional = new byte[1];
			F48_Additional[0] = 0x11;
			movGen(48, F48_Additional, 2);
			break;
		case 45:
			F48_Additional = new byte[1];
			F48_Additional[0] = 0x00;
			movGen(48, F48_Additional, 2);
			break;
		// Builds 62 digits as four groups, each a 12-digit amount plus a 3-digit count, with one
		// digit skipped after the second and the fourth group. Offsets: 0–14, 15–29, gap at 30,
		// 31–45, 46–60, gap at 61. The gaps stay as tmpBuf's initial zero bytes. procB48_CUP reads
		// the host's status digits from those same positions 30 and 61.
		case 49:
			index = 0;
			System.arraycopy(AppUtil.toCurrency(999L, false), 0, tmpBuf, index,
					12);
			index += 12;
			System.arraycopy(StringUtil.fillZero(Integer.toString(999), 3)
					.getBytes(), 0, tmpBuf, index, 3);
			index += 3;
			System.arraycopy(AppUtil.toCurrency(888L, false), 0, tmpBuf, index,
					12);
			index += 12;
			System.arraycopy(StringUtil.fillZero(Integer.toString(888), 3)
					.getBytes(), 0, tmpBuf, index, 3);
			index += 3;
			index++;
			System.arraycopy(AppUtil.toCurrency(777L, false), 0, tmpBuf, index,
					12);
			index += 12;
			System.arraycopy(StringUtil.fillZero(Integer.toString(777), 3)
					.getBytes(), 0, tmpBuf, index, 3);
			index += 3;
			System.arraycopy(AppUtil.toCurrency(666L, false), 0, tmpBuf, index,
					12);
			index += 12;
			System.arraycopy(StringUtil.fillZero(Integer.toString(666), 3)
					.getBytes(), 0, tmpBuf, index, 3);
			index += 3;
			index++;

			F48_Additional = new byte[31];
			// 62 digits fill exactly 31 BCD bytes.
			ByteUtil.asciiToBCD(tmpBuf, 0, F48_Additional, 0, 62, 0);
			movGen(48, F48_Additional, 62);

			break;
		case 58:
			// The upload total is zero-padded to four ASCII digits, packed into 2 BCD bytes and
			// declared as 4 digits.
			System.arraycopy(StringUtil.fillZero(Integer
					.toString(utilFor8583.terminalConfig.getUploadTotal()), 4)
					.getBytes(), 0, tmpAddData, 0, 4);
			F48_Additional = new byte[2];
			ByteUtil.asciiToBCD(tmpAddData, 0, F48_Additional, 0,
					tmpAddData.length, 0);
			movGen(48, F48_Additional, 4);
			break;
		}
	}

	/**
	 * Builds field 60 in BCD. F60_Length counts digits (nibbles), so the byte written next is
	 * always tmpBuf[F60_Length / 2]. Layout: a 2-digit type code, a 6-digit batch number, then a
	 * type-dependent tail. The value passed to movGen is the digit count, and the field ATTN
	 * prefix turns it into (n + 1) / 2 data bytes.
	 */
	private static void setF60_CUP(UtilFor8583 utilFor8583) {
		int F60_Length = 0;
		byte tmpBuf[] = new byte[10];
		String F60_last;
		int F60_last_index;
		byte[] F60LastBytes;
		// First two digits: a code chosen by transaction type; any type not listed gets 0x00.
		switch (utilFor8583.trans.getTransType()) {
		case 0:
		case 41:
		case 45:
			tmpBuf[F60_Length / 2] = 0x01;
			break;
		case 1:
		case 18:
		case 20:
		case 26:
		case 70:
		case 71:
			tmpBuf[F60_Length / 2] = 0x22;
			break;
		case 2:
		case 14:
		case 19:
		case 21:
		case 27:
			tmpBuf[F60_Length / 2] = 0x23;
			break;
		case 3:
		case 23:
		case 28:
			tmpBuf[F60_Length / 2] = 0x25;
			break;
		case 4:
		case 5:
		case 72:
			tmpBuf[F60_Length / 2] = 0x10;
			break;
		case 6:
		case 73:
			tmpBuf[F60_Length / 2] = 0x11;
			break;
		case 7:
			tmpBuf[F60_Length / 2] = 0x24;
			break;
		case 8:
		case 74:
			tmpBuf[F60_Length / 2] = 0x20;
			break;
		case 9:
		case 75:
			tmpBuf[F60_Length / 2] = 0x21;
			break;
		case 10:
			tmpBuf[F60_Length / 2] = 0x30;
			break;
		case 16:
			tmpBuf[F60_Length / 2] = 0x34;
			break;
		case 17:
			tmpBuf[F60_Length / 2] = 0x32;
			break;
		case 22:
			tmpBuf[F60_Length / 2] = 0x03;
			break;
		case 24:
			tmpBuf[F60_Length / 2] = 0x54;
			break;
		case 25:
			tmpBuf[F60_Length / 2] = 0x53;
			break;
		case 34:
			tmpBuf[F60_Length / 2] = 0x36;
			break;
		case 35:
			tmpBuf[F60_Length / 2] = 0x27;
			break;
		case 36:
			tmpBuf[F60_Length / 2] = 0x46;
			break;
		case 37:
			tmpBuf[F60_Length / 2] = 0x51;
			break;
		case 38:
			tmpBuf[F60_Length / 2] = 0x45;
			break;
		case 39:
			tmpBuf[F60_Length / 2] = 0x47;
			break;
		case 42:
			tmpBuf[F60_Length / 2] = 0x48;
			break;
		case 43:
			tmpBuf[F60_Length / 2] = 0x49;
			break;
		default:
			tmpBuf[F60_Length / 2] = 0x00;
			break;
		}
		F60_Length += 2;

		// The batch number becomes 3 BCD bytes at byte 1 and advances the count to 8 digits.
		System.arraycopy(NumberUtil.intToBcd(
				utilFor8583.trans.getBatchNumber(), 3), 0, tmpBuf,
				F60_Length / 2, 3);
		F60_Length += 6;

		// Most cases here write bytes 4 and 5 and add 3 digits, giving an 11-digit field that
		// occupies 6 bytes.
		switch (utilFor8583.trans.getTransType()) {
		case 12:
			tmpBuf[F60_Length / 2] = 0x00;
			tmpBuf[F60_Length / 2 + 1] = 0x30;
			byte F60_Last[] = { 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 };

			byte[] mF60_Last = new byte[(F60_Last.length + 1) / 2];
			ByteUtil.asciiToBCD(F60_Last, 0, mF60_Last, 0, F60_Last.length, 0);
			System.arraycopy(mF60_Last, 0, tmpBuf, F60_Length / 2 + 2, 3);
			F60_Length += 3;

			break;

		case 13:
			tmpBuf[F60_Length / 2] = 0x00;
			tmpBuf[F60_Length / 2 + 1] = 0x20;
			F60_Length += 3;
			break;
		case 44:
			tmpBuf[F60_Length / 2] = 0x40;
			tmpBuf[F60_Length / 2 + 1] = 0x10;
			F60_Length += 3;
			break;
		case 49:
		case 53:
			tmpBuf[F60_Length / 2] = 0x20;
			tmpBuf[F60_Length / 2 + 1] = 0x10;
			F60_Length += 3;
			break;
		case 54:
		case 55:
		case 56:
		case 57:
			tmpBuf[F60_Length / 2] = 0x20;
			tmpBuf[F60_Length / 2 + 1] = 0x30;
			F60_Length += 3;
			break;
		case 58:
			// These bits come from procB48_CUP: 0x10 is set when the reply's status digit 30 is
			// '1' and 0x01 when digit 61 is '1'. Only when both are set is 0x70 sent instead of
			// 0x20.
			if ((utilFor8583.terminalConfig.getSettleFlag() & 0x10) != 0
					&& (utilFor8583.terminalConfig.getSettleFlag() & 0x01) != 0) {
				tmpBuf[F60_Length / 2] = 0x20;
				tmpBuf[F60_Length / 2 + 1] = 0x70;
			} else {
				tmpBuf[F60_Length / 2] = 0x20;
				tmpBuf[F60_Length / 2 + 1] = 0x20;
			}
			F60_Length += 3;
			break;
		case 59:
			// Parameter download code by paramType: 0x37, 0x38 or 0x39. The second byte is 0x10
			// once no further rounds are needed, a state kept in IcParamsCapkDownloadNeed, which
			// setF62_CUP updates. For paramType 3 the decision uses paramNextFlag ('0', i.e. 0x30,
			// meaning done), which getBlackList stores. Because pack emits fields in bitMap order,
			// when 60 comes before 62 this reads the state left by the previous message's field
			// 62.
			if (utilFor8583.trans.getParamType() == 1) {
				tmpBuf[F60_Length / 2] = 0x37;
				if (!utilFor8583.trans.getIcParamsCapkDownloadNeed()) {
					tmpBuf[F60_Length / 2 + 1] = 0x10;
				} else {
					tmpBuf[F60_Length / 2 + 1] = 0x00;
				}

			} else if (utilFor8583.trans.getParamType() == 2) {
				tmpBuf[F60_Length / 2] = 0x38;
				if (!utilFor8583.trans.getIcParamsCapkDownloadNeed()) {
					tmpBuf[F60_Length / 2 + 1] = 0x10;
				} else {
					tmpBuf[F60_Length / 2 + 1] = 0x00;
				}
			} else if (utilFor8583.trans.getParamType() == 3) {
				tmpBuf[F60_Length / 2] = 0x39;
				if (utilFor8583.trans.getParamNextFlag() == 0x30) {
					tmpBuf[F60_Length / 2 + 1] = 0x10;
				} else {
					tmpBuf[F60_Length / 2 + 1] = 0x00;
				}
			} else {
				tmpBuf[F60_Length / 2] = 0x36;
				tmpBuf[F60_Length / 2 + 1] = 0x00;
			}
			F60_Length += 3;
			break;
		case 60:
			tmpBuf[F60_Length / 2] = 0x30;
			tmpBuf[F60_Length / 2 + 1] = 0x10;
			F60_Length += 3;
			break;
		case 61:
			if (utilFor8583.trans.getParamType() == 1) {
				tmpBuf[F60_Length / 2] = 0x37;
			} else if (utilFor8583.trans.getParamType() == 2) {
				tmpBuf[F60_Length / 2] = 0x38;
			} else {
				tmpBuf[F60_Length / 2] = 0x36;
			}
			tmpBuf[F60_Length / 2 + 1] = 0x20;
			F60_Length += 3;
			break;
		case 62:
			tmpBuf[F60_Length / 2] = 0x37;
			tmpBuf[F60_Length / 2 + 1] = 0x00;
			F60_Length += 3;
			break;
		case 63:
			tmpBuf[F60_Length / 2] = 0x38;
			tmpBuf[F60_Length / 2 + 1] = 0x00;
			F60_Length += 3;
			break;
		case 64:
			tmpBuf[F60_Length / 2] = 0x39;
			tmpBuf[F60_Length / 2 + 1] = 0x10;
			F60_Length += 3;
			break;
		case 65:
			if (utilFor8583.trans.getParamType() == 1) {
				tmpBuf[F60_Length / 2] = 0x37;
			} else if (utilFor8583.trans.getParamType() == 2) {
				tmpBuf[F60_Length / 2] = 0x38;
			}
			tmpBuf[F60_Length / 2 + 1] = 0x10;
			F60_Length += 3;
			break;
		// Default tail: bytes 4–5 are 00 05 (12 digits so far), then one more zero nibble begins
		// the optional part whose digit position is recorded in F60_last_index.
		default:
			tmpBuf[F60_Length / 2] = 0x00;
			tmpBuf[F60_Length / 2 + 1] = 0x05;
			F60_Length += 4;

			F60_last = "";
			F60_last_index = F60_Length;
			tmpBuf[F60_Length / 2] = 0x00;
			F60_Length += 1;

			if (utilFor8583.trans.getTransType() == 1
					|| utilFor8583.trans.getTransType() == 2
					|| utilFor8583.trans.getTransType() == 14
					|| utilFor8583.trans.getTransType() == 18
					|| utilFor8583.trans.getTransType() == 19
					|| utilFor8583.trans.getTransType() == 24
					|| utilFor8583.trans.getTransType() == 25
					|| utilFor8583.trans.getTransType() == 20
					|| utilFor8583.trans.getTransType() == 21
					|| utilFor8583.trans.getTransType() == 23
					|| utilFor8583.trans.getTransType() == 22
					|| utilFor8583.trans.getTransType() == 26
					|| utilFor8583.trans.getTransType() == 27
					|| utilFor8583.trans.getTransType() == 28
					|| utilFor8583.trans.getTransType() == 3
					|| utilFor8583.trans.getTransType() == 45
					|| utilFor8583.trans.getTransType() == 70
					|| utilFor8583.trans.getTransType() == 71
					|| utilFor8583.trans.getTransType() == 0
					|| utilFor8583.trans.getTransType() == 4
					|| utilFor8583.trans.getTransType() == 6
					|| utilFor8583.trans.getTransType() == 7
					|| utilFor8583.trans.getTransType() == 8
					|| utilFor8583.trans.getTransType() == 9
					|| utilFor8583.trans.getTransType() == 72
					|| utilFor8583.trans.getTransType() == 73
					|| utilFor8583.trans.getTransType() == 74
					|| utilFor8583.trans.getTransType() == 75
					|| utilFor8583.trans.getTransType() == 77
					|| utilFor8583.trans.getTransType() == 76) {
				// Adds a '0' and, when paymentId is not empty, its last four characters (paymentId
				// must then be at least 4 long). Four digits are counted either way.
				F60_last += "0";
				if (!utilFor8583.paymentId.isEmpty()) {
					F60_last += utilFor8583.paymentId.substring(utilFor8583.paymentId
							.length() - 4);
				}

				F60_Length += 4;
			}
			if (utilFor8583.trans.getTransType() == 1
					|| utilFor8583.trans.getTransType() == 70
					|| utilFor8583.trans.getTransType() == 71
					|| utilFor8583.trans.getTransType() == 2
					|| utilFor8583.trans.getTransType() == 3
					|| utilFor8583.trans.getTransType() == 0
					|| utilFor8583.trans.getTransType() == 77
					|| utilFor8583.trans.getTransType() == 76) {
				// For this subset the collected ASCII digits are packed at byte 6. Trace for type
				// 1 with a paymentId ending "5678": F60_last becomes "0567899" and the declared
				// length is 8 + 4 + 1 + 4 + 2 = 19 digits.
				F60_last += "99";
				F60_Length += 2;

				F60LastBytes = F60_last.getBytes();
				ByteUtil.asciiToBCD(F60LastBytes, 0, tmpBuf, F60_last_index / 2,
						F60LastBytes.length, 0);
			}

			// Bonus types append two more bytes at the current digit position. For type 20 the
			// count is 17 at this point, so bytes 8 and 9 are written and the final length is 20.
			if (utilFor8583.trans.getTransType() == 20
					|| utilFor8583.trans.getTransType() == 21
					|| utilFor8583.trans.getTransType() == 23
					|| utilFor8583.trans.getTransType() == 22) {
				if ((utilFor8583.trans.getTransType() == 20
						|| utilFor8583.trans.getTransType() == 21)
						&& utilFor8583.trans.getBonusType() == 1) {
					tmpBuf[F60_Length / 2] = 0x04;
					tmpBuf[F60_Length / 2 + 1] = (byte) 0x80;
				} else {
					tmpBuf[F60_Length / 2] = 0x06;
					tmpBuf[F60_Length / 2 + 1] = 0x50;
				}
				F60_Length += 3;
			}
			break;
		}

		movGen(60, tmpBuf, F60_Length);
	}

	/**
	 * Builds field 61 in BCD, again counting digits. Type 76 sends only part of the ID card
	 * number; other types send the old batch and old trace, then an old date or authorisation
	 * details when the type calls for them. The old batch and old trace slots always advance the
	 * count by 6 each, so later parts keep fixed positions even when a value is missing.
	 */
	private static void setF61_CUP(UtilFor8583 utilFor8583) {
		int F61_Length = 0;
		byte tmpBuf[] = new byte[20];

		if (utilFor8583.trans.getTransType() == 76) {
			Logger.info("idcard:" + utilFor8583.trans.getIdCardNo());
			byte[] F61_idCardNumber = new byte[3];
			String idCard = utilFor8583.trans.getIdCardNo();
			String subIdCard = "";
			if (!idCard.toLowerCase().contains("")) {
				subIdCard = idCard.substring(idCard.length() - 6, idCard
						.length());
			} else {
				subIdCard = idCard
						.substring(idCard.length() - 7, idCard.length() - 1);
			}
			// Six characters are taken from near the end of the ID card number (one character
			// before the end in one branch), converted with str2Bcd and declared as 6 digits; the
			// number must therefore be at least 7 characters long.
			F61_idCardNumber = ByteUtil.str2Bcd(subIdCard);

			movGen(61, F61_idCardNumber, 6);
			return;
		}
		// A missing old transaction or a negative old batch leaves bytes 0–2 zero, but the digit
		// count still moves on.
		if (utilFor8583.oldTrans != null
				&& utilFor8583.oldTrans.getOldBatch() >= 0) {
			System.arraycopy(NumberUtil.intToBcd(utilFor8583.oldTrans
					.getOldBatch(), 3), 0, tmpBuf, F61_Length / 2, 3);
		}
		F61_Length += 6;

		if (utilFor8583.oldTrans != null
				&& utilFor8583.oldTrans.getOldTrace() >= 0) {
			System.arraycopy(NumberUtil.intToBcd(utilFor8583.oldTrans
					.getOldTrace(), 3), 0, tmpBuf, F61_Length / 2, 3);
		}
		F61_Length += 6;

		if (utilFor8583.trans.getTransType() == 3
				|| utilFor8583.trans.getTransType() == 23
				|| utilFor8583.trans.getTransType() == 2
				|| utilFor8583.trans.getTransType() == 28
				|| utilFor8583.trans.getTransType() == 5
				|| utilFor8583.trans.getTransType() == 6
				|| utilFor8583.trans.getTransType() == 8
				|| utilFor8583.trans.getTransType() == 7
				|| utilFor8583.trans.getTransType() == 9
				|| utilFor8583.trans.getTransType() == 10
				|| utilFor8583.trans.getTransType() == 17
				|| utilFor8583.trans.getTransType() == 70
				|| utilFor8583.trans.getTransType() == 71
				|| utilFor8583.trans.getTransType() == 16
				|| utilFor8583.trans.getTransType() == 72
				|| utilFor8583.trans.getTransType() == 73
				|| utilFor8583.trans.getTransType() == 74
				|| utilFor8583.trans.getTransType() == 75) {
			// oldTrans is dereferenced here with no null check, so every type in this list needs
			// an old transaction. Its date string is read as hex into 2 bytes (4 digits).
			if (utilFor8583.oldTrans.getOldTransDate().length() > 0) {
				System.arraycopy(StringUtil.hexString2bytes(utilFor8583.oldTrans
						.getOldTransDate()), 0, tmpBuf, F61_Length / 2, 2);
			}
			F61_Length += 4;
		}

		if (utilFor8583.trans.getTransType() == 10
				|| utilFor8583.trans.getTransType() == 17
				|| utilFor8583.trans.getTransType() == 16) {
			// One byte for the authorisation type: 0 for type 16, otherwise authType − 1 when
			// authType is positive; with authType 0 the byte stays zero.
			if (utilFor8583.trans.getTransType() == 16) {
				tmpBuf[F61_Length / 2] = 0x00;
			} else if (utilFor8583.trans.getAuthType() > 0) {
				tmpBuf[F61_Length / 2] = (byte) (utilFor8583.trans.getAuthType() - 1);
			}
			F61_Length += 2;
			// An 11-character bank code gets a '0' appended to reach 12 hex characters (6 bytes),
			// but only 11 digits are declared. Example for type 10: 6 + 6 + 4 + 2 + 11 = 29
			// digits.
			if (utilFor8583.trans.getAuthBankCode().length() == 11) {
				System.arraycopy(StringUtil.hexString2bytes(utilFor8583.trans
						.getAuthBankCode()
						+ "0"), 0, tmpBuf, F61_Length / 2, 6);
				F61_Length += 11;
			}
		}
		movGen(61, tmpBuf, F61_Length);

	}

	/**
	 * Builds field 62 as raw bytes per transaction type. For type 59 it also steps through
	 * downloaded parameter data: it moves paramOffset forward and records whether another download
	 * round is needed. Types with no case send nothing.
	 */
	private static void setF62_CUP(UtilFor8583 utilFor8583) {
		byte tmpBuf[] = null;
		String tempString = "";

		switch (utilFor8583.trans.getTransType()) {
		case 12:
			tempString = "Sequence No201201WP15010000000001";
			movGen(62, tempString.getBytes(), tempString.length());
			break;
		case 18:
			tmpBuf = new byte[62];
			// The ASCII copy at offset 0 that follows replaces the byte taken from this BCD value,
			// so the two installment digits go out as ASCII.
			byte[] installment = NumberUtil.intToBcd(utilFor8583.trans
					.getInstallment(), 1);
			tmpBuf[0] = installment[0];
			System.arraycopy(StringUtil.fillZero(Integer.toString(utilFor8583.trans
					.getInstallment()), 2).getBytes(), 0, tmpBuf, 0, 2);
			// Fixed 62-byte layout: installment count 0–1, goods code padded to 30 at 2–31, the
			// character '1' at 32, the fee pay type at 33, and spaces at 34–61.
			System.arraycopy(StringUtil.fillSpace(utilFor8583.trans
					.getGoodsCode(), 30).getBytes(), 0, tmpBuf, 2, 30);
			tmpBuf[32] = 0x31;
			tmpBuf[33] = utilFor8583.trans.getFeePayType();
			System
					.arraycopy(
							"                            ".getBytes(), 0,
							tmpBuf, 34, 28);
			movGen(62, tmpBuf, tmpBuf.length);
			break;
		case 20:
			tmpBuf = new byte[30];
			System.arraycopy(StringUtil.fillSpace(utilFor8583.trans
					.getGoodsCode(), 30).getBytes(), 0, tmpBuf, 0, 30);
			movGen(62, tmpBuf, tmpBuf.length);
			break;
		case 24:
			// Adds "90" plus the mobile number padded to 11 and the RSV number, padded to 20 in
			// total.
			tempString += "90"
					+ StringUtil
							.fillSpace(StringUtil.fillSpace(utilFor8583.trans
									.getMobileNumber(), 11)
									+ utilFor8583.trans.getRSVNumber(), 20);
			movGen(62, tempString.getBytes(), tempString.length());
			break;
		case 26:
		case 29:
		case 31:
			tempString += "";
			tempString += utilFor8583.trans.getCVN();
			tempString += "";
			tempString += utilFor8583.trans.getIDNumber();
			tempString += "";
			// Lengths are written as three zero-padded digits before the mobile number and before
			// the cardholder name.
			tempString += StringUtil.fillZero(Integer.toString(utilFor8583.trans
					.getMobileNumber().length()), 3);
			tempString += utilFor8583.trans.getMobileNumber();
			tempString += "";
			// The name's length comes from StringUtil.length rather than String.length.
			tempString += StringUtil.fillZero(Integer.toString(StringUtil
					.length(utilFor8583.trans.getCardholderName())), 3);
			tempString += utilFor8583.trans.getCardholderName();
			try {
				tmpBuf = tempString.getBytes("");
			} catch (UnsupportedEncodingException e) {

			}
			movGen(62, tmpBuf, tmpBuf.length);
			break;

		case 76:
			movGen(62, utilFor8583.trans.getToAccountCardNo().getBytes(),
					utilFor8583.trans.getToAccountCardNo().length());
			break;
		case 45:
			tempString += "";
			tempString += utilFor8583.trans.getIDNumber();
			tempString += "";
			tempString += StringUtil.fillZero(Integer.toString(utilFor8583.trans
					.getMobileNumber().length()), 3);
			tempString += utilFor8583.trans.getMobileNumber();
			tempString += "";
			tempString += StringUtil.fillZero(Integer.toString(StringUtil
					.length(utilFor8583.trans.getCardholderName())), 3);
			tempString += utilFor8583.trans.getCardholderName();
			try {
				tmpBuf = tempString.getBytes("");
			} catch (UnsupportedEncodingException e) {

			}
			movGen(62, tmpBuf, tmpBuf.length);
			break;

		case 35:

			// Exactly 8 bytes of the old terminal id are sent, so getOldTID must return at least 8
			// bytes.
			movGen(62, utilFor8583.oldTrans.getOldTID().getBytes(), 8);
			break;

		case 59:
			// CAPK records in paramData are 23 bytes apart (procB62_CUP also counts them as length
			// / 23). Only the first 12 bytes of each record are sent, and paramOffset then moves
			// 23 ahead. Once the offset reaches the data length, download stops and the count
			// resets; otherwise the flag asks for another round.
			if (utilFor8583.trans.getParamType() == 1) {
				if (utilFor8583.trans.getParamOffset() < utilFor8583.trans
						.getParamDataLength()) {
					tmpBuf = new byte[12];
					System.arraycopy(utilFor8583.trans.getParamData(),
							utilFor8583.trans.getParamOffset(), tmpBuf, 0, 12);
					utilFor8583.trans.setParamOffset(utilFor8583.trans
							.getParamOffset()
							+ 23);

					movGen(62, tmpBuf, tmpBuf.length);
					if (utilFor8583.trans.getParamOffset() >= utilFor8583.trans
							.getParamDataLength()) {
						utilFor8583.trans.setIcParamsCapkDownloadNeed(false);
						utilFor8583.trans.setParamCount(0);
					} else {
						utilFor8583.trans.setIcParamsCapkDownloadNeed(true);
					}
				}
			} else if (utilFor8583.trans.getParamType() == 2) {
				if (utilFor8583.trans.getParamOffset() < utilFor8583.trans
						.getParamDataLength()) {
					// Each EMV parameter record gives its value length in its third byte, so the
					// record size is 3 + that byte. For example, a length byte of 5 sends 8 bytes.
					// A length byte above 127 is read as negative because Java bytes are signed.
					int dataLength = utilFor8583.trans.getParamData()[utilFor8583.trans
							.getParamOffset() + 2];
					tmpBuf = new byte[3 + dataLength];
					System.arraycopy(utilFor8583.trans.getParamData(),
							utilFor8583.trans.getParamOffset(), tmpBuf, 0,
							tmpBuf.length);
					utilFor8583.trans.setParamOffset(utilFor8583.trans
							.getParamOffset()
							+ tmpBuf.length);

					movGen(62, tmpBuf, tmpBuf.length);

					if (utilFor8583.trans.getParamOffset() >= utilFor8583.trans
							.getParamDataLength()) {
						utilFor8583.trans.setIcParamsCapkDownloadNeed(false);
						utilFor8583.trans.setParamCount(0);
					} else {
						utilFor8583.trans.setIcParamsCapkDownloadNeed(true);
					}
				}
			} else if (utilFor8583.trans.getParamType() == 3) {
				// For the blacklist, the count set by getBlackList is sent as three zero-padded
				// ASCII digits.
				tmpBuf = StringUtil.fillZero(
						Integer.toString(utilFor8583.trans.getParamCount()), 3)
						.getBytes();
				movGen(62, tmpBuf, tmpBuf.length);
			}
			break;
		case 61:
			if (utilFor8583.trans.getParamType() == 1
					|| utilFor8583.trans.getParamType() == 2) {
				// A parameter query is the character '1' followed by a two-digit parameter count.
				tmpBuf = new byte[3];
				tmpBuf[0] = '1';
				System
						.arraycopy(StringUtil.fillZero(Integer
								.toString(utilFor8583.trans.getParamCount()), 2)
								.getBytes(), 0, tmpBuf, 1, 2);
				movGen(62, tmpBuf, tmpBuf.length);
				break;
			} else {
				// Builds a 126-byte terminal parameter list of two-character codes and their
				// values. Numeric values are written as single ASCII digits by adding '0', so comm
				// timeout and tip percent must each be below 100, and tipSwitch, the auto-logoff
				// switch and the key index must each be a single digit. For example, a timeout of
				// 60 gives '6', '0' at bytes 21–22. Bytes 99 and 108 follow codes 20 and 24 and
				// are left zero.
				tmpBuf = new byte[126];
				System.arraycopy("".getBytes(), 0, tmpBuf, 0, 21);
				tmpBuf[21] = (byte) (utilFor8583.terminalConfig
						.getCommTimeout() / 10 + '0');
				tmpBuf[22] = (byte) (utilFor8583.terminalConfig
						.getCommTimeout() % 10 + '0');

				System.arraycopy("13".getBytes(), 0, tmpBuf, 23, 2);
				tmpBuf[25] = '3';

				System.arraycopy("14".getBytes(), 0, tmpBuf, 26, 2);
				System
						.arraycopy(
								"              ".getBytes(), 0, tmpBuf, 28, 14);

				System.arraycopy("15".getBytes(), 0, tmpBuf, 42, 2);
				System
						.arraycopy(
								"              ".getBytes(), 0, tmpBuf, 44, 14);

				System.arraycopy("16".getBytes(), 0, tmpBuf, 58, 2);
				System
						.arraycopy(
								"              ".getBytes(), 0, tmpBuf, 60, 14);

				System.arraycopy("17".getBytes(), 0, tmpBuf, 74, 2);
				System
						.arraycopy(
								"              ".getBytes(), 0, tmpBuf, 76, 14);

				System.arraycopy("18".getBytes(), 0, tmpBuf, 90, 2);
				tmpBuf[92] = (byte) (utilFor8583.terminalConfig.getTipSwitch() + '0');

				System.arraycopy("19".getBytes(), 0, tmpBuf, 93, 2);
				tmpBuf[95] = (byte) (utilFor8583.terminalConfig.getTipPercent() / 10 + '0');
				tmpBuf[96] = (byte) (utilFor8583.terminalConfig.getTipPercent() % 10 + '0');

				System.arraycopy("20".getBytes(), 0, tmpBuf, 97, 2);
				System.arraycopy("21".getBytes(), 0, tmpBuf, 100, 2);
				tmpBuf[102] = (byte) (utilFor8583.terminalConfig
						.getAutoLogoffSwitch() + '0');

				System.arraycopy("23".getBytes(), 0, tmpBuf, 103, 2);
				tmpBuf[105] = '3';

				System.arraycopy("24".getBytes(), 0, tmpBuf, 106, 2);

				System.arraycopy("25".getBytes(), 0, tmpBuf, 109, 2);
				tmpBuf[111] = (byte) (Byte.parseByte(utilFor8583.terminalConfig
						.getKeyIndex()) + '0');

				System.arraycopy("51".getBytes(), 0, tmpBuf, 112, 2);
				System.arraycopy("0011".getBytes(), 0, tmpBuf, 114, 4);
				System.arraycopy("00111".getBytes(), 0, tmpBuf, 118, 5);
				System.arraycopy("098".getBytes(), 0, tmpBuf, 123, 3);
			}
			movGen(62, tmpBuf, 126);

			break;

		default:
			break;
		}
	}

	/**
	 * Field 63 carries one fixed string, the card organisation or the operator id, depending on
	 * type; any other type returns without emitting the field.
	 */
	private static void setF63_CUP(UtilFor8583 utilFor8583) {
		byte[] F63_Field = null;

		switch (utilFor8583.trans.getTransType()) {
		case 3:
		case 23:
		case 28:
			F63_Field = "000".getBytes();
			break;
		case 10:
		case 11:
		case 16:
		case 17:
			F63_Field = utilFor8583.trans.getCardOrganization().getBytes();
			break;
		case 12:
		case 49:
			F63_Field = new byte[3];
			// Only the first two characters of the operator id are copied, followed by a space, so
			// the id must be at least two characters long.
			System.arraycopy(utilFor8583.getCurrentOperatorID().getBytes(), 0,
					F63_Field, 0, 2);
			F63_Field[2] = 0x20;
			break;
		default:
			return;
		}

		if (F63_Field != null && F63_Field.length > 0) {
			movGen(63, F63_Field, F63_Field.length);
		}
	}

	/**
	 * Handles the field 48 reply only for type 49. The BCD bytes are expanded to ASCII digits and
	 * the digits at positions 30 and 61 are read, the same gap positions setF48_CUP left. The
	 * settle flag is rebuilt from zero: digit 30 sets 0x10, 0x20, 0x40 or 0x80 for '1', '2', '3'
	 * or anything else, and digit 61 sets 0x01, 0x02, 0x04 or 0x08 the same way. The field must
	 * hold at least 31 bytes so that digit 61 exists.
	 */
	private static void procB48_CUP(byte[] F48_Field, UtilFor8583 utilFor8583) {
		byte[] tmpBuf = new byte[F48_Field.length * 2];

		if (49 != utilFor8583.trans.getTransType()) {
			return;
		}

		ByteUtil.bcdToAscii(F48_Field, 0, tmpBuf, 0, tmpBuf.length, 0);

		utilFor8583.terminalConfig.setSettleFlag((byte) 0);
		if (tmpBuf[30] == '1') {
			// The response code becomes "00" here, but any later branch that does not find '1' at
			// digit 61 replaces it with an empty array.
			utilFor8583.trans.setResponseCode(new byte[] { '0', '0' });

			utilFor8583.terminalConfig.setSettleFlag((byte) (utilFor8583.terminalConfig
					.getSettleFlag() | 0x10));
		} else if (tmpBuf[30] == '2' || tmpBuf[30] == '3') {
			utilFor8583.trans
					.setResponseCode(new byte[] {});

			if (tmpBuf[30] == '2') {
				utilFor8583.terminalConfig.setSettleFlag((byte) (utilFor8583.terminalConfig
						.getSettleFlag() | 0x20));
			} else {
				utilFor8583.terminalConfig.setSettleFlag((byte) (utilFor8583.terminalConfig
						.getSettleFlag() | 0x40));
			}
		} else {
			utilFor8583.trans
					.setResponseCode(new byte[] {});

			utilFor8583.terminalConfig.setSettleFlag((byte) (utilFor8583.terminalConfig
					.getSettleFlag() | 0x80));

		}

		if (tmpBuf[61] == '1') {
			utilFor8583.terminalConfig.setSettleFlag((byte) (utilFor8583.terminalConfig
					.getSettleFlag() | 0x01));
		} else if (tmpBuf[61] == '2' || tmpBuf[61] == '3') {
			utilFor8583.trans
					.setResponseCode(new byte[] {});

			if (tmpBuf[61] == '2') {
				utilFor8583.terminalConfig.setSettleFlag((byte) (utilFor8583.terminalConfig
						.getSettleFlag() | 0x02));
			} else {
				utilFor8583.terminalConfig.setSettleFlag((byte) (utilFor8583.terminalConfig
						.getSettleFlag() | 0x04));
			}
		} else {
			utilFor8583.trans
					.setResponseCode(new byte[] {});

			utilFor8583.terminalConfig.setSettleFlag((byte) (utilFor8583.terminalConfig
					.getSettleFlag() | 0x08));
		}
	}

	/**
	 * Stores the raw field 55 as issuer authentication data. For chip entry (mode 5), unless the
	 * response code is "98" or "68", it extracts the tags, passes the scripts, issuer data, auth
	 * code and response code to the EMV kernel, and stores the kernel's return in
	 * IcTransferMsgResult.
	 */
	private static void procB55_CUP(byte[] F55_Field, UtilFor8583 utilFor8583) {
		int ker_ret = -1;
		int i;
		utilFor8583.trans.setIssuerAuthData(F55_Field, 0, F55_Field.length);

		if (UtilFor8583.getInstance().trans.getEntryMode() == 5
				&& !Arrays.equals(utilFor8583.trans.getResponseCode(), "98"
						.getBytes())
				&& !Arrays.equals(utilFor8583.trans.getResponseCode(), "68"
						.getBytes())) {
			int c72_len, cAuthCode_len;
			int c91_len;
			byte[] cAuthCode = null;
			cAuthCode_len = 0;

			// These shared tag holders are cleared before parsing so that tags from an earlier
			// reply are never handed to the kernel.
			c9f36 = null;
			c91 = null;
			c71 = null;
			c72 = null;

			convertF55(F55_Field);
			c72_len = 0;
			if (c72 != null) {
				c72_len = c72.length;
			}

			c91_len = 0;
			if (c91 != null) {
				c91_len = c91.length;
			}

			// A null or empty auth code is passed as a null array with length 0.
			if ((utilFor8583.trans.getAuthCode() == null)
					|| (utilFor8583.trans.getAuthCode().equals(""))) {
				cAuthCode = null;
				cAuthCode_len = 0;
			} else {
				cAuthCode = utilFor8583.trans.getAuthCode().getBytes();
				cAuthCode_len = cAuthCode.length;
			}

			String str = "";
			Logger.info("===,Response Code:" + utilFor8583.trans
					.getResponseCode()[0]
					+ " "
					+ utilFor8583.trans.getResponseCode()[1]);

			if (c72 == null) {
				Logger.info("===,c72:null,c72_len:0");

			} else {
				str = "";
				for (i = 0; i < c72_len; i++) {
					str += String.format("", c72[i]);
				}
				Logger.info("" + str);
			}

			if (c91 == null) {
				Logger.info("===,c91:null,c91_len:0");
			} else {
				str = "";
				for (i = 0; i < c91_len; i++) {
					str += String.format("", c91[i]);
				}
				Logger.info("" + str + ",c91_len:" + c91_len);
			}

			// Lengths are passed as Java chars, as the native signature requires; a null tag array
			// goes together with a length of 0.
			ker_ret = EmvL2Interface.recvOnlineMessage(c72, (char) c72_len,
					c91, (char) c91_len, cAuthCode, (char) cAuthCode_len,
					utilFor8583.trans.getResponseCode(),
					(char) utilFor8583.trans.getResponseCode().length);
			Logger.info("===,recvOnlineMessage,ker_ret:" + ker_ret);
			utilFor8583.trans.setIcTransferMsgResult(ker_ret);
		}

	}

	/**
	 * Tag values looked for in field 55 and the static holders convertF55 fills. c9f36 and c91
	 * hold only the value bytes, while c71 and c72 hold the whole tag-length-value.
	 */
	static byte[] t9f36 = { (byte) 0x9f, (byte) 0x36 };
	static byte[] t91 = { (byte) 0x91 };
	static byte[] t71 = { (byte) 0x71 };
	static byte[] t72 = { (byte) 0x72 };
	static byte[] c9f36 = null;
	static byte[] c91 = null;
	static byte[] c71 = null;
	static byte[] c72 = null;

	/**
	 * Walks field 55 recursively, one tag per call, using single-byte lengths only. It stops
	 * quietly at the first tag outside 9F36, 91, 71 and 72, or at a length that runs past the
	 * data. Each call copies the remaining bytes into a new array and recurses on it. Example: 91
	 * 02 AA BB 72 03 01 02 03 sets c91 to AA BB and c72 to all five bytes 72 03 01 02 03.
	 */
	private static void convertF55(byte[] F55_Field) {
		int offset = 0;
		int len;
		byte temp[];
		if (F55_Field == null || F55_Field.length < 2) {
			return;
		}
		if (F55_Field[0] == t9f36[0]) {
			if (F55_Field[1] == t9f36[1]) {
				if (F55_Field.length < 3) {
					return;
				}
				offset += 3;

				len = F55_Field[2] & 0xFF;
				if (len > F55_Field.length - offset) {
					return;
				}
				c9f36 = new byte[len];
				System.arraycopy(F55_Field, offset, c9f36, 0, c9f36.length);
				offset += len;
				if (offset < F55_Field.length) {
					temp = new byte[F55_Field.length - offset];
					System.arraycopy(F55_Field, offset, temp, 0, temp.length);
					convertF55(temp);
				}
			}
		} else if (F55_Field[0] == t91[0]) {
			offset += 2;

			len = F55_Field[1] & 0xFF;
			if (len > F55_Field.length - offset) {
				return;
			}
			c91 = new byte[len];
			System.arraycopy(F55_Field, offset, c91, 0, c91.length);
			offset += len;
			if (offset < F55_Field.length) {
				temp = new byte[F55_Field.length - offset];
				System.arraycopy(F55_Field, offset, temp, 0, temp.length);
				convertF55(temp);
			}
		} else if (F55_Field[0] == t71[0]) {
			offset += 2;

			len = F55_Field[1] & 0xFF;
			if (len > F55_Field.length - offset) {
				return;
			}
			offset += len;
			// For tags 71 and 72 the copy starts at index 0 and runs to the end of the value, so
			// the tag and length bytes go to the kernel too.
			c71 = new byte[offset];
			System.arraycopy(F55_Field, 0, c71, 0, c71.length);
			if (offset < F55_Field.length) {
				temp = new byte[F55_Field.length - offset];
				System.arraycopy(F55_Field, offset, temp, 0, temp.length);
				convertF55(temp);
			}
		} else if (F55_Field[0] == t72[0]) {
			offset += 2;

			len = F55_Field[1] & 0xFF;
			if (len > F55_Field.length - offset) {
				return;
			}
			offset += len;
			c72 = new byte[offset];
			System.arraycopy(F55_Field, 0, c72, 0, c72.length);
			if (offset < F55_Field.length) {
				temp = new byte[F55_Field.length - offset];
				System.arraycopy(F55_Field, offset, temp, 0, temp.length);
				convertF55(temp);
			}
		}
	}

	/**
	 * Only type 12 reads field 60: bytes 1–3 hold the new batch number in BCD.
	 */
	private static void procB60_CUP(byte[] F60_Field, UtilFor8583 utilFor8583) {
		byte[] batchNumber;
		if (12 == utilFor8583.trans.getTransType()) {
			batchNumber = new byte[3];
			System.arraycopy(F60_Field, 1, batchNumber, 0, 3);
			utilFor8583.trans.setBatchNumber(ByteUtil.bcdToInt(batchNumber));
			Logger.info(""
					+ utilFor8583.trans.getBatchNumber());
		}
	}

	/**
	 * The first byte of field 62 is a status flag and is dropped; the rest goes to the kernel as
	 * CAPK data (type 1). The result is only logged. An empty field makes data.length − 1
	 * negative, and the array allocation throws.
	 */
	private static void getCAPKParamInfo(UtilFor8583 utilFor8583, byte[] data) {

		byte[] capk = new byte[data.length - 1];
		System.arraycopy(data, 1, capk, 0, capk.length);
		int res = EmvL2Interface.downloadParam(capk, capk.length, 1);
		if (res >= 0) {
			Logger.info("-------getCAPKParamInfo is succes");
		} else {
			Logger.info("-------getCAPKParamInfo is failed");
		}
	}

	/**
	 * Byte 0 is the next-block flag, later checked by setF60_CUP; bytes 1–3 are parsed into a
	 * count that is stored plus one.
	 */
	private static void getBlackList(UtilFor8583 utilFor8583, byte[] data) {
		utilFor8583.trans.setParamNextFlag(data[0]);
		byte[] length = new byte[3];
		System.arraycopy(data, 1, length, 0, 3);
		int len = NumberUtil.parseInt(length, 0, 10, false) + 1;
		utilFor8583.trans.setParamCount(len);
	}

	/**
	 * Same as getCAPKParamInfo, except the data is loaded into the kernel as EMV application
	 * parameters (type 0).
	 */
	private static void getEMVParamInfo(UtilFor8583 utilFor8583, byte[] data) {

		byte[] aParams = new byte[data.length - 1];
		System.arraycopy(data, 1, aParams, 0, aParams.length);
		int res = EmvL2Interface.downloadParam(aParams, aParams.length, 0);
		if (res >= 0) {
			Logger.info("-------getEMVParamInfo is succes");
		} else {
			Logger.info("-------getEMVParamInfo is failed");
		}
	}

	/**
	 * Reads field 62 of a reply by transaction type. Installment and bonus replies are read at
	 * fixed offsets, parameter downloads are forwarded or walked, and parameter queries add to
	 * paramData. Only type 12 leaves the switch with break and reaches the key extraction at the
	 * end; every other case returns first.
	 */
	private static void procB62_CUP(byte[] F62_Field, UtilFor8583 utilFor8583) {
		byte tmpCode[];
		byte tmpByte2[];
		int paramNum;
		int tempFldLen;
		int offset;
		byte tmpByte4[] = null;

		switch (utilFor8583.trans.getTransType()) {
		case 12:
			break;
		case 18:
			tmpByte4 = new byte[12];
			// The first 12 bytes are the first-term amount. The fee is at 15 when the fee is paid
			// at once ('0'), otherwise the first-term fee is at 40 and the per-term fee at 52, so
			// such a reply needs at least 64 bytes.
			System.arraycopy(F62_Field, 0, tmpByte4, 0, 12);
			utilFor8583.trans.setFirstTermAmount(NumberUtil.parseInt(tmpByte4,
					0, 10, false));

			if (utilFor8583.trans.getFeePayType() == '0') {
				tmpByte4 = new byte[12];
				System.arraycopy(F62_Field, 15, tmpByte4, 0, 12);
				utilFor8583.trans.setFee(NumberUtil.parseInt(tmpByte4, 0, 10,
						false));
			} else {
				tmpByte4 = new byte[12];
				System.arraycopy(F62_Field, 40, tmpByte4, 0, 12);
				utilFor8583.trans.setFirstTermFee(NumberUtil.parseInt(tmpByte4,
						0, 10, false));

				tmpByte4 = new byte[12];
				System.arraycopy(F62_Field, 52, tmpByte4, 0, 12);
				utilFor8583.trans.setPerTermFee(NumberUtil.parseInt(tmpByte4, 0,
						10, false));
			}
			return;
		case 20:
			// 10 bytes of bonus followed by a 12-byte self-pay amount at 10.
			tmpByte4 = new byte[10];
			System.arraycopy(F62_Field, 0, tmpByte4, 0, 10);
			utilFor8583.trans.setBonus(NumberUtil.parseInt(tmpByte4, 0, 10,
					false));
			tmpByte4 = new byte[12];
			System.arraycopy(F62_Field, 10, tmpByte4, 0, 12);
			utilFor8583.trans.setSelfPayAmount(NumberUtil.parseInt(tmpByte4,
					0, 10, false));
			return;
		case 59:
			if (utilFor8583.trans.getParamType() == 1) {
				getCAPKParamInfo(utilFor8583, F62_Field);
			} else if (utilFor8583.trans.getParamType() == 2) {
				getEMVParamInfo(utilFor8583, F62_Field);
			} else if (utilFor8583.trans.getParamType() == 3) {
				getBlackList(utilFor8583, F62_Field);
			} else {
				// Walk the parameter list: two-digit code followed by its value
				tempFldLen = F62_Field.length;
				offset = 0;
				tmpCode = new byte[2];
				tmpByte2 = new byte[2];
				// The value width for each code is fixed in this switch. An unknown code ends the
				// walk by zeroing tempFldLen, so anything after it is ignored. Codes 18 and 21
				// store one digit by subtracting '0', and 19 parses two characters after trimming
				// spaces.
				while (tempFldLen > 0) {
					System.arraycopy(F62_Field, offset, tmpCode, 0, 2);
					paramNum = Integer.parseInt(StringUtil.toString(tmpCode));
					offset += 2;
					tempFldLen -= 2;
					switch (paramNum) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						offset += 1;
						tempFldLen -= 1;
						break;
					case 11:
						offset += 2;
						tempFldLen -= 2;
						break;
					case 12:
						offset += 2;
						tempFldLen -= 2;
						break;
					case 13:
						offset += 1;
						tempFldLen -= 1;
						break;
					case 14:
					case 15:
					case 16:
						offset += 14;
						tempFldLen -= 14;
						break;
					case 17:
						offset += 14;
						tempFldLen -= 14;
						break;
					case 18:
						utilFor8583.terminalConfig.setTipSwitch((byte) (F62_Field[offset] - '0'));
						offset += 1;
						tempFldLen -= 1;
						break;
					case 19:
						System.arraycopy(F62_Field, offset, tmpByte2, 0, 2);
						utilFor8583.terminalConfig.setTipPercent(Integer
								.parseInt(StringUtil.trimSpace(new String(
										tmpByte2), 0)));
						offset += 2;
						tempFldLen -= 2;
						break;
					case 20:
						offset += 1;
						tempFldLen -= 1;
						break;
					case 21:
						utilFor8583.terminalConfig
								.setAutoLogoffSwitch((byte) (F62_Field[offset] - '0'));
						offset += 1;
						tempFldLen -= 1;
						break;
					case 22: {
						byte[] merchantName = new byte[40];
						System.arraycopy(F62_Field, offset, merchantName, 0, 40);
						try {
							utilFor8583.terminalConfig
									.setMerchantName(StringUtil
											.trimSpace(new String(merchantName, "")));
						} catch (UnsupportedEncodingException e) {

						}
						offset += 40;
						tempFldLen -= 40;
						break;
					}
					case 23:
						offset += 1;
						tempFldLen -= 1;
						break;
					case 24:
						offset += 1;
						tempFldLen -= 1;
						break;
					case 25:
						offset += 1;
						tempFldLen -= 1;
						break;
					case 26:
						tmpByte4 = new byte[4];
						System.arraycopy(F62_Field, offset, tmpByte4, 0, 4);
						// Byte 0 bits 0x80, 0x40, 0x20, 0x10, 0x08, 0x02 and 0x01 switch balance,
						// auth, cancel, auth completion, void completion, void sale and refund on
						// or off. Byte 1 bits 0x80 and 0x20 do the same for offline and auth
						// settle.
						if ((tmpByte4[0] & 0x80) != 0) {
							utilFor8583.terminalConfig.setBalanceSwitch((byte) 1);
						} else {
							utilFor8583.terminalConfig.setBalanceSwitch((byte) 0);
						}
						if ((tmpByte4[0] & 0x40) != 0) {
							utilFor8583.terminalConfig.setAuthSwitch((byte) 1);
						} else {
							utilFor8583.terminalConfig.setAuthSwitch((byte) 0);
						}
						if ((tmpByte4[0] & 0x20) != 0) {
							utilFor8583.terminalConfig.setCancelSwitch((byte) 1);
						} else {
							utilFor8583.terminalConfig
									.setCancelSwitch((byte) 0);
						}
						if ((tmpByte4[0] & 0x10) != 0) {
							utilFor8583.terminalConfig
									.setAuthCompSwitch((byte) 1);
						} else {
							utilFor8583.terminalConfig
									.setAuthCompSwitch((byte) 0);
						}
						if ((tmpByte4[0] & 0x08) != 0) {
							utilFor8583.terminalConfig
									.setVoidCompSwitch((byte) 1);
						} else {
							utilFor8583.terminalConfig
									.setVoidCompSwitch((byte) 0);
						}
						if ((tmpByte4[0] & 0x02) != 0) {
							utilFor8583.terminalConfig
									.setVoidSaleSwitch((byte) 1);
						} else {
							utilFor8583.terminalConfig
									.setVoidSaleSwitch((byte) 0);
						}
						if ((tmpByte4[0] & 0x01) != 0) {
							utilFor8583.terminalConfig
									.setRefundSwitch((byte) 1);
						} else {
							utilFor8583.terminalConfig
									.setRefundSwitch((byte) 0);
						}

						if ((tmpByte4[1] & 0x80) != 0) {
							utilFor8583.terminalConfig
									.setOfflineSwitch((byte) 1);
						} else {
							utilFor8583.terminalConfig
									.setOfflineSwitch((byte) 0);
						}
						if ((tmpByte4[1] & 0x20) != 0) {
							utilFor8583.terminalConfig
									.setAuthSettleSwitch((byte) 1);
						} else {
							utilFor8583.terminalConfig
									.setAuthSettleSwitch((byte) 0);
						}
						if ((tmpByte4[1] & 0x10) != 0) {
						}
						if ((tmpByte4[1] & 0x08) != 0) {
						}
						offset += 4;
						tempFldLen -= 4;
						break;
					case 51:
						offset += 12;
						tempFldLen -= 12;
						break;
					default:
						tempFldLen = 0;
					}
				}
			}
			return;
		case 61:
			// The first byte is the continuation flag. Unless it is '0' (0x30), the rest is added
			// to paramData, and the count becomes length / 23 (for example, 92 bytes give 4
			// records). A flag of '3' (0x33) ends the check stage, starts the download stage and
			// resets the count for setF62_CUP to step through.
			if (utilFor8583.trans.getParamType() == 1) {
				utilFor8583.trans.setParamNextFlag(F62_Field[0]);
				if (F62_Field[0] != 0x30 && F62_Field.length > 1) {
					utilFor8583.trans.addParamData(F62_Field, 1,
							F62_Field.length - 1);
				}
				utilFor8583.trans.setParamCount(utilFor8583.trans
						.getParamDataLength()
						/ 23);
				if (F62_Field[0] == 0x33) {
					utilFor8583.trans.setIcParamsCapkCheckNeed(false);
					utilFor8583.trans.setIcParamsCapkDownloadNeed(true);
					utilFor8583.trans.setParamCount(0);
				} else {
					utilFor8583.trans.setIcParamsCapkCheckNeed(true);
				}
			} else if (utilFor8583.trans.getParamType() == 2) {
				utilFor8583.trans.setParamNextFlag(F62_Field[0]);
				if (F62_Field[0] != 0x30 && F62_Field.length > 1) {
					offset = 1;
					// Counts records by stepping 3 + length byte each time. The field must end
					// exactly on a record boundary, otherwise offset + 2 can run past the array.
					while (offset < F62_Field.length) {
						offset += 3 + F62_Field[offset + 2];
						utilFor8583.trans.setParamCount(utilFor8583.trans
								.getParamCount() + 1);
					}
					utilFor8583.trans.addParamData(F62_Field, 1,
							F62_Field.length - 1);
				}
				if (F62_Field[0] == 0x33) {
					utilFor8583.trans.setIcParamsCapkCheckNeed(false);
					utilFor8583.trans.setIcParamsCapkDownloadNeed(true);
					utilFor8583.trans.setParamCount(0);
				} else {
					utilFor8583.trans.setIcParamsCapkCheckNeed(true);
				}
			}
			return;
		default:
			return;
		}

		// Type 12 only: key material sits at fixed offsets, 16-byte PIK at 44 with its 4-byte
		// check at 60, 8-byte MAK at 64 with its check at 80, 16-byte TDK at 84 with its check at
		// 100. Bytes 72–79 are skipped, and the field must hold at least 104 bytes.
		utilFor8583.PIK = new byte[16];
		utilFor8583.PIKCheck = new byte[4];
		utilFor8583.MAK = new byte[8];
		utilFor8583.MAKCheck = new byte[4];
		utilFor8583.TDK = new byte[16];
		utilFor8583.TDKCheck = new byte[4];
		System.arraycopy(F62_Field, 44, utilFor8583.PIK, 0, 16);
		System.arraycopy(F62_Field, 60, utilFor8583.PIKCheck, 0, 4);
		System.arraycopy(F62_Field, 64, utilFor8583.MAK, 0, 8);
		System.arraycopy(F62_Field, 80, utilFor8583.MAKCheck, 0, 4);
		System.arraycopy(F62_Field, 84, utilFor8583.TDK, 0, 16);
		System.arraycopy(F62_Field, 100, utilFor8583.TDKCheck, 0, 4);
	}

	/**
	 * Except for type 12, the first three bytes are the card organisation and up to 60 following
	 * bytes are split into three 20-byte host text lines. For example, 45 text bytes give lines of
	 * 20, 20 and 5, and anything past the third line is ignored.
	 */
	private static void procB63_CUP(byte[] F63_Field, UtilFor8583 utilFor8583) {
		int offset, textLength;
		byte[] hostText, cardOrg;

		if (12 != utilFor8583.trans.getTransType()) {
			offset = 0;

			cardOrg = new byte[3];
			System.arraycopy(F63_Field, 0, cardOrg, 0, 3);
			utilFor8583.trans.setCardOrganization(StringUtil.toString(cardOrg));
			offset += 3;
			textLength = F63_Field.length - offset;
			if (textLength > 0) {
				if (textLength > 20) {
					hostText = new byte[20];
					System.arraycopy(F63_Field, offset, hostText, 0, 20);
					try {
						utilFor8583.trans.setHostText1(new String(hostText, ""));
					} catch (UnsupportedEncodingException e) {

					}
					offset += 20;
					textLength -= 20;
					if (textLength > 0) {
						if (textLength > 20) {
							System.arraycopy(F63_Field, offset, hostText, 0, 20);
							try {
								utilFor8583.trans.setHostText2(new String(
										hostText, ""));
							} catch (UnsupportedEncodingException e) {

							}
							offset += 20;
							textLength -= 20;
							if (textLength > 0) {
								if (textLength >= 20) {
									System.arraycopy(F63_Field, offset,
											hostText, 0, 20);
									try {
										utilFor8583.trans
												.setHostText3(new String(
														hostText, ""));
									} catch (UnsupportedEncodingException e) {

									}
								} else {
									hostText = new byte[textLength];
									System.arraycopy(F63_Field, offset,
											hostText, 0, textLength);
									try {
										utilFor8583.trans
												.setHostText3(new String(
														hostText, ""));
									} catch (UnsupportedEncodingException e) {

									}
								}
							}
						} else {
							hostText = new byte[textLength];
							System.arraycopy(F63_Field, offset, hostText, 0,
									textLength);
							try {
								utilFor8583.trans.setHostText2(new String(
										hostText, ""));
							} catch (UnsupportedEncodingException e) {

							}
						}
					}
				} else {
					hostText = new byte[textLength];
					System.arraycopy(F63_Field, offset, hostText, 0, textLength);
					try {
						utilFor8583.trans.setHostText1(new String(hostText, ""));
					} catch (UnsupportedEncodingException e) {

					}
				}
			}
		}

	}

	public static int pack(boolean uploadFlag, UtilFor8583 utilFor8583) {
		return pack(uploadFlag, utilFor8583, null);
	}

	/**
	 * Packs one request and returns the frame length; the frame itself is read through
	 * getSendData. Field values go in bitMap order through movGen. The header is written after the
	 * body length is known, and iso.GetDataBuffer copies the ISO message in after the 11 header
	 * bytes.
	 */
	public static int pack(boolean uploadFlag, UtilFor8583 utilFor8583,
			int[] defaultBitMap) {
		byte F_Bitmap[];
		iso.clearBitFlag();
		int[] bitMap;

		if (uploadFlag) {
			// Upload mode uses fixed type bytes 0x03 0x20; otherwise the type's four ASCII digits
			// are packed into two BCD bytes.
			F_MessageType[0] = 3;
			F_MessageType[1] = 32;
		} else {
			Logger.info("appState.trans.getTransType() = "
					+ utilFor8583.trans.getTransType());
			ByteUtil.asciiToBCD(MessageType.getReqMsgType(utilFor8583.trans
					.getTransType()), 0, F_MessageType, 0, 4, 0);
		}
		movGen(0, F_MessageType, 0);

		// Eight zero bytes reserve the bitmap's place; iso.SetBitmap is called only after every
		// movGen has recorded its field in bitFlag.
		F_Bitmap = new byte[] { 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00 };

		movGen(1, F_Bitmap, 0);
		utilFor8583.trans.setMacFlag(false);
		if (defaultBitMap != null) {
			bitMap = defaultBitMap;
		} else {
			bitMap = ISOField.bitMap[utilFor8583.trans.getTransType()];
		}

		for (int i = 0; i < bitMap.length; i++) {
			Logger.info("pack field " + bitMap[i]);
			switch (bitMap[i]) {
			case 2:
				// The PAN's digit count is the declared length, so 16 digits become 8 BCD bytes
				// with prefix 16.
				if (utilFor8583.trans.getPAN().length() > 0) {
					byte[] F2_AccountNumber = new byte[(utilFor8583.trans
							.getPAN().length() + 1) / 2];
					ByteUtil.asciiToBCD(utilFor8583.trans.getPAN().getBytes(),
							0, F2_AccountNumber, 0, utilFor8583.trans.getPAN()
									.length(), 0);
					movGen(2, F2_AccountNumber, utilFor8583.trans.getPAN()
							.length());
				}
				break;

			case 3:
				F3_ProcessingCode = new byte[3];
				// Adjustment types 72–75 send the processing code of the original transaction's
				// type rather than their own.
				if (null != utilFor8583.oldTrans
						&& utilFor8583.oldTrans.getOldProcesscode().equals("")
						&& (70 == utilFor8583.trans
								.getTransType())) {
					ByteUtil.asciiToBCD(MessageType.getProcessingCode(2), 0,
							F3_ProcessingCode, 0, 6, 0);
				} else if (null != utilFor8583.oldTrans
						&& (72 == utilFor8583.trans
								.getTransType()
								|| 73 == utilFor8583.trans
										.getTransType()
								|| 74 == utilFor8583.trans
										.getTransType() || 75 == utilFor8583.trans
								.getTransType())) {
					ByteUtil.asciiToBCD(MessageType.getProcessingCode(utilFor8583.oldTrans
							.getTransType()), 0, F3_ProcessingCode, 0, 6, 0);
				} else {
					ByteUtil.asciiToBCD(MessageType.getProcessingCode(utilFor8583.trans
							.getTransType()), 0, F3_ProcessingCode, 0, 6, 0);
				}

				movGen(3, F3_ProcessingCode, 0);
				break;

			case 4:
				byte F4_Amount[] = new byte[6];
				// The amount as a 12-character currency string becomes 6 BCD bytes. Fixed-length
				// fields pass 0 because movGen takes their size from the table.
				ByteUtil.asciiToBCD(AppUtil.toCurrency(utilFor8583.trans
						.getTransAmount(), false), 0, F4_Amount, 0, 12, 0);
				movGen(4, F4_Amount, 0);
				break;

			case 11:
				// Types 70–75 reuse the original trace number, so oldTrans must be present for
				// them.
				if (utilFor8583.trans.getTransType() == 70
						|| utilFor8583.trans.getTransType() == 71
						|| utilFor8583.trans.getTransType() == 72
						|| utilFor8583.trans.getTransType() == 73
						|| utilFor8583.trans.getTransType() == 74
						|| utilFor8583.trans.getTransType() == 75) {
					movGen(11, NumberUtil.intToBcd(utilFor8583.oldTrans
							.getOldTrace(), 3), 0);
				} else {
					movGen(11, NumberUtil.intToBcd(utilFor8583.trans.getTrace(), 3),
							0);
				}
				break;
			case 12:
				if (utilFor8583.trans.getTransTime().length() == 6) {
					byte F12_Time[] = new byte[3];
					ByteUtil.asciiToBCD(utilFor8583.trans.getTransTime()
							.getBytes(), 0, F12_Time, 0, 6, 0);
					movGen(12, F12_Time, 0);
				}
				break;

			case 13:
				// The date must be 8 characters long, but only its first four characters are
				// packed into the 2 BCD bytes.
				if (utilFor8583.trans.getTransDate().length() == 8) {
					byte F13_Date[] = new byte[2];
					ByteUtil.asciiToBCD(utilFor8583.trans.getTransDate()
							.getBytes(), 0, F13_Date, 0, 4, 0);
					movGen(13, F13_Date, 0);
				}
				break;

			case 14:
				if (utilFor8583.trans.getExpiry().length() == 4) {
					byte F14_Expiry[] = new byte[2];
					ByteUtil.asciiToBCD(
							utilFor8583.trans.getExpiry().getBytes(), 0,
							F14_Expiry, 0, 4, 0);
					movGen(14, F14_Expiry, 0);
				}
				break;

			case 22:
				byte F22_Pose[] = new byte[2];
				if (utilFor8583.trans.getTransType() == 24
						|| utilFor8583.trans.getTransType() == 25) {
					F22_Pose[0] = (byte) 0x92;
				} else {
					// Transactions marked "4000" reuse the old entry mode, which requires
					// oldTrans; types 24 and 25 always send 0x92.
					if ("4000".equals(utilFor8583.trans.getApmpTransType()))
						F22_Pose[0] = utilFor8583.oldTrans.getOldEntryMode();
					else
						F22_Pose[0] = utilFor8583.trans.getEntryMode();
				}
				F22_Pose[1] = utilFor8583.trans.getPinMode();

				movGen(22, F22_Pose, 0);
				break;
			case 23:
				String csn;
				EMVICData mEMVICData = EMVICData.getEMVICInstance();
				csn = mEMVICData.getCardSeqNo();
				if (csn != null && !csn.equals("")) {
					byte F23_CSN[] = new byte[2];
					// Three ASCII digits of the card sequence number are packed into 2 BCD bytes;
					// the final 1 argument is a flag passed to asciiToBCD.
					ByteUtil.asciiToBCD(csn.getBytes(), 0, F23_CSN, 0, 3, 1);
					movGen(23, F23_CSN, 0);
				}
				break;

			case 25:
				byte F25_POCC[] = new byte[1];
				switch (utilFor8583.trans.getTransType()) {
				case 4:
				case 6:
				case 7:
				case 8:
				case 9:
					F25_POCC[0] = 0x06;
					break;
				case 5:
					F25_POCC[0] = 0x60;
					break;
				case 18:
				case 19:
					F25_POCC[0] = 0x64;
					break;
				case 20:
				case 21:
				case 22:
					F25_POCC[0] = 0x65;
					break;
				case 24:
				case 25:
					F25_POCC[0] = 0x67;
					break;
				case 26:
				case 27:
				case 28:
					F25_POCC[0] = 0x08;
					break;
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
					F25_POCC[0] = 0x18;
					break;
				case 36:
				case 38:
				case 39:
					F25_POCC[0] = (byte) 0x91;
					break;
				case 43:
					F25_POCC[0] = 0x66;
					break;
				case 76:
					F25_POCC[0] = (byte) 0x82;
					break;
				// Without a listed type, the byte stays 0 unless oldTrans exists and the type is
				// 72–75, which gives 0x06.
				default:
					if (null != utilFor8583.oldTrans) {
						if (72 == utilFor8583.trans.getTransType()
								|| 73 == utilFor8583.trans.getTransType()
								|| 74 == utilFor8583.trans.getTransType()
								|| 75 == utilFor8583.trans.getTransType()) {
							F25_POCC[0] = 0x06;
						} else if (70 == utilFor8583.trans.getTransType()) {
							F25_POCC[0] = 0x00;
						}
					} else {
						F25_POCC[0] = 0x00;
					}
					break;
				}
				movGen(25, F25_POCC, 0);
				break;

			case 26:
				// Field 26 is sent only with a PIN block, and then always as 0x12.
				if (utilFor8583.trans.getPinBlock() != null) {
					byte F26_Capture[] = new byte[1];
					F26_Capture[0] = 0x12;
					movGen(26, F26_Capture, 0);
				}
				break;
			case 35:
				// Track data is packed like the PAN: the digit count is the declared length and (n
				// + 1) / 2 bytes are written.
				if (utilFor8583.trans.getTrack2Data() != null
						&& utilFor8583.trans.getTrack2Data().length() > 0) {
					byte[] track2Data = new byte[(utilFor8583.trans
							.getTrack2Data().length() + 1) / 2];
					ByteUtil.asciiToBCD(utilFor8583.trans.getTrack2Data()
							.getBytes(), 0, track2Data, 0, utilFor8583.trans
							.getTrack2Data().length(), 0);
					movGen(35, track2Data, utilFor8583.trans.getTrack2Data()
							.length());
				}
				break;
			case 36:
				if (utilFor8583.trans.getTrack3Data() != null
						&& utilFor8583.trans.getTrack3Data().length() > 0) {
					byte[] track3Data = new byte[(utilFor8583.trans
							.getTrack3Data().length() + 1) / 2];
					ByteUtil.asciiToBCD(utilFor8583.trans.getTrack3Data()
							.getBytes(), 0, track3Data, 0, utilFor8583.trans
							.getTrack3Data().length(), 0);
					movGen(36, track3Data, utilFor8583.trans.getTrack3Data()
							.length());
				}
				break;

			case 37:
				if (utilFor8583.trans.getRRN().length() > 0) {
					movGen(37, utilFor8583.trans.getRRN().getBytes(), 0);
				}
				break;

			case 38:
				// oldTrans is needed whenever field 38 is in the bitmap. A reversal-reason high
				// nibble selects the first branch: voids/completions (6–9) send the old auth code;
				// other types send the current code, or the old one if the current code is empty.
				// Without it, every case except type 10 with authType 3 sends an auth code, the
				// old one for types 6–9 and 72–75.
				if ((utilFor8583.oldTrans.getReversalReason() & 0xF0) != 0) {
					if (utilFor8583.trans.getTransType() == 8
							|| utilFor8583.trans.getTransType() == 9
							|| utilFor8583.trans.getTransType() == 7
							|| utilFor8583.trans.getTransType() == 6) {
						movGen(38, utilFor8583.oldTrans.getOldAuthCode()
								.getBytes(), 0);
					} else if (utilFor8583.trans.getAuthCode().length() > 0) {
						movGen(38, utilFor8583.trans.getAuthCode().getBytes(),
								0);
					} else {
						if (utilFor8583.oldTrans.getOldAuthCode().length() > 0) {
							movGen(38, utilFor8583.oldTrans.getOldAuthCode()
									.getBytes(), 0);
						}

					}
				} else if ((10 != utilFor8583.trans.getTransType())
						|| (3 != utilFor8583.trans.getAuthType())) {
					if (utilFor8583.trans.getTransType() == 8
							|| utilFor8583.trans.getTransType() == 9
							|| utilFor8583.trans.getTransType() == 7
							|| utilFor8583.trans.getTransType() == 6
							|| utilFor8583.trans.getTransType() == 72
							|| utilFor8583.trans.getTransType() == 73
							|| utilFor8583.trans.getTransType() == 74
							|| utilFor8583.trans.getTransType() == 75) {
						if (utilFor8583.oldTrans.getOldAuthCode().length() > 0) {
							movGen(38, utilFor8583.oldTrans.getOldAuthCode()
									.getBytes(), 0);
						}
					} else {
						if (utilFor8583.trans.getAuthCode().length() > 0) {
							movGen(38, utilFor8583.trans.getAuthCode()
									.getBytes(), 0);
						}
					}
				}

				break;
			case 39:
				if (utilFor8583.trans.getTransType() == 70
						|| utilFor8583.trans.getTransType() == 71
						|| utilFor8583.trans.getTransType() == 72
						|| utilFor8583.trans.getTransType() == 73
						|| utilFor8583.trans.getTransType() == 74
						|| utilFor8583.trans.getTransType() == 75) {
					// For types 70–75 both response codes are replaced with empty arrays before
					// field 39 is sent.
					utilFor8583.trans.setResponseCode(new byte[] {});
					utilFor8583.oldTrans.setOldResponseCode(new byte[] {});
					movGen(39, utilFor8583.trans.getResponseCode(), 0);
				}
				break;
			case 40:
				setF40_CUP(utilFor8583);
				break;
			case 41: // add terminal id
				if (utilFor8583.terminalConfig.getTID().length() > 0) {
					movGen(41, utilFor8583.terminalConfig.getTID().getBytes(), 0);
				}
				break;
			case 42:// add merchant id
				if (utilFor8583.terminalConfig.getMID().length() > 0) {
					movGen(42, utilFor8583.terminalConfig.getMID().getBytes(), 0);
				}
				break;
			case 48: // add bit 48
				setF48_CUP(utilFor8583, uploadFlag);
				break;
			case 49:
				movGen(49, utilFor8583.trans.getTransCurrency().getBytes(), 0);
				break;
			case 52:
				if (utilFor8583.trans.getPinBlock() != null
						&& utilFor8583.trans.getPinBlock().length == 8) {
					movGen(52, utilFor8583.trans.getPinBlock(), 0);
				}
				break;
			case 53:
				// Sent when there is an 8-byte PIN block or any track 2. The first byte is 0x26
				// unless a PIN block exists with an empty PAN (0x16); the second byte is 0x00 in
				// both branches.
				if ((utilFor8583.trans.getPinBlock() != null && utilFor8583.trans
						.getPinBlock().length == 8)
						|| utilFor8583.trans.getTrack2Data() != null) {
					byte F53_SCI[] = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00,
							0x00, 0x00, 0x00 };
					if (utilFor8583.trans.getPinBlock() == null) {
						F53_SCI[0] = 0x26;
					} else {
						if (utilFor8583.trans.getPAN().length() > 0) {
							F53_SCI[0] = 0x26;
						} else {
							F53_SCI[0] = 0x16;
						}
					}

					if (utilFor8583.trans.getTrack2Data() == null) {
						F53_SCI[1] = 0x00;
					} else {

						F53_SCI[1] = 0x00;
					}
					movGen(53, F53_SCI, 0);
				}
				break;
			case 54:
				// The tip goes out as its currency string, with the string's own length as the
				// field length.
				byte F54_TIP[] = AppUtil.toCurrency(utilFor8583.trans
						.getTipAmount().intValue(), false);
				movGen(54, F54_TIP, F54_TIP.length);
				break;
			case 55:
				// Stored reversal chip data comes before the current ICC hex string; for the hex
				// form, the byte length is half the character count.
				if (utilFor8583.trans.getICCRevData() != null) {
					movGen(55, utilFor8583.trans.getICCRevData(),
							utilFor8583.trans.getICCRevData().length);
				} else {
					if (utilFor8583.trans.getICCData() != null
							&& utilFor8583.trans.getICCData().length() > 0) {
						movGen(55, StringUtil.hexString2bytes(utilFor8583.trans
								.getICCData()),
								utilFor8583.trans.getICCData().length() / 2);
					}
				}
				break;

			case 60: // add bit 60
				setF60_CUP(utilFor8583);
				break;
			case 61:
				setF61_CUP(utilFor8583);
				break;
			case 62:
				setF62_CUP(utilFor8583);
				break;
			case 63:
				setF63_CUP(utilFor8583);
				break;
			case 64:
				// Field 64 writes no data here; it only records that a MAC is wanted. Upload
				// messages never set the flag.
				if (!uploadFlag) {
					utilFor8583.trans.setMacFlag(true);
				}
				break;
			default:

				break;
			}
			Logger.info("++++++++++++++++++++++++");
		}
		iso.SetBitmap();
		int iso8583Len;
		byte temp[];
		iso8583Len = ISO8583.GetDataLength(iso);
		// Frame layout: a 5-byte TPDU, a 6-byte header (bytes 5–10), then the ISO message starting
		// at byte 11.
		sendData = new byte[5 + 6 + iso8583Len];

		System.arraycopy(
				StringUtil.hexString2bytes(utilFor8583.terminalConfig.getTPDU()),
				0, sendData, 0, 5);

		// Header byte 5 is 0x61 for chip entry (mode 5) and 0x60 otherwise.
		if (utilFor8583.trans.getEntryMode() == 5) {
			sendData[5] = 0x61;
		} else {
			sendData[5] = 0x60;
		}

		sendData[6] = 0x31;
		sendData[7] = 0x00;
		sendData[8] = 0x31;

		temp = Arrays.copyOf(StringUtil.hexString2bytes("".substring(Math.min(3, "".length()))), 2);
		System.arraycopy(temp, 0, sendData, 9, 2);
		ISO8583.GetDataBuffer(sendData, (short) (5 + 6), iso);

		// Byte 20 is the last bitmap byte (11 header bytes + 2 type bytes + 7), and its bit 0x01
		// is field 64, so the MAC bit is set directly. No MAC bytes are included in the returned
		// length.
		if (utilFor8583.trans.getMacFlag()) {
			sendData[20] |= 0x01;
		}

		sendDataLength = 5 + 6 + iso8583Len;
		return sendDataLength;
	}

	/**
	 * Parses a reply frame. It returns false on a wrong message type or on the first field that
	 * fails its check or throws. Fields are read in bitmap order because each saveData consumes
	 * the next bytes of the shared buffer, and one failure stops the reading of all later fields.
	 */
	public static boolean unpack(byte[] databuf, UtilFor8583 utilFor8583) {

		int offset;
		byte F_Bitmap[];
		boolean ret;
		Logger.info("appState.trans.getTransType() = "
				+ utilFor8583.trans.getTransType());
		// The expected type and processing code are rebuilt from the current transaction type, not
		// taken from the last pack, so trans must still describe the request.
		ByteUtil.asciiToBCD(MessageType.getReqMsgType(utilFor8583.trans.getTransType()),
				0, F_MessageType, 0, 4, 0);

		F3_ProcessingCode = new byte[3];
		ByteUtil.asciiToBCD(MessageType.getProcessingCode(utilFor8583.trans.getTransType()), 0,
				F3_ProcessingCode, 0, 6, 0);

		ret = true;
		offset = 0;
		// "FF" stays as the response code when the reply has no field 39.
		utilFor8583.trans.setResponseCode(new byte[] { 'F', 'F' });
		utilFor8583.trans.setMacFlag(false);

		offset += 2;
		offset += 3;

		byte[] temp = new byte[1];
		// The header byte at databuf[7] is expanded to two digits. If its low digit is not '9'
		// (for example 0x10 gives "10"), the parameter-download flag is cleared.
		System.arraycopy(databuf, offset + 2, temp, 0, 1);
		byte[] pos_Status_Require = ByteUtil.bcdToAscii(temp, 0, 1);
		if (pos_Status_Require[1] != 0x39) {

			utilFor8583.trans.setParamDownloadFlag(false);

		}

		if (utilFor8583.trans.getTransType() == 12) {
			CapkManager.updateParams();
		}

		// 5 + 6 = 11 bytes of TPDU and header are skipped, the same prefix pack writes.
		offset += 6;
		iso.setOffset((short) 0);

		iso.setDataBuffer(databuf, offset, databuf.length - offset);

		// A reply type must match the first byte and be 0x10 higher in the second, so a 02 00
		// request expects 02 10. The int sum is compared, so a second byte of 0xF0 or more can
		// never match.
		if (!(databuf[offset] == F_MessageType[0] && databuf[offset + 1] == F_MessageType[1] + 0x10)) {
			Logger.info("MessageType Error");
			Logger.info("F_MessageType[0] = "
					+ String.format("", F_MessageType[0]));
			Logger.info("F_MessageType[1] = "
					+ String.format("", F_MessageType[1]));
			Logger.info("databuf[offset] = "
					+ String.format("", databuf[offset]));
			Logger.info("databuf[offset+1] = "
					+ String.format("", databuf[offset + 1]));
			return false;
		}
		offset += 2;

		F_Bitmap = new byte[8];
		System.arraycopy(databuf, offset, F_Bitmap, 0, 8);
		offset += 8;

		// Offset 10 skips the 2 type bytes and 8 bitmap bytes copied into the buffer, so the first
		// fetch reads the first present field.
		iso.setOffset((short) 10);

		byte bitmask;
		for (int i = 0; i < 8; i++) {
			bitmask = (byte) 0x80;
			for (int j = 0; j < 8; j++) {
				// Bit 1 only marks the secondary bitmap and carries no field
				if ((i != 0 || j != 0) && (F_Bitmap[i] & bitmask) != 0) {
					// Field number from bitmap position: byte i, bit j from the top, so i = 4, j =
					// 6 gives field 39.
					int n = (i << 3) + j + 1;
					try {
						Logger.info("Count isotable[] index n = " + n);
						ret = saveData(n, utilFor8583);
						if (!ret) {
							Logger.info("saveData[" + n + "] fail");
							return ret;
						}
					} catch (Exception e) {
						Logger.info("saveData[" + n + "]" + "Exception");
						e.printStackTrace();
						return false;
					}
				}
				bitmask = (byte) ((bitmask & 0xFF) >>> 1);
			}
		}
		return ret;
	}

	/**
	 * Appends one field to the shared buffer and marks its bit for SetBitmap (fields 0 and 1 are
	 * not marked). It returns -1 for a field number outside 0–65, otherwise 0. For fixed types the
	 * length argument is ignored and taken from the table. For variable types it is the content
	 * length: digits for numeric types, bytes otherwise.
	 */
	public static int movGen(int bit, byte[] pData, int length) {
		byte[] llvar = new byte[1];
		byte[] lllvar = new byte[2];
		ISOTable[] isotable;
		if (iso.isotable != null) {
			isotable = iso.isotable;
		} else {
			isotable = CUPPack.isotable;
		}

		if (bit < 0 || bit > 65) {
			return -1;
		}

		if (bit >= 2) {
			iso.bitFlag[bit - 2] = 1;
		}

		// An unknown fieldType writes no data but still leaves the bit set.
		switch (isotable[bit].fieldType) {
		case ATTBIN:
			// Binary sizes are given in bits, so 64 becomes 8 bytes; field 52 is the exception and
			// uses fieldLen directly.
			length = isotable[bit].fieldLen / 8;
			if (bit == 52) {
				length = isotable[bit].fieldLen;
			}
			break;
		case ATTN:
			length = (isotable[bit].fieldLen + 1) / 2;
			break;
		case ATTN | FLLVAR:
			// Two-digit BCD length prefix, so a 19-digit PAN gives prefix 0x19 followed by 10 data
			// bytes; lengths above 99 do not fit.
			llvar[0] = (byte) ((length % 10) + (length / 10) * 0x10);
			iso.setDataBuffer(llvar, 0, 1);
			length = (length + 1) / 2;
			break;
		case ATTN | FLLLVAR:
			// Three-digit length in two bytes: hundreds in the first, tens and units in BCD in the
			// second, so 126 gives 01 26; lengths of 1000 or more do not fit.
			lllvar[0] = (byte) (length / 100);
			lllvar[1] = (byte) (((length % 100) % 10) + ((length % 100) / 10)
					* 0x10);
			iso.setDataBuffer(lllvar, 0, 2);
			length = (length + 1) / 2;
			break;
		case ATTAN:
		case ATTANS:
			length = isotable[bit].fieldLen;
			break;
		case ATTAN | FLLLVAR:
		case ATTANS | FLLLVAR:
			lllvar[0] = (byte) (length / 100);
			lllvar[1] = (byte) (((length % 100) % 10) + ((length % 100) / 10) * 0x10);
			iso.setDataBuffer(lllvar, 0, 2);
			break;
		case ATTANS | FLLVAR:
			llvar[0] = (byte) ((length % 10) + (length / 10) * 0x10);
			iso.setDataBuffer(llvar, 0, 1);
			break;
		default:
			length = 0;
			break;
		}

		if (length != 0) {
			String temp = "";
			for (byte b : pData) {
				temp += String.format("", b);
			}
			Logger.info(temp + ", length = " + length);
			iso.setDataBuffer(pData, 0, length);
		}
		return 0;
	}

	/**
	 * Reads the next field from the shared buffer, decoding its length prefix the same way movGen
	 * writes it, and then acts by field number. It returns false on a mismatch in processing code,
	 * amount, TID or MID; other fields are stored or passed to the procB* handlers.
	 */
	private static boolean saveData(int bit, UtilFor8583 utilFor8583) {
		int length, fieldLen;
		boolean ret = true;
		byte tempBuffer[];
		byte[] llvar = new byte[1];
		byte[] lllvar = new byte[2];
		ISOTable[] isotable;
		if (iso.isotable != null) {
			isotable = iso.isotable;
		} else {
			isotable = CUPPack.isotable;
		}
		switch (isotable[bit].fieldType) {
		case ATTBIN:
			length = isotable[bit].fieldLen;
			fieldLen = isotable[bit].fieldLen;
			break;
		case ATTN:
			length = (isotable[bit].fieldLen + 1) / 2;
			fieldLen = isotable[bit].fieldLen;
			break;
		case ATTN | FLLVAR:
			iso.fetchDataBuffer(llvar, 0, 1);
			// Decodes a one-byte BCD length: 0x19 means 19 digits, read as 10 bytes.
			length = ((llvar[0] >> 4) & 0x0F) * 10 + (llvar[0] & 0x0F);
			fieldLen = length;

			length = (length + 1) / 2;
			break;
		case ATTN | FLLLVAR:
			iso.fetchDataBuffer(lllvar, 0, 2);
			// Only the low nibble of the first byte counts as hundreds, so 01 26 decodes to 126.
			length = lllvar[0] & 0x0F;
			length *= 100;
			length += ((lllvar[1] >> 4) & 0x0F) * 10 + (lllvar[1] & 0x0F);
			fieldLen = length;
			length = (length + 1) / 2;
			break;
		case ATTAN:
		case ATTANS:
			length = isotable[bit].fieldLen;
			fieldLen = isotable[bit].fieldLen;
			break;
		case ATTAN | FLLLVAR:
		case ATTANS | FLLLVAR:
			iso.fetchDataBuffer(lllvar, 0, 2);
			length = lllvar[0] & 0x0F;
			length *= 100;
			length += ((lllvar[1] >> 4) & 0x0F) * 10 + (lllvar[1] & 0x0F);
			fieldLen = length;
			break;
		case ATTANS | FLLVAR:
			iso.fetchDataBuffer(llvar, 0, 1);
			length = ((llvar[0] >> 4) & 0x0F) * 10 + (llvar[0] & 0x0F);
			fieldLen = length;
			break;

		default:
			length = 0;
			fieldLen = 0;
			break;
		}

		tempBuffer = new byte[length];
		iso.fetchDataBuffer(tempBuffer, 0, tempBuffer.length);
		byte[] F2_AccountNumber, F4_Amount;
		switch (bit) {
		case 2:
			F2_AccountNumber = new byte[tempBuffer.length * 2];
			ByteUtil.bcdToAscii(tempBuffer, 0, F2_AccountNumber, 0, fieldLen, 0);
			// The PAN is stored only for type 24, trimmed to the declared digit count so any
			// padding nibble is dropped.
			if (utilFor8583.trans.getTransType() == 24) {
				utilFor8583.trans.setPAN(StringUtil.toString(F2_AccountNumber).substring(0,
						fieldLen));
			}
			break;
		case 3:
			if (ByteUtil.compareByteArray(F3_ProcessingCode, 0,
					F3_ProcessingCode.length, tempBuffer, 0, tempBuffer.length) != 0) {
				Logger.info("Processcode is not same");
				return false;
			}
			break;
		case 4:
			F4_Amount = new byte[6];
			ByteUtil.asciiToBCD(AppUtil.toCurrency(utilFor8583.trans
					.getTransAmount(), false), 0, F4_Amount, 0, 12, 0);
			if (ByteUtil.compareByteArray(F4_Amount, 0, F4_Amount.length,
					tempBuffer, 0, tempBuffer.length) != 0) {
				Logger.info("Amount is not same");
				return false;
			}
			break;
		case 11:
			// A trace mismatch is only logged; unlike processing code and amount, it does not
			// reject the reply.
			if (ByteUtil.bcdToInt(tempBuffer) != utilFor8583.trans.getTrace()
					.intValue()) {
				Logger.info("F11_STAN = " + ByteUtil.bcdToInt(tempBuffer));
				Logger.info("appState.trans.getTrace() ="
						+ utilFor8583.trans.getTrace());
				Logger.info("Stan is not same");
			}
			break;
		case 12:
			utilFor8583.trans.setTransTime(StringUtil.toString(ByteUtil
					.bcdToAscii(tempBuffer)));
			break;
		case 13:
			utilFor8583.trans.setTransDate(StringUtil.toString(ByteUtil
					.bcdToAscii(tempBuffer)));
			break;
		case 14:
			utilFor8583.trans.setExpiry(StringUtil.toString(ByteUtil
					.bcdToAscii(tempBuffer)));
			break;
		case 32:
			utilFor8583.trans.setAcquirerCode(StringUtil.toString(tempBuffer));
			break;
		case 37:
			utilFor8583.trans.setRRN(StringUtil.toString(tempBuffer));
			break;
		case 38:
			utilFor8583.trans.setAuthCode(StringUtil.toString(tempBuffer));
			break;
		case 39:
			utilFor8583.trans.setResponseCode(tempBuffer);
			break;
		case 40:
			getF40_CUP(tempBuffer, utilFor8583);
			break;
		case 41:// add terminal id
			byte[] F41_TID = utilFor8583.terminalConfig.getTID().getBytes();
			if (ByteUtil.compareByteArray(F41_TID, 0, F41_TID.length,
					tempBuffer, 0, tempBuffer.length) != 0) {
				Logger.info(""
						+ utilFor8583.terminalConfig.getTID());
				Logger.info("TID is not same:" + StringUtil.toString(tempBuffer));
				return false;
			}
			break;
		case 42:// add merchant id
			byte[] F42_ACCID = utilFor8583.terminalConfig.getMID().getBytes();
			if (ByteUtil.compareByteArray(F42_ACCID, 0, F42_ACCID.length,
					tempBuffer, 0, tempBuffer.length) != 0) {
				Logger.info("MID is not same"
						+ utilFor8583.terminalConfig.getMID());
				return false;
			}
			break;
		case 44:
			byte[] issID = new byte[8];
			byte[] acqID = new byte[8];
			// A field of at most 11 bytes gives the issuer id alone and needs at least 8 bytes. A
			// field of 22 bytes or more gives issuer bytes 0–7 and acquirer bytes 11–18. Lengths
			// 12–21 set neither.
			if (tempBuffer.length <= 11) {
				System.arraycopy(tempBuffer, 0, issID, 0, 8);
				utilFor8583.trans.setIssuerID(StringUtil.toString(issID));
				utilFor8583.trans.setIssuerName();

			} else if (tempBuffer.length >= 22) {
				System.arraycopy(tempBuffer, 11, acqID, 0, 8);
				System.arraycopy(tempBuffer, 0, issID, 0, 8);
				utilFor8583.trans.setIssuerID(StringUtil.toString(issID));

				utilFor8583.trans.setAcquirerID(StringUtil.toString(acqID));
				utilFor8583.trans.setIssuerName();
			}
			break;
		case 48:
			procB48_CUP(tempBuffer, utilFor8583);
			break;
		case 54:
			byte[] bal = new byte[12];
			// Byte 7 carries the sign ('D' makes it negative) and bytes 8–19 are the 12-digit
			// balance. The balance goes to trans for type 0 and to the bonus balance for types 20
			// and 22, and a non-numeric value throws NumberFormatException.
			System.arraycopy(tempBuffer, 8, bal, 0, 12);
			Logger.info(StringUtil.toString(bal));
			long lbal = Long.parseLong(StringUtil.toString(bal));
			if (utilFor8583.trans.getTransType() == 0) {
				if (tempBuffer[7] == 'D') {
					utilFor8583.trans.setBalance(lbal * -1);
				} else {
					utilFor8583.trans.setBalance(lbal);
				}
			} else if ((utilFor8583.trans.getTransType() == 20)
					|| (utilFor8583.trans.getTransType() == 22)) {
				utilFor8583.trans.setBonusBalance(lbal);
			}

			break;
		case 55:
			procB55_CUP(tempBuffer, utilFor8583);
			break;

		case 60:
			procB60_CUP(tempBuffer, utilFor8583);
			break;
		case 62:
			procB62_CUP(tempBuffer, utilFor8583);
			break;
		case 63:
			procB63_CUP(tempBuffer, utilFor8583);
			break;
		case 64:
			utilFor8583.trans.setMacFlag(true);
			utilFor8583.trans.setMac(tempBuffer);
			break;
		default:
			break;
		}

		return ret;
	}

	/**
	 * Parses field 40 of a reply into ten result strings on utilFor8583. Each piece's first two
	 * characters are its tag and its value starts at character 8, after the two-character tag plus
	 * the two-character type and four-character length that setF40_CUP also writes. A tag missing
	 * from the reply leaves its value as an empty string, overwriting the previous value.
	 */
	private static void getF40_CUP(byte[] F40_Field, UtilFor8583 utilFor8583) {
		String temp_F40 = StringUtil.toString(F40_Field).toUpperCase(Locale.getDefault());
		Logger.info("" + temp_F40);
		String[] strs = temp_F40.split("");

		String payOrderBatch = "";
		String apOrderId = "";
		String sale_F40_Type = "";
		String openBrh = "";
        String cardId = "";
        String alipayPId = "";
        String alipayAccount = "";
        String alipayTransactionID = "";
        String alipayResMsg = "";
		String statusQueryRes = "";

		for (String s : strs) {
			// A piece of 2–7 characters with a known tag makes substring(8) throw.
			if (s.length() >= 2) {
                String flag = s.substring(0, 2);
                if (flag.equals("08")) {
                    payOrderBatch = s.substring(8);
                } else if (flag.equals("10")) {
                    apOrderId = s.substring(8);
                } else if (flag.equals("13")) {
                    sale_F40_Type = s.substring(8);
                } else if (flag.equals("20")) {
                    openBrh = s.substring(8);
                } else if (flag.equals("21")) {
                    cardId = s.substring(8);
                } else if (flag.equals("22")) {
                    alipayPId = s.substring(8);
                } else if (flag.equals("26")) {
                    alipayAccount = s.substring(8);
                } else if (flag.equals("27")) {
                    alipayTransactionID = s.substring(8);
                } else if (flag.equals("31")) {
                    alipayResMsg = s.substring(8);
                } else if (flag.equals("32")) {
					statusQueryRes = s.substring(8);
				}
			}
		}
		utilFor8583.payOrderBatch = payOrderBatch;
		utilFor8583.apOrderId = apOrderId;
		utilFor8583.sale_F40_Type = sale_F40_Type;
		utilFor8583.openBrh = openBrh;
        utilFor8583.cardId = cardId;
        utilFor8583.alipayPID = alipayPId;
        utilFor8583.alipayAccount = alipayAccount;
        utilFor8583.alipayTransactionID = alipayTransactionID;
        utilFor8583.alipayResMsg = alipayResMsg;
		utilFor8583.statusQueryRes = statusQueryRes;
	}
}
