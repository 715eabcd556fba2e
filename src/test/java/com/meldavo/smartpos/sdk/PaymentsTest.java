/*
 * Runs the ApmpService payment calls against the ApmpServer that StandInTestBase starts: scan and
 * QR wallet payments, cancel, cash sale and cash cancel, transaction lists, statistics, chart
 * data, the last transaction and error replies. Each test logs in first, because ApmpServer
 * answers every action except login, password check and echo with code 15 when there is no valid
 * session. Results are read from the JSONObjects the service returns.
 */
package com.meldavo.smartpos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldavo.smartpos.sdk.util.DateUtil;
import com.meldavo.smartpos.sdk.util.MessageUtil;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PaymentsTest extends StandInTestBase {

	/**
	 * The 18-digit payCode falls within the 16 to 24 digits ApmpServer accepts. The amount is sent
	 * as a string of cents.
	 */
	private static JSONObject scan(long amount) throws Exception {
		return new JSONObject().put("payType", "wallet").put("action", "pay").put("paymentId", "10000002")
				.put("payCode", "281234567890123456").put("transAmount", "" + amount);
	}

	/**
	 * Asserts response code 0 here, so callers can rely on the txnId and refNo in the result.
	 */
	private JSONObject cashPay(long amount) throws Exception {
		JSONObject result = apmp.cashPay(new JSONObject().put("transAmount", "" + amount).put("paymentId", "10000003"));
		assertEquals(0, result.getInt("responseCode"));
		return result;
	}

	@Test
	public void scanPaymentPaidAtOnce() throws Exception {
		login();
		// 1000 is not above ApmpServer.CONFIRM_ABOVE (100000), so the order is paid at once.
		JSONObject result = apmp.BATBSCPay(scan(1000));
		assertEquals("SUCCESS", result.getString("payResult"));
		assertEquals("1000", result.getString("amount"));
	}

	@Test
	public void scanPaymentPendingThenPaidThroughPolling() throws Exception {
		login();
		// 200000 is above CONFIRM_ABOVE, so the server first answers UNKNOW and only counts the
		// order as paid (statusCode "0") CONFIRM_MILLIS (2000 ms) after it was made. The test
		// expects both SUCCESS and that paid status.
		JSONObject result = apmp.BATBSCPay(scan(200000));
		assertEquals("SUCCESS", result.getString("payResult"));
		assertEquals("0", apmp.transQuery(new JSONObject().put("txnId", result.getString("txnId")))
				.getString("statusCode"));
	}

	@Test
	public void qrPaymentIsHeardByTheListener() throws Exception {
		login();
		final AtomicReference<JSONObject> heard = new AtomicReference<JSONObject>();
		JSONObject result = apmp.BATCSBPay(new JSONObject().put("payType", "wallet").put("action", "qrcode")
				.put("paymentId", "10000002").put("transAmount", "3000"), heard::set);
		assertEquals("SUCCESS", result.getString("qrcodeResult"));
		assertTrue(result.getString("qrcode").endsWith(result.getString("refNo")));
		waitFor(() -> heard.get() != null);
		assertEquals("SUCCESS", heard.get().getString("payResult"));
		assertEquals(result.getString("refNo"), heard.get().getString("refNo"));
	}

	@Test
	public void transCancelCancelsTheOrder() throws Exception {
		login();
		JSONObject paid = apmp.BATBSCPay(scan(1000));
		// ApmpServer handles this cancel by setting the paid order to "3" and keeping a separate
		// cancel record, so the original txnId then reads as cancelled.
		JSONObject cancel = apmp.transCancel(new JSONObject().put("paymentId", "10000002")
				.put("txnId", paid.getString("txnId")).put("payType", "wallet").put("refNo", paid.getString("refNo"))
				.put("action", "cancel").put("transAmount", "1000"));
		assertEquals("SUCCESS", cancel.getString("cancelResult"));
		assertEquals("3", apmp.transQuery(new JSONObject().put("txnId", paid.getString("txnId")))
				.getString("statusCode"));
	}

	@Test
	public void cashPayAndCashCancel() throws Exception {
		login();
		JSONObject paid = cashPay(1500);
		// A second cancel of the same sale must fail, because ApmpServer refuses a cash sale
		// already at "3".
		assertEquals(0, apmp.cashCancel(new JSONObject().put("txnId", paid.getString("txnId"))).getInt("responseCode"));
		assertEquals("3", txnInfo(paid.getString("txnId")).getString("statusCode"));
		assertFalse(0 == apmp.cashCancel(new JSONObject().put("txnId", paid.getString("txnId"))).getInt("responseCode"));
	}

	@Test
	public void transactionQueriesReadWhatWasMade() throws Exception {
		login();
		// The first eight characters are compared with the yyyyMMdd dates ApmpServer keeps.
		String today = DateUtil.getCurrentTime().substring(0, 8);
		JSONObject first = cashPay(1000);
		cashPay(2000);
		apmp.BATBSCPay(scan(500));

		// Three transactions are made today, so totalCount is 3, while page 1 with size 2 lists
		// only 2 of them.
		JSONObject list = apmp.getTransList("1", "2", today, today, MANAGER, null);
		assertEquals(3, list.getInt("totalCount"));
		assertEquals(2, list.getJSONArray("txnList").length());
		// Filtering by type "cash" counts only the two cash sales.
		assertEquals(2, apmp.getTransList("1", "10", null, null, null, "cash").getInt("totalCount"));

		// ApmpServer groups sales by type in a TreeMap, so "cash" (two sales, 1000 + 2000 = 3000)
		// sorts before the 500 scan sale.
		JSONArray statistic = apmp.getTransStatistic(today, today, null).getJSONArray("statistic");
		assertEquals("cash", statistic.getJSONObject(0).getString("type"));
		assertEquals(2, statistic.getJSONObject(0).getInt("count"));
		assertEquals(3000, statistic.getJSONObject(0).getLong("amount"));
		assertEquals(500, statistic.getJSONObject(1).getLong("amount"));

		assertEquals(first.getString("refNo"), txnInfo(first.getString("txnId")).getString("refNo"));

		// A range of 7 gives seven days ending today, oldest first. Index 6 is today with 1000 +
		// 2000 + 500 = 3500, and index 5 had no sales.
		JSONArray chart = apmp.getTransStatisticChartData("7", null, null).getJSONArray("chartData");
		assertEquals(7, chart.length());
		assertEquals(today, chart.getJSONObject(6).getString("date"));
		assertEquals(3500, chart.getJSONObject(6).getLong("amount"));
		assertEquals(0, chart.getJSONObject(5).getLong("count"));
	}

	@Test
	public void lastTransGivesTheTraceToGoOnFrom() throws Exception {
		login();
		cashPay(1000);
		JSONObject last = cashPay(1000);
		// ApmpServer's last transaction is the newest one whose transType is not 4000, here the
		// second cash sale.
		assertEquals(last.getString("txnId"), apmp.getLastTrans(null).getJSONObject("txnInfo").getString("txnId"));
		login(); // stores trace 0, then asks for the last batch and trace
		// After two cash sales the next trace is expected to be 000003, one past the last
		// transaction's, even though login stored 0.
		assertEquals("000003", MessageUtil.getBatchAndTransId(context).getString("transId"));
	}

	@Test
	public void scanErrorsComeBackAsTheyCame() throws Exception {
		login();
		JSONObject missing = scan(1000);
		missing.remove("payCode");
		// Without payCode the reply is expected to carry responseCode "1", read as a string.
		assertEquals("1", apmp.BATBSCPay(missing).getString("responseCode"));

		// Logout makes ApmpServer drop the session, so the next call gets code 15. The test
		// expects that code passed back unchanged, with sdkVersion added.
		apmp.logout();
		JSONObject refused = apmp.BATBSCPay(scan(1000));
		assertEquals("15", refused.getString("responseCode"));
		assertTrue(refused.has("sdkVersion"));
	}
}
