/*
 * Part of the APMP stand-in (see ApmpServer): the bank host behind msc/txn/request for bodies
 * whose data is an ISO 8583 message. It signs terminals in, keeps card balances (a card not seen
 * before opens with the balance given at start), answers balance inquiries, debits sales, moves
 * transfers, answers 51 when funds are short, undoes a reversal's original, and at settlement
 * tells whether the terminal's totals for the batch match its own.
 */
package com.meldavo.smartpos.stub.apmp;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class BankHost {

	private final ApmpServer platform;
	private final long openingBalance;
	private final Map<String, Long> balances = new HashMap<String, Long>();
	private final SecureRandom random = new SecureRandom();

	BankHost(ApmpServer platform, long openingBalance) {
		this.platform = platform;
		this.openingBalance = openingBalance;
	}

	long balance(String card) {
		return balances.getOrDefault(card, openingBalance);
	}

	private void move(String card, long amount) {
		balances.put(card, balance(card) + amount);
	}

	JSONObject answer(JSONObject request, String operator) throws JSONException {
		Iso8583 message = Iso8583.parse(Iso8583.bcd(request.getString("data")));
		Iso8583 reply = message.reply();
		String card = message.has(2) ? message.digits(2)
				: message.has(35) ? message.digits(35).split("[D=]")[0] : "";
		long amount = message.has(4) ? Long.parseLong(message.digits(4)) : 0;
		String toAccount = "";
		String resCode = "00";
		switch (message.mti) {
		case "0800":
			byte[] workKeys = new byte[104];
			random.nextBytes(workKeys);
			reply.setBytes(62, workKeys);
			break;
		case "0500":
			// F48: domestic then foreign totals, each debit amount n12, count n3, credit amount n12,
			// count n3 and the host's flag, 1 balanced or 2 not; the host has sales only, all domestic
			long count = 0;
			long total = 0;
			for (JSONObject txn : platform.getTxns()) {
				if (txn.optString("type").equals("card") && ApmpServer.isSale(txn)
						&& txn.optString("batchNo").equals(request.optString("batchNo"))) {
					count++;
					total += txn.getLong("amount");
				}
			}
			String totals = message.digits(48);
			String domestic = totals.substring(0, 30);
			String foreign = totals.substring(31, 61);
			reply.setDigits(48, domestic + (domestic.equals(String.format("%012d%03d%015d", total, count, 0)) ? 1 : 2)
					+ foreign + (foreign.equals(String.format("%030d", 0)) ? 1 : 2));
			break;
		case "0400":
			JSONObject original = null;
			for (JSONObject txn : platform.getTxns()) {
				if (txn.optString("type").equals("card") && txn.optString("batchNo").equals(request.optString("oriBatchNo"))
						&& txn.optString("traceNo").equals(request.optString("oriTraceNo"))
						&& txn.optString("termId").equals(message.text(41).trim())
						&& !txn.optString("transType").equals("4000")) {
					original = txn;
				}
			}
			if (original == null) {
				return ApmpServer.error(2, "2001:original transaction not received");
			} else if (original.optString("statusCode").equals("2")) {
				return ApmpServer.error(2, "2002:original transaction already reversed");
			}
			if (original.optString("resCode").equals("00")) {
				move(original.getString("cardNo"), original.getLong("amount"));
				if (!original.optString("toAccountNo").isEmpty()) {
					move(original.getString("toAccountNo"), -original.getLong("amount"));
				}
			}
			original.put("statusCode", "2");
			break;
		case "0200":
			String processing = message.digits(3).substring(0, 2);
			if (processing.equals("31")) {
				reply.setText(54, String.format("1002156C%012d", balance(card)));
			} else if (processing.equals("00") || processing.equals("40")) {
				toAccount = processing.equals("40") ? message.text(62) : "";
				if (balance(card) < amount) {
					resCode = "51";
				} else {
					move(card, -amount);
					if (!toAccount.isEmpty()) {
						move(toAccount, amount);
					}
					reply.setText(38, String.format("%06d", random.nextInt(1000000)));
				}
			} else {
				resCode = "12";
			}
			break;
		default:
			resCode = "12";
		}
		JSONObject txn = platform.record("card", request, operator, amount, resCode.equals("00") ? "0" : "1")
				.put("cardNo", card).put("toAccountNo", toAccount).put("resCode", resCode);
		reply.setDigits(12, ApmpServer.now("HHmmss"));
		reply.setDigits(13, ApmpServer.now("MMdd"));
		reply.setText(37, txn.getString("refNo"));
		reply.setText(39, resCode);
		return ApmpServer.ok().put("txnId", txn.get("txnId")).put("data", Iso8583.hex(reply.pack()));
	}
}
