/*
 * Base for tests that need a server. Before each test it starts an ApmpServer with one manager and
 * an opening card balance, and points the ApmpService singleton at its URL and RSA modulus. After
 * each test it stops the server and sets the environment back to product. Subclasses call login()
 * for a session, pos() for a card-transaction service, txnInfo() to read what the server kept, and
 * the static helpers to build card data and wait on background work.
 */
package com.meldavo.smartpos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.meldavo.smartpos.sdk.service.ApmpService;
import com.meldavo.smartpos.sdk.service.POSPTransactionService;
import com.meldavo.smartpos.sdk.util.Logger;
import com.meldavo.smartpos.stub.apmp.ApmpServer;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts an APMP stand-in for each test and points the SDK at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {

	/**
	 * Given to ApmpServer.start. MANAGER also serves as the operator filter in transaction lists,
	 * and OPENING_BALANCE is the balance of a card the server has not seen.
	 */
	protected static final String MANAGER = "manager";
	protected static final String PASSWORD = "123456";
	protected static final long OPENING_BALANCE = 100000;

	protected ApmpServer server;
	protected Context context;
	protected ApmpService apmp;

	@Before
	public void startStandIn() throws Exception {
		// The same level LoggerTest restores, so test output keeps only warnings and errors.
		Logger.setLogLevel(Logger.WARN);
		server = ApmpServer.start(MANAGER, PASSWORD, OPENING_BALANCE);
		context = RuntimeEnvironment.getApplication();
		apmp = ApmpService.getInstance(context);
		apmp.setServerUrl(server.getUrl());
		apmp.setServerIp(server.getUrl());
		// ApmpServer's key pair is made once per JVM, so this modulus stays valid across stop and
		// restart.
		apmp.setModulus(ApmpServer.getModulus());
	}

	@After
	public void stopStandIn() {
		server.stop();
		// Undoes a switch to ENV_TEST, as StorageTest makes, so the next test starts in product.
		apmp.setEnvironmentMode(ApmpService.ENV_PRODUCT);
	}

	/** Logs the manager in; returns the terminal id. */
	protected String login() throws Exception {
		JSONObject result = apmp.login(MANAGER, PASSWORD, server.getMerchId(), ApmpService.IPOS_SN_TEST);
		// The whole reply is the assertion message, so a failed login shows the server's errorMsg.
		assertEquals(result.toString(), 0, result.getInt("responseCode"));
		return result.getString("iposId");
	}

	protected POSPTransactionService pos() throws Exception {
		// Logs in again on every call and passes the terminal id that login returns.
		return POSPTransactionService.getInstance(context, apmp, server.getMerchId(), login(), "1");
	}

	/** What the stand-in keeps of a transaction. */
	protected JSONObject txnInfo(String txnId) throws Exception {
		return apmp.getTransDetail(txnId, null, null).getJSONObject("txnInfo");
	}

	protected static JSONObject card(String cardNo, long amount) throws Exception {
		// track2 is the card number, '=', the expiry 3012, then fixed digits; expiry repeats the
		// same 3012.
		return new JSONObject().put("cardNo", cardNo).put("track2", cardNo + "=30121010000000000000")
				.put("pinBlock", "0123456789ABCDEF").put("expiry", "3012").put("transAmount", "" + amount)
				.put("paymentId", "10000001").put("entryMode", "02");
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms for up to 30 s. An exception from the condition ends the wait and
		// fails the test.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (condition.call()) {
				return;
			}
		}
		fail("condition not met in 30 s");
	}
}
