/*
 * Turns a caller's request into a packed bank-card message held as hex. Each builder gets the
 * process-wide UtilFor8583 from begin, which sets the trans type, terminal ids, batch and trace.
 * It then fills the card fields from the caller's JSON or, for a reversal, from the original's
 * packed fields, and hands the result to pack. UtilFor8583 and EMVICData are shared singletons, so
 * a second builder overwrites the request that a reply is later unpacked against. Call one
 * builder, then toString.
 */
package com.meldavo.smartpos.sdk.message.control;

import android.content.Context;

import com.meldavo.smartpos.sdk.message.iso8583.ISO8583Util;
import com.meldavo.smartpos.sdk.message.iso8583.ISOPackager;
import com.meldavo.smartpos.sdk.message.parameter.EMVICData;
import com.meldavo.smartpos.sdk.message.parameter.OldTrans;
import com.meldavo.smartpos.sdk.message.parameter.Trans;
import com.meldavo.smartpos.sdk.message.parameter.UtilFor8583;
import com.meldavo.smartpos.sdk.util.MessageUtil;
import com.meldavo.smartpos.sdk.util.StringUtil;

import org.json.JSONObject;

/**
 * Builds one bank-card request: each call sets UtilFor8583 up for its transaction and packs it;
 * toString gives the packed message as hex.
 */
public class ISO8583Controller {

	private final Context context;
	private final String merchId;
	private final String termId;
	private final boolean newTrans;
	/**
	 * Empty until a builder has run; each builder replaces it.
	 */
	private String message = "";

	public ISO8583Controller(Context context, String merchId, String termId, boolean newTrans) {
		this.context = context;
		this.merchId = merchId;
		this.termId = termId;
		this.newTrans = newTrans;
	}

	public void signin() {
		pack(begin(12, "8011"));
	}

	public void getBalance(JSONObject params) {
		UtilFor8583 utilFor8583 = begin(0, "1041");
		setCard(utilFor8583, params);
		pack(utilFor8583);
	}

	public void consume(JSONObject params) {
		UtilFor8583 utilFor8583 = begin(1, "1021");
		setCard(utilFor8583, params);
		pack(utilFor8583);
	}

	public void superTransfer(JSONObject params) {
		UtilFor8583 utilFor8583 = begin(76, "1721");
		setCard(utilFor8583, params);
		utilFor8583.trans.setIdCardNo(params.optString("idCardNo"));
		utilFor8583.trans.setToAccountCardNo(params.optString("toAccountNo"));
		pack(utilFor8583);
	}

	public void transBatch() {
		pack(begin(49, "8011"));
	}

	/**
	 * Packs the reversal of a sale from its packed request: the original's trace, batch, card,
	 * amount, entry mode and paymentId digits, and its date from oldTransDateTime
	 * (yyyyMMddHHmmss). apmpTransType is the original's APMP type: a sale, 1021.
	 */
	public void chongZheng(byte[] originalMessage, String oldTransDateTime, String apmpTransType) {
		// The original must carry F3, F11, F22 and F60, because they are read with no null check;
		// F2, F4, F14 and F23 may be absent.
		byte[][] fields = ISO8583Util.getFields(originalMessage);
		UtilFor8583 utilFor8583 = begin(70, "4000");
		Trans trans = utilFor8583.trans;
		OldTrans oldTrans = utilFor8583.oldTrans;
		// F22 is a fixed 3-digit field, so getFields returns 4 digits. The first two are read as
		// the entry mode and the next two as the PIN mode, both as hex: for example, 0210 gives
		// 0x02 and 0x10.
		String entry = new String(fields[22]);
		oldTrans.setOldTrace(Integer.parseInt(new String(fields[11])));
		// Digits 2 to 7 of F60 hold the original batch.
		oldTrans.setOldBatch(Integer.parseInt(new String(fields[60], 2, 6)));
		oldTrans.setOldProcesscode(new String(fields[3]));
		oldTrans.setOldEntryMode((byte) Integer.parseInt(entry.substring(0, 2), 16));
		// Characters 4 to 7 of yyyyMMddHHmmss are MMdd.
		oldTrans.setOldTransDate(oldTransDateTime.substring(4, 8));
		trans.setTrace(oldTrans.getOldTrace());
		trans.setBatchNumber(oldTrans.getOldBatch());
		trans.setEntryMode(oldTrans.getOldEntryMode());
		trans.setPinMode((byte) Integer.parseInt(entry.substring(2, 4), 16));
		trans.setTransAmount(fields[4] == null ? 0 : Long.parseLong(new String(fields[4])));
		trans.setPAN(fields[2] == null ? "" : new String(fields[2]));
		trans.setExpiry(fields[14] == null ? "" : new String(fields[14]));
		if (fields[23] != null) {
			// Drops the first of the four digits that getFields gives for the 3-digit F23.
			EMVICData.getEMVICInstance().setCardSeqNo(new String(fields[23]).substring(1));
		}
		// Only a full 17-digit F60 carries paymentId digits, at positions 13 to 16; otherwise
		// paymentId stays as begin left it.
		if (fields[60].length >= 17) {
			utilFor8583.paymentId = new String(fields[60], 13, 4);
		}
		pack(utilFor8583);
	}

	public long getBalanceAmount() {
		// Reads the shared Trans, so it returns the balance that the last unpack wrote, whichever
		// controller asks.
		return UtilFor8583.getInstance().trans.getBalance();
	}

	@Override
	public String toString() {
		return message;
	}

	private UtilFor8583 begin(int transType, String apmpTransType) {
		UtilFor8583 utilFor8583 = UtilFor8583.getInstance();
		// Without newTrans, the earlier transaction's card, amount, paymentId and card sequence
		// number stay and go into this request unless they are overwritten.
		if (newTrans) {
			utilFor8583.trans = new Trans();
			utilFor8583.oldTrans = new OldTrans();
			utilFor8583.paymentId = "";
			EMVICData.getEMVICInstance().setCardSeqNo("");
		}
		utilFor8583.trans.setTransType(transType);
		utilFor8583.trans.setApmpTransType(apmpTransType);
		utilFor8583.terminalConfig.setTerminal(merchId, termId);
		JSONObject batchAndTransId = MessageUtil.getBatchAndTransId(context);
		// MessageUtil must give batchId and transId as digits; a missing key gives an empty string
		// and parseInt throws.
		utilFor8583.trans.setBatchNumber(Integer.parseInt(batchAndTransId.optString("batchId")));
		utilFor8583.trans.setTrace(Integer.parseInt(batchAndTransId.optString("transId")));
		return utilFor8583;
	}

	/**
	 * The card and amount from the caller's params; README lists the keys.
	 */
	private void setCard(UtilFor8583 utilFor8583, JSONObject params) {
		Trans trans = utilFor8583.trans;
		trans.setPAN(params.optString("cardNo"));
		trans.setTrack2Data(params.optString("track2"));
		trans.setTrack3Data(params.optString("track3"));
		if (!StringUtil.isEmpty(params.optString("pinBlock"))) {
			trans.setPinBlock(StringUtil.hexString2bytes(params.optString("pinBlock")));
		}
		// The PIN block is tested after the optional set, so with newTrans false a block left by
		// an earlier call still gives 0x10.
		trans.setPinMode((byte) (trans.getPinBlock() != null ? 0x10 : 0x20));
		trans.setExpiry(params.optString("expiry"));
		// optLong also reads a numeric string, so "2500" gives 2500; a missing amount gives 0.
		trans.setTransAmount(params.optLong("transAmount"));
		trans.setEntryMode((byte) Integer.parseInt(params.optString("entryMode", "02"), 16));
		trans.setICCData(params.optString("iccData"));
		utilFor8583.paymentId = params.optString("paymentId");
		EMVICData.getEMVICInstance().setCardSeqNo(params.optString("cardSeqNo"));
	}

	private void pack(UtilFor8583 utilFor8583) {
		ISOPackager.initField();
		int length = ISOPackager.pack(false, utilFor8583);
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// Writes two uppercase hex digits per sent byte, so 0x0A becomes 0A. Only the first
			// length bytes of the send buffer count.
			hex.append(String.format("%02X", ISOPackager.getSendData()[i]));
		}
		message = hex.toString();
	}
}
