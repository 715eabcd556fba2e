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
 * Each call builds a new 8583 controller, sends it through the APMP service and returns a JSON
 * result. Failures are returned as responseCode 1 with an errorMsg.
 */
public class POSPTransactionService {

	private static POSPTransactionService transactionService;

	private static ApmpService mApmpService;
	private static String mMerchId;
	private static String mTermId;
	private static String mKeyIndex;

	public static Context context;

	private final int RESPONSE_SUCCESS = 0;
	
	/**
	 * The instance is created once, but every call overwrites the shared static merchant,
	 * terminal, key index, service and context. The most recent caller's values are used by all
	 * later transactions.
	 */
	public static POSPTransactionService getInstance(final Context ctx, ApmpService apmpService,
			final String merchId, final String termId, final String keyIndex) {
		if (transactionService == null) {
			transactionService = new POSPTransactionService();
		}
		// The key index goes into the shared terminal config as well as the field, so the 8583
		// layer uses the same key.
		UtilFor8583.getInstance().terminalConfig.setKeyIndex(keyIndex);
		mKeyIndex = keyIndex;
		mApmpService = apmpService;
		context = ctx;
		mMerchId = merchId;
		mTermId = termId;

		return transactionService;
	}
	
	/**
	 * Success here depends on a non-empty "data" field, not on responseCode. The caller's object
	 * gets transDateTime added.
	 */
	public JSONObject signIn(JSONObject signInObj){
		
		ISO8583Controller iso8583Controller = ISO8583Engine.getInstance(context).generateISO8583Controller(mMerchId, mTermId, true);
		iso8583Controller.signin();
		
		String signIn8583 = iso8583Controller.toString();
		
		JSONObject signinCoverted8583 = null;
		try {
			String transDateTime = DateUtil.getCurrentTime();
			signInObj.put("transDateTime", transDateTime);
			
			JSONObject jsObjBody = MessageUtil.makeRequestBody(context, signIn8583, signInObj, "8011");
			JSONObject responseBodyDataObj = mApmpService.transRequest(jsObjBody);

			if (null != responseBodyDataObj) {
				String signInResponse8583 = responseBodyDataObj.optString("data");
				if (!TextUtils.isEmpty(signInResponse8583)) {
					//handle signIn Msg
					signinCoverted8583 = ISO8583Util.convert8583(context, signInResponse8583, responseBodyDataObj, mMerchId,
							mTermId);
					Logger.debug("signin converted 8583:" + signinCoverted8583.toString());
					String resCode = signinCoverted8583.optString("resCode");
					String txnId = responseBodyDataObj.optString("txnId");
				} else {
					// The service's own response object is returned, marked as failed, so any
					// other fields it carries stay in the result.
					signinCoverted8583 = responseBodyDataObj;
					
					signinCoverted8583.put("responseCode", 1);
					String errorMsg;
					errorMsg = responseBodyDataObj.optString("errorMsg");
					if (!TextUtils.isEmpty(errorMsg)){
						signinCoverted8583.put("errorMsg", errorMsg);
					}
				}
			} else {
				signinCoverted8583 = new JSONObject();
				signinCoverted8583.put("responseCode", 1);
				signinCoverted8583.put("errorMsg", "No responding from server");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns null if a JSONException is thrown before a result is assigned.
		return signinCoverted8583;
	}
	
	public JSONObject startSuperTransfer(JSONObject paramsObj) {
		ISO8583Controller iso8583Controller = ISO8583Engine.getInstance(context)
				.generateISO8583Controller(mMerchId, mTermId, true);
		iso8583Controller.superTransfer(paramsObj);
		String superTransfer8583;
		JSONObject transferCoverted8583 = null;
		try {
			superTransfer8583 = iso8583Controller.toString();
			String transDateTime = DateUtil.getCurrentTime();
			paramsObj.put("transDateTime", transDateTime);
			JSONObject jsObjBody = MessageUtil.makeRequestBody(context, superTransfer8583, paramsObj,
					"1721");
			JSONObject responseBodyDataObj = mApmpService.transRequest(jsObjBody);

			if (null != responseBodyDataObj) {
				// optInt yields 0 when "responseCode" is absent, so a response without that field
				// is treated as success.
				int responseCode = responseBodyDataObj.optInt("responseCode");
				String errorMsg = responseBodyDataObj.optString("errorMsg");
				if (responseCode == RESPONSE_SUCCESS) {
					String transferResponse8583 = responseBodyDataObj.optString("data");

					transferCoverted8583 = ISO8583Util.convert8583(context, transferResponse8583, responseBodyDataObj,
							mMerchId, mTermId);
					Logger.debug("transfer converted 8583:" + transferCoverted8583.toString());

					String resCode = transferCoverted8583.optString("resCode");
					// Only a converted reply with a resCode is written back, under a fresh pk_id
					// with the raw reply kept in respMsg.
					if (!TextUtils.isEmpty(resCode)) {
						String txnId = responseBodyDataObj.optString("txnId");
						UUID uuid = UUID.randomUUID();
						transferCoverted8583.put("pk_id", uuid);
						transferCoverted8583.put("txnId", txnId);
						transferCoverted8583.put("respMsg", transferResponse8583);
						// write back
						WriteBackAPMP writeBackAPMP = new WriteBackAPMP(context, mApmpService);
						writeBackAPMP.startWriteBackSingleDataTask(transferCoverted8583);

					}
					// On resCode "22", the last batch and trace number is fetched from the
					// service.
					if (!TextUtils.isEmpty(resCode) && resCode.equals("22")) {
						mApmpService.getLastTransBatchTraceNo();
					}
				} else {
					transferCoverted8583 = new JSONObject();
					transferCoverted8583.put("responseCode", 1);
					transferCoverted8583.put("errorMsg", errorMsg);
				}
			} else {
				transferCoverted8583 = new JSONObject();
				transferCoverted8583.put("responseCode", 1);
				transferCoverted8583.put("errorMsg", "No responding from server");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return transferCoverted8583;
	}

	/**
	 * Success is judged by a non-empty "data" field. txnId is always copied into the result.
	 */
	public JSONObject startGetBalance(JSONObject paramsObj){
		ISO8583Controller iso8583Controller = ISO8583Engine.getInstance(context).generateISO8583Controller(mMerchId, mTermId, true);
		iso8583Controller.getBalance(paramsObj);
		String getBalance8583 = iso8583Controller.toString();
		JSONObject balanceCoverted8583 = null;
		try {
			String transDateTime = DateUtil.getCurrentTime();
			paramsObj.put("transDateTime", transDateTime);
			JSONObject jsObjBody = MessageUtil.makeRequestBody(context, getBalance8583, paramsObj,
					"1041");
			JSONObject responseBodyDataObj = mApmpService.transRequest(jsObjBody);

			if (null != responseBodyDataObj) {
				String balanceResponse8583 = responseBodyDataObj.optString("data");
				if (!TextUtils.isEmpty(balanceResponse8583)) {
					balanceCoverted8583 = ISO8583Util.convert8583(context, balanceResponse8583, responseBodyDataObj,
							mMerchId, mTermId);
					Logger.debug("balance converted 8583:" + balanceCoverted8583.toString());

					String resCode = balanceCoverted8583.optString("resCode");
					String txnId = responseBodyDataObj.optString("txnId");
					
					balanceCoverted8583.put("txnId", txnId);
					
					// transAmount is added only on resCode "00".
					if (!TextUtils.isEmpty(resCode) && resCode.equals("00")) {
						balanceCoverted8583.put("transAmount", iso8583Controller.getBalanceAmount());
					}else if (!TextUtils.isEmpty(resCode) && resCode.equals("22")) {
						mApmpService.getLastTransBatchTraceNo();
					}
				} else {
					String errorMsg = responseBodyDataObj.optString("errorMsg");
					balanceCoverted8583 = new JSONObject();
					balanceCoverted8583.put("responseCode", 1);
					if (!TextUtils.isEmpty(errorMsg)){
						balanceCoverted8583.put("errorMsg", errorMsg);
					}
				}
			} else {
				balanceCoverted8583 = new JSONObject();
				balanceCoverted8583.put("responseCode", 1);
				balanceCoverted8583.put("errorMsg", "No responding from server");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return balanceCoverted8583;
	}

	/**
	 * transDateTime and paymentId are shared by the request, the saved repeal record and any
	 * reversal, so all three describe the same transaction.
	 */
	public JSONObject startConsumption(JSONObject paramsObj) {
		JSONObject consumeCoverted8583 = null;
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
			UUID uuid = UUID.randomUUID();
			// The repeal record is saved before the request is sent, so it survives if the send
			// fails or the process dies mid-call. Its key is the same UUID later used as pk_id in
			// the write-back, which ties the two together.
			chongZhengProcess.saveChongZhengData(uuid.toString(), "1021", transDateTime, paramsObj.optString("paymentId"), consume8583, "", "");

			JSONObject responseBodyDataObj = mApmpService.transRequest(jsObjBody);

			if (null != responseBodyDataObj) {
				int responseCode = responseBodyDataObj.optInt("responseCode");
				String errorMsg = responseBodyDataObj.optString("errorMsg");
				if (responseCode == RESPONSE_SUCCESS) {
					String consumeResponse8583 = responseBodyDataObj.optString("data");

					consumeCoverted8583 = ISO8583Util.convert8583(context, consumeResponse8583, responseBodyDataObj,
							mMerchId, mTermId);
					Logger.debug("consume converted 8583:" + consumeCoverted8583.toString());

					String resCode = consumeCoverted8583.optString("resCode");
					String txnId = responseBodyDataObj.optString("txnId");
					consumeCoverted8583.put("txnId", txnId);
					if (!TextUtils.isEmpty(resCode)) {
						// write back APMP
						consumeCoverted8583.put("pk_id", uuid);
						WriteBackAPMP writeBackAPMP = new WriteBackAPMP(context, mApmpService);
						writeBackAPMP.startWriteBackSingleDataTask(consumeCoverted8583);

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
					// After a reversal attempt, the saved record is deleted only when the 8583
					// resCode is "00" or "25", or the APMP errorCode is "2001" or "2002". Any
					// other outcome leaves it stored.
					if (!TextUtils.isEmpty(chongZhengResCode) && (chongZhengResCode.equals("00")||chongZhengResCode.equals("25"))) {
						chongZhengProcess.deleteChongZhengDataByPK(uuid.toString());
					}
					// APMP response
					String errorCode = chongzhengObj.optString("errorCode");
					if (!TextUtils.isEmpty(errorCode) && (errorCode.equals("2001") || errorCode.equals("2002"))) {
						chongZhengProcess.deleteChongZhengDataByPK(uuid.toString());
					}

					consumeCoverted8583 = new JSONObject();
					consumeCoverted8583.put("responseCode", 1);
					consumeCoverted8583.put("errorMsg", errorMsg);
				}
			} else {
				// With no response at all, neither a reversal nor a record deletion happens here,
				// so the saved repeal record stays.
				consumeCoverted8583 = new JSONObject();
				consumeCoverted8583.put("responseCode", 1);
				consumeCoverted8583.put("errorMsg", "No responding from server");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return consumeCoverted8583;
	}

	/**
	 * The request uses the same code, "8011", as sign-in. Null is returned when the response is
	 * null or its data is empty, instead of a responseCode 1 object.
	 */
	public JSONObject startTransBatch(JSONObject paramsObj) {
		JSONObject transBatchCoverted8583 = null;

		try {
			String transDateTime = DateUtil.getCurrentTime();
			paramsObj.put("transDateTime", transDateTime);
			ISO8583Controller iso8583Controller = ISO8583Engine.getInstance(context).generateISO8583Controller(mMerchId, mTermId, true);
			iso8583Controller.transBatch();
			String transBatch8583 = iso8583Controller.toString();
			JSONObject jsObjBody = MessageUtil.makeRequestBody(context, transBatch8583, paramsObj, "8011");
			JSONObject responseBodyDataObj = mApmpService.transRequest(jsObjBody);

			if (null != responseBodyDataObj) {
				String transBatchResponse8583 = responseBodyDataObj.optString("data");
				if (!TextUtils.isEmpty(transBatchResponse8583)) {
					transBatchCoverted8583 = ISO8583Util.convert8583(context, transBatchResponse8583, responseBodyDataObj, mMerchId, mTermId);
					Logger.debug("trans batch converted 8583:" + transBatchCoverted8583.toString());
					String resCode = transBatchCoverted8583.optString("resCode");
				}
			} 

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return transBatchCoverted8583;
	}

}
