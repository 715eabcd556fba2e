/*
 * Runs terminal transactions (sign-in, transfer, balance query, consume and batch) by building ISO
 * 8583 messages and sending them through ApmpService, then turns the replies into JSONObjects.
 * Each method follows the same path: a fresh ISO8583Controller builds the message, transDateTime
 * is written into the caller's params, MessageUtil.makeRequestBody wraps both,
 * mApmpService.transRequest sends it, and ISO8583Util.convert8583 parses the reply's "data". The
 * merchant id, terminal id, key index, service and context are static fields set by getInstance,
 * so getInstance must run before any transaction method. Failures come back as objects holding
 * responseCode 1 and an errorMsg.
 */
package com.meldavo.smartpos.sdk.service;

import android.content.Context;
import android.text.TextUtils;

import com.meldavo.smartpos.sdk.message.ISO8583Engine;
import com.meldavo.smartpos.sdk.message.control.ISO8583Controller;
import com.meldavo.smartpos.sdk.message.data_handler.ChongZhengDataProcess;
import com.meldavo.smartpos.sdk.message.data_handler.WriteBackAPMP;
import com.meldavo.smartpos.sdk.message.iso8583.ISO8583Util;
import com.meldavo.smartpos.sdk.message.parameter.UtilFor8583;
import com.meldavo.smartpos.sdk.util.DateUtil;
import com.meldavo.smartpos.sdk.util.Logger;
import com.meldavo.smartpos.sdk.util.MessageUtil;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-instance state apart from a constant; every method reads the shared static fields.
 */
public class POSPTransactionService {

	/**
	 * Created lazily by getInstance and then reused for every later call.
	 */
	private static POSPTransactionService transactionService;

	private static ApmpService mApmpService;
	private static String mMerchId;
	private static String mTermId;
	private static String mKeyIndex;

	/**
	 * Written on every getInstance call and passed to the engine, message builders and converters
	 * in each method.
	 */
	public static Context context;

	/**
	 * Compared with optInt("responseCode"), which yields 0 when the key is absent, so a reply with
	 * no responseCode also takes the success branch.
	 */
	private final int RESPONSE_SUCCESS = 0;
	
	/**
	 * The instance is made only once, but each call overwrites all static fields, so the values
	 * from the most recent call apply to every holder of the instance. The key index also goes
	 * into UtilFor8583's terminal config, so messages built afterwards use it.
	 */
	public static POSPTransactionService getInstance(final Context ctx, ApmpService apmpService,
			final String merchId, final String termId, final String keyIndex) {
		if (transactionService == null) {
			transactionService = new POSPTransactionService();
		}
		UtilFor8583.getInstance().terminalConfig.setKeyIndex(keyIndex);
		mKeyIndex = keyIndex;
		mApmpService = apmpService;
		context = ctx;
		mMerchId = merchId;
		mTermId = termId;

		return transactionService;
	}
	
	/**
	 * Adds transDateTime to the caller's signInObj. Success here is decided by a non-empty "data"
	 * field, not by responseCode.
	 */
	public JSONObject signIn(JSONObject signInObj){
		
		ISO8583Controller iso8583Controller = ISO8583Engine.getInstance(context).generateISO8583Controller(mMerchId, mTermId, true);
		iso8583Controller.signin();
		
		String signIn8583 = iso8583Controller.toString();
		
		JSONObject signinConverted8583 = null;
		try {
			String transDateTime = DateUtil.getCurrentTime();
			signInObj.put("transDateTime", transDateTime);
			
			// Sign-in and startTransBatch both pass "8011" as the code to makeRequestBody.
			JSONObject jsObjBody = MessageUtil.makeRequestBody(context, signIn8583, signInObj, "8011");
			JSONObject responseBodyDataObj = mApmpService.transRequest(jsObjBody);

			if (null != responseBodyDataObj) {
				String signInResponse8583 = responseBodyDataObj.optString("data");
				if (!TextUtils.isEmpty(signInResponse8583)) {
					//handle signIn Msg
					signinConverted8583 = ISO8583Util.convert8583(context, signInResponse8583, responseBodyDataObj, mMerchId,
							mTermId);
					Logger.debug("signin converted 8583:" + signinConverted8583.toString());
				} else {
					// The server's response object itself is returned, so all its keys reach the
					// caller, with responseCode forced to 1.
					signinConverted8583 = responseBodyDataObj;
					
					signinConverted8583.put("responseCode", 1);
					String errorMsg = responseBodyDataObj.optString("errorMsg");
					if (!TextUtils.isEmpty(errorMsg)){
						signinConverted8583.put("errorMsg", errorMsg);
					}
				}
			} else {
				// A null from transRequest becomes a fixed error object instead of null.
				signinConverted8583 = new JSONObject();
				signinConverted8583.put("responseCode", 1);
				signinConverted8583.put("errorMsg", "No responding from server");
			}
		} catch (JSONException e) {
			// A JSONException is only printed; the method then returns whatever was assigned so
			// far, which may be null.
			e.printStackTrace();
		}
		return signinConverted8583;
	}
	
	/**
	 * The controller fills the transfer message from paramsObj before toString serialises it;
	 * paramsObj also gains transDateTime.
	 */
	public JSONObject startSuperTransfer(JSONObject paramsObj) {
		ISO8583Controller iso8583Controller = ISO8583Engine.getInstance(context)
				.generateISO8583Controller(mMerchId, mTermId, true);
		iso8583Controller.superTransfer(paramsObj);
		String superTransfer8583;
		JSONObject transferConverted8583 = null;
		try {
			superTransfer8583 = iso8583Controller.toString();
			String transDateTime = DateUtil.getCurrentTime();
			paramsObj.put("transDateTime", transDateTime);
			JSONObject jsObjBody = MessageUtil.makeRequestBody(context, superTransfer8583, paramsObj,
					"1721");
			JSONObject responseBodyDataObj = mApmpService.transRequest(jsObjBody);

			if (null != responseBodyDataObj) {
				// Unlike sign-in, this branch is chosen by responseCode; "data" is read only when
				// it equals RESPONSE_SUCCESS.
				int responseCode = responseBodyDataObj.optInt("responseCode");
				String errorMsg = responseBodyDataObj.optString("errorMsg");
				if (responseCode == RESPONSE_SUCCESS) {
					String transferResponse8583 = responseBodyDataObj.optString("data");

					transferConverted8583 = ISO8583Util.convert8583(context, transferResponse8583, responseBodyDataObj,
							mMerchId, mTermId);
					Logger.debug("transfer converted 8583:" + transferConverted8583.toString());

					// A non-empty resCode shows the reply was parsed. The result is then tagged
					// with a new random pk_id, the server's txnId and the raw reply string, and
					// handed to WriteBackAPMP.
					String resCode = transferConverted8583.optString("resCode");
					if (!TextUtils.isEmpty(resCode)) {
						String txnId = responseBodyDataObj.optString("txnId");
						UUID uuid = UUID.randomUUID();
						transferConverted8583.put("pk_id", uuid);
						transferConverted8583.put("txnId", txnId);
						transferConverted8583.put("respMsg", transferResponse8583);
						// write back
						WriteBackAPMP writeBackAPMP = new WriteBackAPMP(context, mApmpService);
						writeBackAPMP.startWriteBackSingleDataTask(transferConverted8583);

					}
					// On resCode "22" the service's getLastTransBatchTraceNo is called; its return
					// value is not used here.
					if (!TextUtils.isEmpty(resCode) && resCode.equals("22")) {
						mApmpService.getLastTransBatchTraceNo();
					}
				} else {
					transferConverted8583 = new JSONObject();
					transferConverted8583.put("responseCode", 1);
					transferConverted8583.put("errorMsg", errorMsg);
				}
			} else {
				transferConverted8583 = new JSONObject();
				transferConverted8583.put("responseCode", 1);
				transferConverted8583.put("errorMsg", "No responding from server");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return transferConverted8583;
	}

	/**
	 * Like sign-in, success is judged by a non-empty "data" field rather than by responseCode.
	 */
	public JSONObject startGetBalance(JSONObject paramsObj){
		ISO8583Controller iso8583Controller = ISO8583Engine.getInstance(context).generateISO8583Controller(mMerchId, mTermId, true);
		iso8583Controller.getBalance(paramsObj);
		String getBalance8583 = iso8583Controller.toString();
		JSONObject balanceConverted8583 = null;
		try {
			String transDateTime = DateUtil.getCurrentTime();
			paramsObj.put("transDateTime", transDateTime);
			JSONObject jsObjBody = MessageUtil.makeRequestBody(context, getBalance8583, paramsObj,
					"1041");
			JSONObject responseBodyDataObj = mApmpService.transRequest(jsObjBody);

			if (null != responseBodyDataObj) {
				String balanceResponse8583 = responseBodyDataObj.optString("data");
				if (!TextUtils.isEmpty(balanceResponse8583)) {
					balanceConverted8583 = ISO8583Util.convert8583(context, balanceResponse8583, responseBodyDataObj,
							mMerchId, mTermId);
					Logger.debug("balance converted 8583:" + balanceConverted8583.toString());

					String resCode = balanceConverted8583.optString("resCode");
					String txnId = responseBodyDataObj.optString("txnId");
					
					// txnId is added whatever the resCode is.
					balanceConverted8583.put("txnId", txnId);
					
					if (!TextUtils.isEmpty(resCode) && resCode.equals("00")) {
						// The amount is read from the same controller that built the request, not
						// from the converted reply.
						balanceConverted8583.put("transAmount", iso8583Controller.getBalanceAmount());
					}else if (!TextUtils.isEmpty(resCode) && resCode.equals("22")) {
						mApmpService.getLastTransBatchTraceNo();
					}
				} else {
					String errorMsg = responseBodyDataObj.optString("errorMsg");
					balanceConverted8583 = new JSONObject();
					balanceConverted8583.put("responseCode", 1);
					if (!TextUtils.isEmpty(errorMsg)){
						balanceConverted8583.put("errorMsg", errorMsg);
					}
				}
			} else {
				balanceConverted8583 = new JSONObject();
				balanceConverted8583.put("responseCode", 1);
				balanceConverted8583.put("errorMsg", "No responding from server");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return balanceConverted8583;
	}

	public JSONObject startConsumption(JSONObject paramsObj) {
		JSONObject consumeConverted8583 = null;
		ISO8583Controller iso8583Controller = ISO8583Engine.getInstance(context)
				.generateISO8583Controller(mMerchId, mTermId, true);
		iso8583Controller.consume(paramsObj);
		try {
			String consume8583 = iso8583Controller.toString();
			String transDateTime = DateUtil.getCurrentTime();
			paramsObj.put("transDateTime", transDateTime);
			JSONObject jsObjBody = MessageUtil.makeRequestBody(context, consume8583, paramsObj,
					"1021");

			// For send repeal
			ChongZhengDataProcess chongZhengProcess = ChongZhengDataProcess.getInstance(context, mApmpService, mMerchId, mTermId, mKeyIndex);
			// This single UUID links the stored ChongZhengDataProcess record, the pk_id sent to
			// write-back and the key used to delete that record.
			UUID uuid = UUID.randomUUID();
			// The record is saved before transRequest, so it already exists while the outcome of
			// the send is unknown.
			chongZhengProcess.saveChongZhengData(uuid.toString(), "1021", transDateTime, paramsObj.optString("paymentId"), consume8583, "", "");

			// From here the record can stay stored: it is removed below only on the failure branch
			// and only for certain codes.
			JSONObject responseBodyDataObj = mApmpService.transRequest(jsObjBody);

			if (null != responseBodyDataObj) {
				int responseCode = responseBodyDataObj.optInt("responseCode");
				String errorMsg = responseBodyDataObj.optString("errorMsg");
				if (responseCode == RESPONSE_SUCCESS) {
					String consumeResponse8583 = responseBodyDataObj.optString("data");

					consumeConverted8583 = ISO8583Util.convert8583(context, consumeResponse8583, responseBodyDataObj,
							mMerchId, mTermId);
					Logger.debug("consume converted 8583:" + consumeConverted8583.toString());

					String resCode = consumeConverted8583.optString("resCode");
					String txnId = responseBodyDataObj.optString("txnId");
					consumeConverted8583.put("txnId", txnId);
					if (!TextUtils.isEmpty(resCode)) {
						// write back APMP
						consumeConverted8583.put("pk_id", uuid);
						WriteBackAPMP writeBackAPMP = new WriteBackAPMP(context, mApmpService);
						writeBackAPMP.startWriteBackSingleDataTask(consumeConverted8583);

					}
					if (!TextUtils.isEmpty(resCode) && resCode.equals("22")) {
						mApmpService.getLastTransBatchTraceNo();
					}
				} else {
					// chong zheng
					JSONObject chongzhengObj = chongZhengProcess.startChongZheng(consume8583, transDateTime, "1021",
							paramsObj.optString("paymentId"));
					// 8583 response
					String chongZhengResCode = chongzhengObj.optString("resCode");
					// The stored record is deleted when the chong zheng reply has resCode "00" or
					// "25", or, below, errorCode "2001" or "2002"; any other outcome leaves it in
					// place.
					if (!TextUtils.isEmpty(chongZhengResCode) && (chongZhengResCode.equals("00")||chongZhengResCode.equals("25"))) {
						chongZhengProcess.deleteChongZhengDataByPK(uuid.toString());
					}
					// APMP response
					String errorCode = chongzhengObj.optString("errorCode");
					if (!TextUtils.isEmpty(errorCode) && (errorCode.equals("2001") || errorCode.equals("2002"))) {
						chongZhengProcess.deleteChongZhengDataByPK(uuid.toString());
					}

					// The caller receives the consume failure's errorMsg; the chong zheng result
					// is not returned.
					consumeConverted8583 = new JSONObject();
					consumeConverted8583.put("responseCode", 1);
					consumeConverted8583.put("errorMsg", errorMsg);
				}
			} else {
				// With no reply at all, no chong zheng is started here and the saved record
				// remains.
				consumeConverted8583 = new JSONObject();
				consumeConverted8583.put("responseCode", 1);
				consumeConverted8583.put("errorMsg", "No responding from server");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return consumeConverted8583;
	}

	/**
	 * Unlike the other methods, this returns null rather than an error object when transRequest
	 * gives null or "data" is empty.
	 */
	public JSONObject startTransBatch(JSONObject paramsObj) {
		JSONObject transBatchConverted8583 = null;

		try {
			String transDateTime = DateUtil.getCurrentTime();
			paramsObj.put("transDateTime", transDateTime);
			ISO8583Controller iso8583Controller = ISO8583Engine.getInstance(context).generateISO8583Controller(mMerchId, mTermId, true);
			// The batch message takes no fields from paramsObj; paramsObj only feeds
			// makeRequestBody.
			iso8583Controller.transBatch();
			String transBatch8583 = iso8583Controller.toString();
			JSONObject jsObjBody = MessageUtil.makeRequestBody(context, transBatch8583, paramsObj, "8011");
			JSONObject responseBodyDataObj = mApmpService.transRequest(jsObjBody);

			if (null != responseBodyDataObj) {
				String transBatchResponse8583 = responseBodyDataObj.optString("data");
				if (!TextUtils.isEmpty(transBatchResponse8583)) {
					transBatchConverted8583 = ISO8583Util.convert8583(context, transBatchResponse8583, responseBodyDataObj, mMerchId, mTermId);
					Logger.debug("trans batch converted 8583:" + transBatchConverted8583.toString());
				}
			} 

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Also null when a JSONException was caught before conversion.
		return transBatchConverted8583;
	}

}
