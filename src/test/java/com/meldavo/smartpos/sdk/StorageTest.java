/*
 * Checks what the SDK keeps locally while ApmpServer is down and how it is sent later. Cash sales
 * and cancels are cached in CacheDB and go out with the next transaction list. Write-backs stay in
 * the batch stack until sent again. The tests also cover the reversal retry after an approved
 * sale, cash data and merchant parameters kept per environment, and trace numbers. Going offline
 * is server.stop() and coming back is server.restart(), which keeps the port and transactions but
 * forgets sessions and work keys, so each restart is followed by login().
 */
package com.meldavo.smartpos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldavo.smartpos.sdk.db.CacheDB;
import com.meldavo.smartpos.sdk.message.data_handler.ChongZhengDataProcess;
import com.meldavo.smartpos.sdk.message.data_handler.WriteBackAPMP;
import com.meldavo.smartpos.sdk.service.ApmpService;
import com.meldavo.smartpos.sdk.service.POSPTransactionService;
import com.meldavo.smartpos.sdk.util.MessageUtil;
import com.meldavo.smartpos.sdk.util.UtilForDataStorage;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class StorageTest extends StandInTestBase {

	private CacheDB cache() {
		return CacheDB.getInstance(context);
	}

	private JSONObject cashPay() throws Exception {
		return apmp.cashPay(new JSONObject().put("transAmount", "1200").put("paymentId", "10000003"));
	}

	@Test
	public void cashPayWhileDownIsStoredAndSentWithTheNextTransList() throws Exception {
		login();
		server.stop();
		// The sale still gives code 0 with the server down. Its cached data holds batchNo and
		// traceNo, and their concatenation is the refNo returned, the same refNo ApmpServer builds
		// for a cash sale.
		JSONObject offline = cashPay();
		assertEquals(0, offline.getInt("responseCode"));
		JSONObject stored = new JSONObject(cache().selectCashData().getJSONObject(0).getString("data"));
		assertEquals(stored.getString("batchNo") + stored.getString("traceNo"), offline.getString("refNo"));

		server.restart();
		login();
		// The list is expected to show the offline sale with its refNo and to leave the cash cache
		// empty.
		JSONObject list = apmp.getTransList("1", "10", null, null, null, "cash");
		assertEquals(offline.getString("refNo"), list.getJSONArray("txnList").getJSONObject(0).getString("refNo"));
		assertEquals(0, cache().selectCashData().length());
	}

	@Test
	public void cashCancelWhileDownIsStoredAndSentWithTheNextTransList() throws Exception {
		login();
		String txnId = cashPay().getString("txnId");
		server.stop();
		// The offline cancel still answers 0 and adds exactly one cached row.
		assertEquals(0, apmp.cashCancel(new JSONObject().put("txnId", txnId)).getInt("responseCode"));
		assertEquals(1, cache().selectCashData().length());

		server.restart();
		login();
		// After sending, ApmpServer holds the sale and its cancel as two cash records, with the
		// sale at "3".
		assertEquals(2, apmp.getTransList("1", "10", null, null, null, "cash").getInt("totalCount"));
		assertEquals("3", txnInfo(txnId).getString("statusCode"));
		assertEquals(0, cache().selectCashData().length());
	}

	@Test
	public void writeBackWithoutServerStaysUntilSentAgain() throws Exception {
		login();
		final String txnId = cashPay().getString("txnId");
		server.stop();
		// Once this write-back for the cash sale fails to send, it is expected as the one row in
		// the batch stack.
		new WriteBackAPMP(context, apmp).startWriteBackSingleDataTask(new JSONObject().put("pk_id", "wb-1")
				.put("txnId", txnId).put("resCode", "00"));
		waitFor(() -> cache().selectAllBatchStack().length() == 1);
		Thread.sleep(1000);

		server.restart();
		login();
		new WriteBackAPMP(context, apmp).startWriteBackLocalData();
		waitFor(() -> cache().selectAllBatchStack().length() == 0);
		// ApmpServer stores the update request, without action, under writeBack, so resCode "00"
		// there shows the stored row arrived.
		assertEquals("00", txnInfo(txnId).getJSONObject("writeBack").getString("resCode"));
	}

	@Test
	public void retryPassSendsNoReversalAfterAnApprovedSale() throws Exception {
		POSPTransactionService pos = pos();
		final JSONObject sale = pos.startConsumption(card("6222020200000000001", 2500));
		assertEquals("00", sale.getString("resCode"));
		// Waits until the sale's write-back has reached the server before running the retry pass.
		waitFor(() -> txnInfo(sale.getString("txnId")).has("writeBack"));

		ChongZhengDataProcess.getInstance(context, apmp, server.getMerchId(), sale.getString("termId"), "1")
				.checkStartLocalChongZhengData();
		// "0" is still paid in ApmpServer's codes, so the retry pass reversed nothing.
		assertEquals("0", txnInfo(sale.getString("txnId")).getString("statusCode"));
	}

	@Test
	public void environmentsKeepTheirOwnCashAndMerchantParameters() throws Exception {
		login();
		server.stop();
		// With the server down, ENV_TEST starts with an empty merchant parameter file, and the
		// cash sale made here is cached for that environment.
		apmp.setEnvironmentMode(ApmpService.ENV_TEST);
		assertTrue(UtilForDataStorage.getPropertyBySharedPreferences(context, "merchant_params_preference_file")
				.isEmpty());
		cashPay();
		assertEquals(1, cache().selectCashData().length());

		apmp.setEnvironmentMode(ApmpService.ENV_PRODUCT);
		// Back in product, the row cached under ENV_TEST is not seen, and the merchId saved at
		// login is still there.
		assertEquals(0, cache().selectCashData().length());
		assertEquals(server.getMerchId(), UtilForDataStorage.getPropertyBySharedPreferences(context,
				"merchant_params_preference_file").get("merchId"));
	}

	@Test
	public void traceNumbersGoUpByOneAndWrapAfter999999() throws Exception {
		String first = MessageUtil.getBatchAndTransId(context).getString("transId");
		// Two calls in a row give traces one apart.
		assertEquals(Integer.parseInt(first) + 1,
				Integer.parseInt(MessageUtil.getBatchAndTransId(context).getString("transId")));
		// With 999999 stored, the next trace wraps to "000001", six digits and skipping 000000.
		UtilForDataStorage.savePropertyBySharedPreferences(context, "merchant_params_preference_file",
				Collections.<String, Object>singletonMap("transId", 999999));
		assertEquals("000001", MessageUtil.getBatchAndTransId(context).getString("transId"));
	}
}
