/*
 * Example of the SDK: the part of a POS app that calls it, run under Robolectric (the Android
 * host here) against the APMP stand-in of stubs/apmp. It prints what each call returns and
 * asserts nothing; the test run leaves it out. Run it with: mvn -B -q test -Dtest=SdkExample
 */
package com.meldavo.smartpos.sdk.example;

import android.content.Context;

import com.meldavo.smartpos.sdk.service.ApmpService;
import com.meldavo.smartpos.sdk.service.POSPTransactionService;
import com.meldavo.smartpos.sdk.util.Logger;
import com.meldavo.smartpos.stub.apmp.ApmpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkExample {

	@Test
	public void run() throws Exception {
		Logger.setLogLevel(Logger.WARN);
		ApmpServer standIn = ApmpServer.start("manager", "123456", 100000);
		Context context = RuntimeEnvironment.getApplication();
		ApmpService apmp = ApmpService.getInstance(context);
		apmp.setServerUrl(standIn.getUrl());
		apmp.setServerIp(standIn.getUrl());
		apmp.setModulus(ApmpServer.getModulus());

		JSONObject login = apmp.login("manager", "123456", standIn.getMerchId(), ApmpService.IPOS_SN_TEST);
		print("login", login);
		POSPTransactionService pos = POSPTransactionService.getInstance(context, apmp, standIn.getMerchId(),
				login.getString("iposId"), "1");
		print("bank sign-in", pos.signIn(new JSONObject()));
		print("card sale", pos.startConsumption(card().put("transAmount", "2500")));
		print("balance inquiry", pos.startGetBalance(card()));
		print("scan payment", apmp.BATBSCPay(new JSONObject().put("payType", "wallet").put("action", "pay")
				.put("paymentId", "10000002").put("payCode", "281234567890123456").put("transAmount", "1000")));
		print("cash payment", apmp.cashPay(new JSONObject().put("paymentId", "10000003").put("transAmount", "800")));
		standIn.stop();
	}

	private static JSONObject card() throws Exception {
		return new JSONObject().put("cardNo", "6222020200000000001").put("track2", "6222020200000000001=3012101")
				.put("pinBlock", "0123456789ABCDEF").put("expiry", "3012").put("paymentId", "10000001")
				.put("entryMode", "02");
	}

	private static void print(String call, JSONObject result) throws Exception {
		System.out.println(call + ":\n  " + result.toString(2).replace("\n", "\n  "));
	}
}
