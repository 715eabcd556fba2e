/*
 * Drives bank-card jobs through POSPTransactionService against the test server: sign-in, balance,
 * a sale with its write-back and a decline, transfer and settlement. It also covers the ChongZheng
 * entries that a failed sale leaves behind and that a retry pass clears. Balances are compared
 * with OPENING_BALANCE.
 */
package com.meldavo.smartpos.sdk;

import static org.junit.Assert.assertEquals;

import com.meldavo.smartpos.sdk.db.CacheDB;
import com.meldavo.smartpos.sdk.message.ISO8583Engine;
import com.meldavo.smartpos.sdk.message.control.ISO8583Controller;
import com.meldavo.smartpos.sdk.message.data_handler.ChongZhengDataProcess;
import com.meldavo.smartpos.sdk.service.POSPTransactionService;
import com.meldavo.smartpos.sdk.util.DateUtil;
import com.meldavo.smartpos.sdk.util.MessageUtil;

import org.json.JSONObject;
import org.junit.Test;

public class BankCardJobsTest extends StandInTestBase {

	private static final String CARD = "6222020200000000001";

	@Test
	public void signIn() throws Exception {
		JSONObject result = pos().signIn(new JSONObject());
		assertEquals(result.toString(), "00", result.getString("resCode"));
		// the batch that login stored, from the stand-in's merchant.json
		assertEquals("000001", result.getString("batchNo"));
	}

	@Test
	public void balanceInquiry() throws Exception {
		JSONObject result = pos().startGetBalance(card(CARD, 0));
		assertEquals("00", result.getString("resCode"));
		assertEquals(OPENING_BALANCE, result.getLong("transAmount"));
	}

	@Test
	public void saleIsApprovedAndWrittenBackOrDeclinedWithoutFunds() throws Exception {
		POSPTransactionService pos = pos();
		final JSONObject sale = pos.startConsumption(card(CARD, 2500));
		assertEquals("00", sale.getString("resCode"));
		// The write-back lands after the sale reply, so the test polls txnInfo until writeBack
		// carries resCode 00.
		waitFor(() -> "00".equals(writeBack(sale.getString("txnId")).optString("resCode")));
		assertEquals(OPENING_BALANCE - 2500, pos.startGetBalance(card(CARD, 0)).getLong("transAmount"));

		// With 2500 already spent, a sale of the whole opening balance exceeds what is left and
		// gets 51.
		assertEquals("51", pos.startConsumption(card(CARD, OPENING_BALANCE)).getString("resCode"));
	}

	@Test
	public void superTransferMovesBothBalances() throws Exception {
		POSPTransactionService pos = pos();
		String toAccount = "6222020200000000099";
		JSONObject result = pos.startSuperTransfer(card(CARD, 7000).put("idCardNo", "110101199001011234")
				.put("toAccountNo", toAccount));
		assertEquals("00", result.getString("resCode"));
		assertEquals(OPENING_BALANCE - 7000, pos.startGetBalance(card(CARD, 0)).getLong("transAmount"));
		// The 7000 moves from CARD to toAccount, which the test takes to start at the same opening
		// balance.
		assertEquals(OPENING_BALANCE + 7000, pos.startGetBalance(card(toAccount, 0)).getLong("transAmount"));
	}

	@Test
	public void settlementWithTotalsTheHostDoesNotFindIsNotApproved() throws Exception {
		POSPTransactionService pos = pos();
		assertEquals("00", pos.startConsumption(card(CARD, 2500)).getString("resCode"));
		// the totals that ISOPackager sends are fixed ones, not the batch's: the host flags them
		assertEquals("", pos.startTransBatch(new JSONObject()).getString("resCode"));
	}

	@Test
	public void saleWhileTheStandInIsDownKeepsItsReversal() throws Exception {
		POSPTransactionService pos = pos();
		server.stop();
		// With the server down, the sale fails with responseCode 1 and leaves exactly one
		// ChongZheng entry.
		assertEquals(1, pos.startConsumption(card(CARD, 2500)).getInt("responseCode"));
		assertEquals(1, CacheDB.getInstance(context).selectAllChongZhengStack().length());
	}

	@Test
	public void retryPassDropsUnseenSalesAndReversesAnsweredOnes() throws Exception {
		// Two entries are saved, one for a sale never sent and one for a sale the server approved,
		// and the pass must clear both.
		String termId = login();
		ChongZhengDataProcess process = ChongZhengDataProcess.getInstance(context, apmp, server.getMerchId(),
				termId, "1");
		ISO8583Controller unsent = ISO8583Engine.getInstance(context).generateISO8583Controller(
				server.getMerchId(), termId, true);
		unsent.consume(card(CARD, 1000));
		// The entry holds the packed message as the hex string that toString returns, the same
		// form makeRequestBody reads.
		process.saveChongZhengData("unsent", "1021", DateUtil.getCurrentTime(), "10000001", unsent.toString(), "", "");

		ISO8583Controller answered = ISO8583Engine.getInstance(context).generateISO8583Controller(
				server.getMerchId(), termId, true);
		JSONObject params = card(CARD, 3000);
		answered.consume(params);
		// makeRequestBody lifts batchNo from F60 and traceNo from F11 of the packed message.
		JSONObject sale = apmp.transRequest(MessageUtil.makeRequestBody(context, answered.toString(), params, "1021"));
		assertEquals(0, sale.getInt("responseCode"));
		process.saveChongZhengData("answered", "1021", DateUtil.getCurrentTime(), "10000001", answered.toString(), "",
				"");

		process.checkStartLocalChongZhengData();
		assertEquals(0, CacheDB.getInstance(context).selectAllChongZhengStack().length());
		// The approved 3000 sale is expected to end with statusCode "2", and the balance back at
		// OPENING_BALANCE shows that neither sale stays debited.
		assertEquals("2", txnInfo(sale.getString("txnId")).getString("statusCode"));
		assertEquals(OPENING_BALANCE, pos().startGetBalance(card(CARD, 0)).getLong("transAmount"));
	}

	private JSONObject writeBack(String txnId) throws Exception {
		JSONObject txn = txnInfo(txnId);
		// Returns an empty object until a write-back exists, so optString gives "" and the wait
		// goes on.
		return txn.has("writeBack") ? txn.getJSONObject("writeBack") : new JSONObject();
	}
}
