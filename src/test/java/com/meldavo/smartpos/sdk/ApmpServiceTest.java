/*
 * Runs ApmpService against the test server from StandInTestBase. The tests cover login and the
 * merchant parameters it stores, user administration, logout and merchant queries. They also cover
 * how NetEngine falls back to the server IP, reports a server it cannot reach, and recovers a work
 * key the server lost. Most tests start from login() and judge each call by its responseCode.
 */
package com.meldavo.smartpos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.meldavo.smartpos.sdk.service.ApmpService;
import com.meldavo.smartpos.sdk.util.NetConnectionResponseUtils;
import com.meldavo.smartpos.sdk.util.UtilForDataStorage;

import java.net.ServerSocket;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ApmpServiceTest extends StandInTestBase {

	/**
	 * Only the operator and password vary here; the merchant id comes from the server and the
	 * serial is the test one.
	 */
	private JSONObject loginAs(String operator, String password) {
		return apmp.login(operator, password, server.getMerchId(), ApmpService.IPOS_SN_TEST);
	}

	@Test
	public void loginFillsTheMerchantAndStoresItsParameters() throws Exception {
		JSONObject result = loginAs(MANAGER, PASSWORD);
		assertEquals(0, result.getInt("responseCode"));
		assertEquals("Demo Store", result.getString("mer_nm_short"));
		assertEquals("156", result.getString("stl_cur"));
		Map<String, ?> params = UtilForDataStorage.getPropertyBySharedPreferences(context,
				"merchant_params_preference_file");
		// A successful login persists merchId and tID into merchant_params_preference_file.
		assertEquals(server.getMerchId(), params.get("merchId"));
		assertEquals("10000001", params.get("tID"));

		assertNotEquals(0, loginAs(MANAGER, "wrong").getInt("responseCode"));
		// After a rejected login the file is expected to hold no keys at all.
		assertTrue(UtilForDataStorage.getPropertyBySharedPreferences(context, "merchant_params_preference_file")
				.isEmpty());

		// The manager logs in again so createUser runs inside a valid session.
		loginAs(MANAGER, PASSWORD);
		assertEquals(0, apmp.createUser("auditor", "3", "Auditor", "654321").getInt("responseCode"));
		JSONObject auditor = loginAs("auditor", "654321");
		// A grade-3 user logs in with responseCode "1", read as a string rather than 0, and
		// gradeId still comes back.
		assertEquals("1", auditor.getString("responseCode"));
		assertEquals("3", auditor.getString("gradeId"));
	}

	@Test
	public void aSecondLoginStopsTheFirstLoginsEchoTimer() throws Exception {
		login();
		long timers = timerThreads();
		login();
		// The count taken after the first login is the ceiling: if it was 3, the second login's
		// timer must not leave 4 running, so the first timer's thread has to end. The check waits
		// because that need not happen at once.
		waitFor(() -> timerThreads() <= timers);
	}

	private static long timerThreads() {
		// java.util.Timer names its threads Timer-N by default, so this counts running timers.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void verifyUser() throws Exception {
		login();
		assertEquals(0, apmp.verifyUser(MANAGER, PASSWORD, server.getMerchId()).getInt("responseCode"));
		assertNotEquals(0, apmp.verifyUser(MANAGER, "wrong", server.getMerchId()).getInt("responseCode"));
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		login();
		assertEquals(0, apmp.logout().getInt("responseCode"));
		// Once logged out, a session-bound call answers 15.
		assertEquals(15, apmp.getCustomerInfo().getInt("responseCode"));
	}

	@Test
	public void changePwd() throws Exception {
		login();
		assertNotEquals(0, apmp.changePwd("wrong", "abcdef").getInt("responseCode"));
		assertEquals(0, apmp.changePwd(PASSWORD, "abcdef").getInt("responseCode"));
		// The old password stops working once the change succeeds.
		assertNotEquals(0, loginAs(MANAGER, PASSWORD).getInt("responseCode"));
		assertEquals(0, loginAs(MANAGER, "abcdef").getInt("responseCode"));
	}

	@Test
	public void createListAndDeleteUsers() throws Exception {
		login();
		assertEquals(0, apmp.createUser("cashier1", null, "Cashier", "111111").getInt("responseCode"));
		assertNotEquals(0, apmp.createUser("cashier1", null, "Cashier", "111111").getInt("responseCode"));
		JSONObject list = apmp.getUserList("cashier", "1", "10");
		assertEquals(1, list.getInt("totalCount"));
		// A null grade passed to createUser shows up in the list as gradeId "2".
		assertEquals("2", list.getJSONArray("userList").getJSONObject(0).getString("gradeId"));
		// A null name filter lists every user, here 2.
		assertEquals(2, apmp.getUserList(null, "1", "10").getInt("totalCount"));

		assertEquals(0, apmp.deleteUser("cashier1").getInt("responseCode"));
		assertEquals(0, apmp.getUserList("cashier", "1", "10").getInt("totalCount"));
		assertNotEquals(0, apmp.deleteUser("cashier1").getInt("responseCode"));
	}

	@Test
	public void getCustomerInfo() throws Exception {
		login();
		JSONObject info = apmp.getCustomerInfo();
		assertEquals(0, info.getInt("responseCode"));
		assertEquals("Meldavo Demo Store Co., Ltd.", info.getString("mer_name"));
	}

	@Test
	public void paymentListItemsLoseTheTerminalOnlyKeys() throws Exception {
		login();
		JSONArray items = NetConnectionResponseUtils.getPaymentItems(apmp.getPaymentList(server.getMerchId()));
		assertEquals(3, items.length());
		JSONObject item = items.getJSONObject(0);
		assertEquals("10000001", item.getString("paymentId"));
		assertEquals("Bank card", item.getString("paymentName"));
		// Each item keeps paymentId and paymentName but none of the three terminal-only keys.
		assertFalse(item.has("payment_icon") || item.has("brh_key_index") || item.has("open_brh"));
	}

	@Test
	public void getPayTemplate() throws Exception {
		login();
		assertEquals("Card sale", apmp.getPayTemplate("card").getJSONObject("template").getString("title"));
		assertNotEquals(0, apmp.getPayTemplate("none").getInt("responseCode"));
	}

	@Test
	public void getIssuerList() throws Exception {
		login();
		assertEquals(3, apmp.getIssuerList().getJSONArray("issuerList").length());
	}

	@Test
	public void payConfigQuery() throws Exception {
		login();
		assertEquals("156", apmp.payConfigQuery(new JSONObject()).getJSONObject("payConfig").getString("currency"));
	}

	@Test
	public void theServerIpServesWhereTheUrlCannotBeReached() throws Exception {
		apmp.setServerUrl(closedPortUrl());
		assertEquals(0, loginAs(MANAGER, PASSWORD).getInt("responseCode"));
	}

	@Test
	public void noServerGivesResponseCode1() throws Exception {
		apmp.setServerUrl(closedPortUrl());
		apmp.setServerIp(closedPortUrl());
		JSONObject result = apmp.getCustomerInfo();
		// The caller gets responseCode 1 alongside the errCode that NetEngine.post puts in its
		// error object.
		assertEquals(1, result.getInt("responseCode"));
		assertTrue(result.has("errCode"));
	}

	@Test
	public void aWorkKeyTheServerForgotIsRenewedAfter90() throws Exception {
		login();
		server.restart();
		// The restarted server no longer knows the work key and answers 90; the next call is
		// expected to succeed with a fresh key.
		assertEquals(90, apmp.getCustomerInfo().getInt("responseCode"));
		assertEquals(0, apmp.verifyUser(MANAGER, PASSWORD, server.getMerchId()).getInt("responseCode"));
	}

	private static String closedPortUrl() throws Exception {
		// Binding port 0 gets a free port, and closing it leaves a URL that refuses connections,
		// which makes NetEngine.connect throw IOException.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/apmp/rs/";
	}
}
