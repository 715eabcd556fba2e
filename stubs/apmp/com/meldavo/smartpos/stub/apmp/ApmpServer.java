/*
 * Stand-in for the APMP payment platform's server, which can't be had here. A small working
 * replacement, started in-process by the tests and the example (or on its own: java ...
 * ApmpServer [manager] [password] [opening balance in cents]) on a loopback port chosen at
 * start. It keeps in memory what it is sent: work keys, sessions, operators, scan, QR and cash
 * orders, and, through BankHost, the bank-card transactions and card balances. Merchant data
 * comes from merchant.json beside it. Its RSA key pair is made once a JVM, so a stand-in
 * restarted keeps its modulus and all but its sessions and work keys.
 */
package com.meldavo.smartpos.stub.apmp;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApmpServer {

	/** A scan payment above this many cents waits for the payer to confirm it on the phone. */
	static final long CONFIRM_ABOVE = 100000;
	/** A waiting scan order, or a QR order, is paid this long after it is made. */
	static final long CONFIRM_MILLIS = 2000;

	private static final KeyPair KEY_PAIR = newKeyPair();

	private final JSONObject merchant;
	private final BankHost bankHost;
	private final Map<String, JSONObject> operators = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> workKeys = new HashMap<String, String>();
	private final List<JSONObject> txns = new ArrayList<JSONObject>();
	private long lastRefNo;
	private HttpServer server;
	private int port;

	private ApmpServer(String manager, String password, long openingBalance) throws IOException, JSONException {
		InputStream in = ApmpServer.class.getResourceAsStream("merchant.json");
		merchant = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();
		bankHost = new BankHost(this, openingBalance);
		operators.put(manager, new JSONObject().put("operator", manager).put("pwd", tds(password))
				.put("gradeId", "1").put("aliasName", manager));
	}

	/**
	 * Starts a stand-in whose one manager has this name and password; a card it has not seen
	 * opens with the balance.
	 */
	public static ApmpServer start(String manager, String password, long openingBalance)
			throws IOException, JSONException {
		ApmpServer apmpServer = new ApmpServer(manager, password, openingBalance);
		apmpServer.listen(0);
		return apmpServer;
	}

	public static void main(String[] args) throws Exception {
		ApmpServer apmpServer = start(args.length > 0 ? args[0] : "manager", args.length > 1 ? args[1] : "123456",
				args.length > 2 ? Long.parseLong(args[2]) : 100000);
		System.out.println("APMP stand-in at " + apmpServer.getUrl() + " merchant " + apmpServer.getMerchId()
				+ "\nmodulus " + getModulus());
	}

	public static String getModulus() {
		return ((RSAPublicKey) KEY_PAIR.getPublic()).getModulus().toString();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + port + "/apmp/rs/";
	}

	public String getMerchId() {
		return merchant.optString("merchId");
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * Starts again on the same port, having forgotten its sessions and work keys.
	 */
	public synchronized void restart() throws IOException {
		stop();
		sessions.clear();
		workKeys.clear();
		listen(port);
	}

	private void listen(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		this.port = server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String[] newSession = new String[1];
		String reply;
		try {
			synchronized (this) {
				reply = answer(exchange.getRequestHeaders(), body, newSession).toString();
			}
		} catch (Exception e) {
			reply = "{\"responseCode\":1,\"errorMsg\":" + JSONObject.quote("request not understood: " + e) + "}";
		}
		if (newSession[0] != null) {
			exchange.getResponseHeaders().set("session", newSession[0]);
		}
		byte[] out = ("{\"body\":[" + reply + "]}").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private JSONObject answer(Headers headers, String body, String[] newSession) throws Exception {
		String keyId = headers.getFirst("workKeyId");
		if (headers.getFirst("workKey") != null) {
			try {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, KEY_PAIR.getPrivate());
				workKeys.put(keyId, new String(cipher.doFinal(Iso8583.bcd(headers.getFirst("workKey"))),
						StandardCharsets.UTF_8));
			} catch (GeneralSecurityException | RuntimeException e) {
				return error(90, "work key not readable");
			}
		}
		String workKey = keyId == null ? null : workKeys.get(keyId);
		if (workKey == null || !md5(body + workKey).equalsIgnoreCase(headers.getFirst("sign"))) {
			return error(90, "work key unknown or signature wrong");
		}
		JSONObject request = new JSONArray(body).getJSONObject(0);
		String action = request.optString("action");
		if (action.equals("msc/user/login")) {
			return login(request, newSession);
		} else if (action.equals("msc/user/verify")) {
			return checkPassword(request.optString("operator"), request.optString("pwd"));
		} else if (action.equals("base/echo-test")) {
			return ok();
		}
		String operator = sessions.get(headers.getFirst("session"));
		if (operator == null || !operators.containsKey(operator)) {
			return error(15, "session not valid, log in again");
		}
		switch (action) {
		case "msc/user/logout":
			sessions.remove(headers.getFirst("session"));
			return ok();
		case "msc/user/pwd/change":
			JSONObject reply = checkPassword(operator, request.optString("oldPwd"));
			if (reply.optInt("responseCode") == 0) {
				operators.get(operator).put("pwd", request.getString("pwd"));
			}
			return reply;
		case "msc/user/create":
			String newOperator = request.getString("newOperator");
			if (operators.containsKey(newOperator)) {
				return error(2, "operator exists");
			}
			operators.put(newOperator, new JSONObject().put("operator", newOperator).put("pwd", request.getString("pwd"))
					.put("gradeId", request.optString("gradeId")).put("aliasName", request.optString("aliasName")));
			return ok();
		case "msc/user/delete":
			if (operators.remove(request.optString("delOperator")) == null) {
				return error(2, "no such operator");
			}
			return ok();
		case "msc/user/page/query":
			List<JSONObject> users = new ArrayList<JSONObject>();
			for (JSONObject user : operators.values()) {
				if (user.getString("operator").contains(request.optString("ioperator"))) {
					users.add(new JSONObject().put("operator", user.get("operator")).put("gradeId", user.get("gradeId"))
							.put("aliasName", user.get("aliasName")));
				}
			}
			return page(users, request, "userList");
		case "msc/cust/info/query":
			return new JSONObject(merchant.getJSONObject("customer").toString()).put("responseCode", 0);
		case "msc/payment/info/query":
			return ok().put("prdtList", new JSONArray(merchant.getJSONArray("payments").toString()));
		case "msc/payment/template/query":
			JSONObject template = merchant.getJSONObject("templates").optJSONObject(request.optString("templateName"));
			return template == null ? error(2, "no such template")
					: ok().put("templateName", request.optString("templateName")).put("template", template);
		case "dict/issuer/list":
			return ok().put("issuerList", merchant.getJSONArray("issuers"));
		case "msc/cust/payConfig/query":
			return ok().put("payConfig", merchant.getJSONObject("payConfig"));
		case "msc/txn/request":
			String data = request.getString("data");
			return data.startsWith("{") ? orderRequest(request, new JSONObject(data), operator)
					: bankHost.answer(request, operator);
		case "msc/txn/payQuery":
			JSONObject order = find(request.optString("txnId"), request.optString("refNo"));
			if (order == null) {
				return error(2, "no such order");
			}
			return ok().put("statusCode", status(order)).put("txnId", order.get("txnId"))
					.put("refNo", order.get("refNo")).put("data", orderData(order).toString());
		case "txn/91":
			return cash(request, operator);
		case "msc/txn/page/query":
			return page(select(request.optString("startDate"), request.optString("endDate"),
					request.optString("ioperator"), request.optString("type")), request, "txnList");
		case "msc/txn/statistic":
			return statistic(request);
		case "msc/txn/detail/query":
			for (JSONObject txn : txns) {
				boolean match = false;
				for (String key : new String[] { "txnId", "refNo", "paymentId" }) {
					if (request.has(key) && !(match = txn.optString(key).equals(request.getString(key)))) {
						break;
					}
				}
				if (match) {
					return ok().put("txnInfo", txn);
				}
			}
			return error(2, "no such transaction");
		case "msc/statistic/trans":
			return chart(request);
		case "msc/txn/fetchlast":
			for (int i = txns.size() - 1; i >= 0; i--) {
				if (!txns.get(i).optString("transType").equals("4000")) {
					return ok().put("txnInfo", txns.get(i));
				}
			}
			return error(2, "no transaction yet");
		case "msc/txn/update":
			JSONObject txn = find(request.optString("txnId"), null);
			if (txn == null) {
				return error(2, "no such transaction");
			}
			request.remove("action");
			txn.put("writeBack", request);
			return ok();
		default:
			return error(2, "unknown action " + action);
		}
	}

	private JSONObject login(JSONObject request, String[] newSession) throws JSONException {
		if (!getMerchId().equals(request.optString("merchId"))) {
			return error(2, "unknown merchant");
		}
		String operator = request.optString("operator");
		JSONObject reply = checkPassword(operator, request.optString("pwd"));
		if (reply.optInt("responseCode") == 0) {
			newSession[0] = UUID.randomUUID().toString();
			sessions.put(newSession[0], operator);
			reply.put("gradeId", operators.get(operator).get("gradeId")).put("iposId", merchant.getString("termId"))
					.put("batchNo", merchant.getString("batchNo"));
		}
		return reply;
	}

	private JSONObject checkPassword(String operator, String pwd) throws JSONException {
		JSONObject user = operators.get(operator);
		return user != null && user.getString("pwd").equals(pwd) ? ok() : error(2, "wrong operator or password");
	}

	/**
	 * Scan (the data has the customer's payCode), QR, and their cancel (transType 3021).
	 */
	private JSONObject orderRequest(JSONObject request, JSONObject data, String operator) throws JSONException {
		JSONObject result;
		if (request.optString("transType").equals("3021")) {
			JSONObject order = find(request.optString("oriTxnId"), data.optString("refNo"));
			if (order == null || order.optString("type").equals("card") || order.optString("type").equals("cash")) {
				result = new JSONObject().put("cancelResult", "FAIL").put("reultMsg", "no such order");
			} else if (status(order).equals("3")) {
				result = new JSONObject().put("cancelResult", "FAIL").put("reultMsg", "order already cancelled");
			} else {
				order.put("statusCode", "3");
				JSONObject cancel = record(order.getString("type"), request, operator, order.getLong("amount"), "0");
				result = orderData(cancel).put("cancelResult", "SUCCESS").put("reultMsg", "cancelled");
				return ok().put("txnId", cancel.get("txnId")).put("data", result.toString());
			}
			return ok().put("data", result.toString());
		}
		long amount = request.getLong("transAmount");
		boolean scan = data.has("payCode");
		JSONObject order = record(scan ? "scan" : "qr", request, operator, amount, "5");
		order.put("payType", data.getString("payType"));
		result = orderData(order);
		if (!scan) {
			order.put("confirmAt", System.currentTimeMillis() + CONFIRM_MILLIS);
			result.put("qrcodeResult", "SUCCESS").put("reultMsg", "QR code made")
					.put("qrcode", "apmp://pay/" + order.get("refNo"));
		} else if (!data.getString("payCode").matches("\\d{16,24}")) {
			order.put("statusCode", "1");
			result.put("payResult", "FAIL").put("reultMsg", "pay code not valid");
		} else if (amount > CONFIRM_ABOVE) {
			order.put("confirmAt", System.currentTimeMillis() + CONFIRM_MILLIS);
			result.put("payResult", "UNKNOW").put("reultMsg", "waiting for the payer to confirm");
		} else {
			order.put("statusCode", "0");
			result.put("payResult", "SUCCESS").put("reultMsg", "paid");
		}
		return ok().put("txnId", order.get("txnId")).put("data", result.toString());
	}

	private JSONObject cash(JSONObject request, String operator) throws JSONException {
		JSONObject txn;
		if (request.optString("transType").equals("3021")) {
			JSONObject original = find(request.optString("oriTxnId"), null);
			if (original == null || !original.optString("type").equals("cash") || original.has("oriTxnId")) {
				return error(2, "no such cash sale");
			} else if (original.optString("statusCode").equals("3")) {
				return error(2, "cash sale already cancelled");
			}
			original.put("statusCode", "3");
			txn = record("cash", request, operator, original.getLong("amount"), "0").put("oriTxnId",
					original.get("txnId"));
		} else {
			txn = record("cash", request, operator, request.getLong("transAmount"), "0");
		}
		txn.put("refNo", request.optString("batchNo") + request.optString("traceNo"));
		return ok().put("txnId", txn.get("txnId")).put("refNo", txn.get("refNo"));
	}

	/**
	 * Keeps a transaction and gives it a txnId and a reference number.
	 */
	synchronized JSONObject record(String type, JSONObject request, String operator, long amount, String statusCode)
			throws JSONException {
		String time = request.optString("transTime", request.optString("transDateTime"));
		JSONObject txn = new JSONObject().put("txnId", String.valueOf(100001 + txns.size())).put("type", type)
				.put("transType", request.optString("transType")).put("paymentId", request.optString("paymentId"))
				.put("amount", amount).put("batchNo", request.optString("batchNo"))
				.put("traceNo", request.optString("traceNo")).put("refNo", String.format("%012d", ++lastRefNo))
				.put("txnTime", time.length() == 14 ? time : now("yyyyMMddHHmmss")).put("operator", operator)
				.put("merId", getMerchId()).put("termId", merchant.getString("termId"))
				.put("txnNum", request.optString("transType")).put("statusCode", statusCode);
		txns.add(txn);
		return txn;
	}

	synchronized List<JSONObject> getTxns() {
		return txns;
	}

	private JSONObject find(String txnId, String refNo) {
		for (JSONObject txn : txns) {
			if (txn.optString("txnId").equals(txnId) || txn.optString("refNo").equals(refNo)) {
				return txn;
			}
		}
		return null;
	}

	/**
	 * 5 pending, 0 paid, 1 failed, 3 cancelled, 2 reversed; a pending order is paid once its
	 * payer has had the time to confirm.
	 */
	private static String status(JSONObject order) throws JSONException {
		if (order.optString("statusCode").equals("5") && System.currentTimeMillis() >= order.optLong("confirmAt")) {
			order.put("statusCode", "0");
		}
		return order.optString("statusCode");
	}

	private static JSONObject orderData(JSONObject order) throws JSONException {
		JSONObject data = new JSONObject();
		for (String key : new String[] { "refNo", "txnTime", "batchNo", "traceNo", "paymentId", "operator", "amount",
				"merId", "termId", "txnNum" }) {
			data.put(key, order.get(key));
		}
		return data;
	}

	private List<JSONObject> select(String startDate, String endDate, String operator, String type) {
		List<JSONObject> selected = new ArrayList<JSONObject>();
		for (JSONObject txn : txns) {
			String date = txn.optString("txnTime").substring(0, 8);
			if ((startDate.isEmpty() || date.compareTo(startDate) >= 0)
					&& (endDate.isEmpty() || date.compareTo(endDate) <= 0)
					&& (operator.isEmpty() || txn.optString("operator").equals(operator))
					&& (type.isEmpty() || txn.optString("type").equals(type))) {
				selected.add(0, txn);
			}
		}
		return selected;
	}

	/** A sale that went through: a card or order sale or transfer, or a cash sale, not cancelled. */
	static boolean isSale(JSONObject txn) {
		return txn.optString("statusCode").equals("0")
				&& (txn.optString("transType").equals("1021") || txn.optString("transType").equals("1721"));
	}

	private JSONObject statistic(JSONObject request) throws JSONException {
		Map<String, long[]> byType = new TreeMap<String, long[]>();
		for (JSONObject txn : select(request.optString("startDate"), request.optString("endDate"),
				request.optString("ioperator"), "")) {
			if (isSale(txn)) {
				long[] figures = byType.computeIfAbsent(txn.optString("type"), k -> new long[2]);
				figures[0]++;
				figures[1] += txn.optLong("amount");
			}
		}
		JSONArray statistic = new JSONArray();
		for (Map.Entry<String, long[]> figures : byType.entrySet()) {
			statistic.put(new JSONObject().put("type", figures.getKey()).put("count", figures.getValue()[0])
					.put("amount", figures.getValue()[1]));
		}
		return ok().put("statistic", statistic);
	}

	/**
	 * Per-day sales from beginDate to endDate (yyyyMMdd), or for the dateRange days up to today.
	 */
	private JSONObject chart(JSONObject request) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		Calendar day = Calendar.getInstance();
		String end = request.optString("endDate", now("yyyyMMdd"));
		day.setTime(format.parse(end));
		day.add(Calendar.DATE, 1 - Integer.parseInt(request.optString("dateRange", "7")));
		if (request.has("beginDate")) {
			day.setTime(format.parse(request.getString("beginDate")));
		}
		JSONArray chart = new JSONArray();
		for (String date = format.format(day.getTime()); date.compareTo(end) <= 0; date = format.format(day.getTime())) {
			long count = 0, amount = 0;
			for (JSONObject txn : select(date, date, "", "")) {
				if (isSale(txn)) {
					count++;
					amount += txn.optLong("amount");
				}
			}
			chart.put(new JSONObject().put("date", date).put("count", count).put("amount", amount));
			day.add(Calendar.DATE, 1);
		}
		return ok().put("chartData", chart);
	}

	private static JSONObject page(List<JSONObject> items, JSONObject request, String name) throws JSONException {
		int pageNo = Integer.parseInt(request.optString("pageNo", "1"));
		int pageSize = Integer.parseInt(request.optString("pageSize", "10"));
		JSONArray page = new JSONArray();
		for (int i = (pageNo - 1) * pageSize; i < items.size() && i < pageNo * pageSize; i++) {
			page.put(items.get(i));
		}
		return ok().put("totalCount", items.size()).put("pageNo", pageNo).put(name, page);
	}

	static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("responseCode", 0);
	}

	static JSONObject error(int responseCode, String errorMsg) throws JSONException {
		return new JSONObject().put("responseCode", responseCode).put("errorMsg", errorMsg);
	}

	private static String md5(String text) throws GeneralSecurityException {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(
				text.getBytes(StandardCharsets.UTF_8))));
	}

	/** A password as the SDK sends it. */
	private static String tds(String password) {
		try {
			return "_TDS_" + md5(password);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static KeyPair newKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
