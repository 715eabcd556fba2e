/*
 * Runs customer-code charges, merchant QR payments and cancellations through an ApmpService. Each
 * request is a JSON envelope with a transaction type, batch and trace numbers from MessageUtil and
 * the current time, plus a nested data string carrying payType and action. BATBSCPay submits a
 * charge and, when the result is UNKNOW, polls transQuery on the calling thread every three
 * seconds until success or a sixty-second TimeOutTask fires. BATCSBPay requests a QR code and
 * hands polling to a background QueryThread that reports success to a listener. transCancel sends
 * a cancel for an earlier txnId.
 */
package com.meldavo.smartpos.sdk.service;

import com.meldavo.smartpos.sdk.entity.BATCSBPayListener;
import com.meldavo.smartpos.sdk.util.DateUtil;
import com.meldavo.smartpos.sdk.util.Logger;
import com.meldavo.smartpos.sdk.util.MessageUtil;
import com.meldavo.smartpos.sdk.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BATPayService {
	
	/**
	 * The single shared instance, created lazily by getInstance and never replaced afterwards.
	 */
	private static BATPayService batService=null;
	
	/**
	 * Static, so the outer methods and the inner QueryThread share it; it is set only in the
	 * constructor, so only the ApmpService passed on the first getInstance call is ever used.
	 */
	private static ApmpService apmpService=null;
	
	/**
	 * Returns the one instance, building it on the first call; the argument of every later call is
	 * ignored.
	 */
	public static BATPayService getInstance(ApmpService apmpService) {
		if (batService==null) {
			batService = new BATPayService(apmpService);
		}
		return batService;
	}

	private BATPayService(ApmpService apmpService){
		BATPayService.apmpService=apmpService;
	}

	/**
	 * 商户扫用户二维码或条码，实现商户从用户账户扣帐
	 */
	public JSONObject BATBSCPay(JSONObject params) {

		// Starts as an empty object so the JSONException handler has something to fill if parsing
		// fails before transRequest returns; after the request it holds the server reply, which is
		// extended and returned.
		JSONObject paymentData = new JSONObject();
		String payType = null, action=null, paymentId=null, payCode=null, odNo=null, odDesc=null;
		String transAmount=null;
		// Declared outside the try so the catch block can cancel the timeout timer if parsing
		// fails during polling.
		Timer timer = null;
		try {
			// getString throws JSONException for any missing required key, which ends in
			// responseCode 1; odNo and odDesc use optString and may be absent.
			payType = params.getString("payType");
			action = params.getString("action");
			paymentId = params.getString("paymentId");
			payCode = params.getString("payCode");
			transAmount = params.getString("transAmount");
			odNo = params.optString("odNo");
			odDesc = params.optString("odDesc");
			JSONObject resultData = new JSONObject();
			JSONObject orderData = new JSONObject();
			orderData.put("paymentId", paymentId);
			// Both payment methods send type 1021, while transCancel sends 3021.
			orderData.put("transType", "1021");
			JSONObject batchAndTransId = MessageUtil.getBatchAndTransId(apmpService.getContext());
			orderData.put("batchNo", batchAndTransId.getString("batchId"));
			orderData.put("traceNo", batchAndTransId.getString("transId"));
			orderData.put("transAmount", transAmount);
			orderData.put("transTime", DateUtil.getCurrentTime());
			// The optional order number and description are sent only when non-empty, so an absent
			// value is left out of the request entirely.
			if(!StringUtil.isEmpty(odNo))
				orderData.put("odNo", odNo);
			if(!StringUtil.isEmpty(odDesc))
				orderData.put("odDesc", odDesc);
			resultData.put("payType", payType);
			resultData.put("action", action);
			resultData.put("payCode", payCode);
			// The nested fields travel as a JSON string rather than an object; replies likewise
			// return data as a string that has to be parsed again.
			orderData.put("data", resultData.toString());
			paymentData = apmpService.transRequest(orderData);
			String responseCode = paymentData.getString("responseCode");
			// Any non-zero responseCode returns the server reply unchanged apart from the added
			// sdkVersion.
			if(!"0".equals(responseCode))
			{
				return addVersion(paymentData);
			}
			String txnId = paymentData.getString("txnId");
			String dataInfo = paymentData.getString("data");
			JSONObject jsonObject = new JSONObject(dataInfo);
			String payResult = jsonObject.getString("payResult");
			// UNKNOW leaves the charge unresolved, so instead of returning it the code polls for a
			// final status.
			if("UNKNOW".equals(payResult))
			{
				String refNo = jsonObject.getString("refNo");
				
		        JSONObject dataObj = new JSONObject();
				
				/* RevokeBody */
				JSONObject body = new JSONObject();
				body.put("txnId", txnId);
				body.put("paymentId", paymentId);
				body.put("refNo", refNo);
				body.put("action", "cancel");
				body.put("payType", payType);
				body.put("transAmount", transAmount);
				
				/* QueryBody */
				dataObj.put("refNo", refNo);
				dataObj.put("txnId", txnId);
				dataObj.put("paymentId", paymentId);
				
				/* 设置超时时间60秒 */
				
				timer = new Timer();
				TimeOutTask timeoutTask = new TimeOutTask();
				// Sixty-second deadline; the task only sets a flag, so the loop notices it at its
				// next check, up to one sleep and one query later.
				timer.schedule(timeoutTask, 60 * 1000);
				
				JSONObject queryReply=null;
				// Runs on the caller's thread, so BATBSCPay blocks until a confirmed success or
				// timeout; a null reply or any other status simply loops again.
				while(true)
				{
					// Checked before each sleep, so with three-second sleeps roughly twenty
					// queries fit into the sixty seconds.
					if (timeoutTask.isTimeOut())
					{
						timer.cancel();
						// On timeout the reply is marked UNKNOW with the message 超时 while keeping
						// the original responseCode of 0.
						paymentData.put("payResult", "UNKNOW");
						paymentData.put("reultMsg", "超时");
						return addVersion(paymentData);
					}
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					/* 查询支付结果 */
					queryReply = apmpService.transQuery(dataObj);
					if(queryReply != null)
					{
						Logger.info(getClass(),"queryResult:"+queryReply);
					}
					else
					{
						Logger.info(getClass(),"queryResult = null");
					}
					if ((queryReply != null)) {
						// Only responseCode 0 together with statusCode 0 ends the loop; a missing
						// key makes getString throw, leaving through the outer catch, which
						// cancels the timer.
						if (
                              ("0".equals(queryReply.getString("responseCode"))) &&
                              (! ("5".equals(queryReply.getString("statusCode"))) ) && 
                              ("0".equals(queryReply.getString("statusCode"))))
							break;
					}
				}
				JSONObject data= new JSONObject();
				data.put("payResult", "SUCCESS");
				data.put("reultMsg", "支付成功");
				data.put("refNo", queryReply.getString("refNo"));
				paymentData.put("payResult", "SUCCESS");
				paymentData.put("reultMsg", "支付成功");
				paymentData.put("refNo", queryReply.getString("refNo"));
				paymentData.put("data", data.toString());
				// Replaces the refNo taken from the query with the one from the first reply's
				// data; optString yields an empty string when that key is missing.
				paymentData.put("refNo", jsonObject.optString("refNo"));
				paymentData.put("txnTime",jsonObject.optString("txnTime"));
				paymentData.put("batchNo", jsonObject.optString("batchNo"));
				paymentData.put("traceNo",jsonObject.optString("traceNo"));
				paymentData.put("paymentId", jsonObject.optString("paymentId"));
				paymentData.put("operator", jsonObject.optString("operator"));
				paymentData.put("amount", jsonObject.optString("amount"));
				paymentData.put("chnlTraceNo", jsonObject.optString("chnlTraceNo"));
				paymentData.put("chnlMerId", jsonObject.optString("chnlMerId"));
				paymentData.put("merId", jsonObject.optString("merId"));
				paymentData.put("termId", jsonObject.optString("termId"));
				paymentData.put("txnNum", jsonObject.optString("txnNum"));
				// Stops the timer once success is confirmed; the timeout path cancels it on its
				// own.
				timer.cancel();
			}
			else if("SUCCESS".equals(payResult))
			{
				// Immediate success copies the result fields from the parsed data string onto the
				// top-level reply.
				paymentData.put("payResult", jsonObject.getString("payResult"));
				paymentData.put("reultMsg", jsonObject.getString("reultMsg"));
				paymentData.put("refNo", jsonObject.optString("refNo"));
				paymentData.put("txnTime",jsonObject.optString("txnTime"));
				paymentData.put("batchNo", jsonObject.optString("batchNo"));
				paymentData.put("traceNo",jsonObject.optString("traceNo"));
				paymentData.put("paymentId", jsonObject.optString("paymentId"));
				paymentData.put("operator", jsonObject.optString("operator"));
				paymentData.put("amount", jsonObject.optString("amount"));
				paymentData.put("chnlTraceNo", jsonObject.optString("chnlTraceNo"));
				paymentData.put("chnlMerId", jsonObject.optString("chnlMerId"));
				paymentData.put("merId", jsonObject.optString("merId"));
				paymentData.put("termId", jsonObject.optString("termId"));
				paymentData.put("txnNum", jsonObject.optString("txnNum"));
				
			}
			else
			{
				// Any other payResult copies only payResult, reultMsg and refNo and returns early.
				JSONObject jsonData = new JSONObject(paymentData.getString("data"));
				paymentData.put("payResult", jsonData.getString("payResult"));
				paymentData.put("reultMsg", jsonData.getString("reultMsg"));
				paymentData.put("refNo", jsonData.optString("refNo"));
				Logger.info(getClass(), "交易结果 = "+paymentData);
				return addVersion(paymentData);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// timer is non-null only if the UNKNOW branch was reached.
			if (timer != null) {
				timer.cancel();
			}
			try {
				// Parse or missing-key errors are reported as responseCode 1; if transRequest had
				// already replied, its fields remain alongside.
				paymentData.put("responseCode", "1");
				paymentData.put("errorMsg", "数据解析失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return addVersion(paymentData);
	}

	/**
	 * 商户生成动态二维码，用户扫码支付
	 */
	public JSONObject BATCSBPay(JSONObject params,BATCSBPayListener listener) {
		
		JSONObject paymentData = new JSONObject();
		String payType = null, action=null, paymentId=null, odNo=null, odDesc=null;
		String transAmount=null;
		try {
			payType = params.getString("payType");
			action = params.getString("action");
			paymentId = params.getString("paymentId");
			odNo = params.optString("odNo");
			odDesc = params.optString("odDesc");
			transAmount = params.getString("transAmount");

			JSONObject resultData = new JSONObject();
			JSONObject orderData = new JSONObject();
			orderData.put("paymentId", paymentId);
			orderData.put("transType", "1021");
			JSONObject batchAndTransId = MessageUtil.getBatchAndTransId(apmpService.getContext());
			orderData.put("batchNo", batchAndTransId.getString("batchId"));
			orderData.put("traceNo", batchAndTransId.getString("transId"));
			orderData.put("transAmount", transAmount);
			orderData.put("transTime", DateUtil.getCurrentTime());
			if(!StringUtil.isEmpty(odNo))
				orderData.put("odNo", odNo);
			if(!StringUtil.isEmpty(odDesc))
				orderData.put("odDesc", odDesc);
			resultData.put("payType", payType);
			resultData.put("action", action);
			orderData.put("data", resultData.toString());
			// Same envelope as BATBSCPay, minus payCode.
			paymentData = apmpService.transRequest(orderData);
			String responseCode = paymentData.getString("responseCode");
			if(!"0".equals(responseCode))
			{
				return addVersion(paymentData);
			}
			
			String dataInfo = paymentData.getString("data");
			JSONObject jsonObject = new JSONObject(dataInfo);
			
			// qrcodeResult and reultMsg are required, while the QR code fields are optional.
			String qrcoderesult = jsonObject.getString("qrcodeResult");
			paymentData.put("qrcodeResult", qrcoderesult);
			paymentData.put("reultMsg", jsonObject.getString("reultMsg"));
			paymentData.put("refNo", jsonObject.optString("refNo"));
			paymentData.put("qrcodeUrl", jsonObject.optString("qrcodeUrl"));
			paymentData.put("qrcode", jsonObject.optString("qrcode"));
			// Only a successful QR issue starts background polling; the method returns at once,
			// and payment completion reaches the caller only through the listener.
			if("SUCCESS".equals(qrcoderesult)){
				JSONObject queryRequest = new JSONObject();
				queryRequest.put("paymentId", paymentId);
				// txnId must be present in the top-level reply; refNo was just copied there and
				// may be an empty string.
				queryRequest.put("txnId", paymentData.getString("txnId"));
				queryRequest.put("payType", payType);
				queryRequest.put("refNo", paymentData.getString("refNo"));
				queryRequest.put("action", "cancel");
				queryRequest.put("transAmount", "1");
				QueryThread queryThread = new QueryThread(queryRequest, listener);
				queryThread.start();
			}
		} catch (JSONException e) {
			try {
				paymentData.put("responseCode", "1");
				paymentData.put("errorMsg", "数据解析失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		
		// Unlike BATBSCPay, this reply does not get an sdkVersion.
		return paymentData;
	}
	
	/**
	 * 内部类
	 * 针对 BATCSBPay 监听
	 * 60s 超时
	 */
	private class QueryThread extends Thread {
		JSONObject queryRequest;
		JSONObject queryResult;
		JSONObject payResult = new JSONObject();
		BATCSBPayListener listener;
		/**
		 * Each thread owns its own Timer and TimeOutTask; the sixty-second countdown begins in the
		 * constructor, before start is called.
		 */
		private Timer timer = new Timer();
		private TimeOutTask timeoutTask = new TimeOutTask();

		private QueryThread(JSONObject queryRequest, BATCSBPayListener listener) {
			this.queryRequest = queryRequest;
			this.listener = listener;
			timer.schedule(timeoutTask, 60 * 1000);
		}

		@Override
		public void run() {
			JSONObject cancelRequest = new JSONObject();
			String payType = null;
			try {
				payType = queryRequest.getString("payType");
				cancelRequest.put("txnId", queryRequest.getString("txnId"));
				cancelRequest.put("paymentId", queryRequest.getString("paymentId"));
				cancelRequest.put("refNo", queryRequest.getString("refNo"));
				cancelRequest.put("action", "cancel");
				cancelRequest.put("payType",  payType);
				cancelRequest.put("transAmount",  queryRequest.getString("transAmount"));

				Map<String, Object> refundDataMap = new HashMap<String, Object>();
				refundDataMap.put(payType,  cancelRequest.toString());
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				// An initial three-second wait plus the five-second wait inside the loop means the
				// first query goes out about eight seconds after start.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Ends only on timeout or on confirmed success; with queries at about 8 s, 13 s, and
			// so on in 5 s steps, around a dozen fit before the deadline.
			while (true) {
				if (timeoutTask.isTimeOut()) 
					break;
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The request also carries payType, action and transAmount in addition to the key
				// fields refNo, txnId and paymentId.
				queryResult = apmpService.transQuery(queryRequest);
				if(queryResult != null)
				{
					Logger.info("queryResult:"+queryResult);
				}
				else
				{
					Logger.info("queryResult = null");
				}
				try {
					if ((queryResult != null)) {
						if (
                              ("0".equals(queryResult.getString("responseCode"))) &&
                              (! ("5".equals(queryResult.getString("statusCode"))) ) && 
                              ("0".equals(queryResult.getString("statusCode")))) {
							// payResult is a field of this thread, filled once for its single
							// report.
							payResult.put("payResult", "SUCCESS");
							payResult.put("reultMsg", "支付成功");
							payResult.put("refNo", queryResult.getString("refNo"));
							payResult.put("txnId", queryResult.getString("txnId"));
							
							// When data is absent, optString yields an empty string and only the
							// four fields above are reported.
							String dataInfo = queryResult.optString("data");
							if(!"".equals(dataInfo))
							{
								JSONObject jsonObject = new JSONObject(dataInfo);
								payResult.put("refNo", jsonObject.optString("refNo"));
								payResult.put("txnTime",jsonObject.optString("txnTime"));
								payResult.put("batchNo", jsonObject.optString("batchNo"));
								payResult.put("traceNo",jsonObject.optString("traceNo"));
								payResult.put("paymentId", jsonObject.optString("paymentId"));
								payResult.put("operator", jsonObject.optString("operator"));
								payResult.put("amount", jsonObject.optString("amount"));
								payResult.put("chnlTraceNo", jsonObject.optString("chnlTraceNo"));
								payResult.put("chnlMerId", jsonObject.optString("chnlMerId"));
								payResult.put("merId", jsonObject.optString("merId"));
								payResult.put("termId", jsonObject.optString("termId"));
								payResult.put("txnNum", jsonObject.optString("txnNum"));
							}
							timer.cancel();
							// the timer is cancelled, so polling must stop here even without a listener
							if(listener != null)
								listener.payResponse(payResult);
							return;
						}
					}
				} catch (JSONException e) {
					// A malformed reply is logged and polling continues.
					e.printStackTrace();
				}
			}
			// Reached only after the timeout, so the listener is never called if no success
			// arrives within sixty seconds.
			if(timeoutTask.isTimeOut())
			{
				timer.cancel();
				return;
			}
		}
		
	}
	
	/**
	 * 超时监听内部类
	 */
	private class TimeOutTask extends TimerTask {
		/**
		 * Volatile because the Timer thread writes it while a polling thread reads it.
		 */
		private volatile boolean isPayTimeOut = false;

		@Override
		public void run() {
			// Fires once and is never reset, so each wait needs a new task.
			isPayTimeOut =true;
		}

		public boolean isTimeOut() {
			return isPayTimeOut;
		}
		
	}
	/**
     * 撤销交易
     * 需传入支付返回的 txnId、refNo 等信息
     */
	public JSONObject transCancel(JSONObject param)  {

		// cancelData holds the nested fields, data the outer request and res the reply.
		JSONObject cancelData = new JSONObject();
		JSONObject res = new JSONObject();
		JSONObject data = new JSONObject();
		String paymentId=null, transAmount=null, payType=null, refNo=null, oriTxnId=null, action=null, odNo=null, odDesc=null;
		try {
			paymentId = param.getString("paymentId");
			oriTxnId = param.getString("txnId"); 
			payType = param.getString("payType");
			refNo = param.getString("refNo");
			action = param.getString("action");
			transAmount = param.getString("transAmount");
			odNo = param.optString("odNo");
			odDesc=param.optString("odDesc");
			if(!StringUtil.isEmpty(odNo))
				data.put("odNo", odNo);
			if(!StringUtil.isEmpty(odDesc))
				data.put("odDesc", odDesc);
			data.put("paymentId", paymentId);
			// Type 3021, with oriTxnId pointing back at the payment's txnId.
			data.put("transType", "3021");
			data.put("oriTxnId", oriTxnId);
			JSONObject batchAndTransId = MessageUtil.getBatchAndTransId(apmpService.getContext());
			data.put("batchNo", batchAndTransId.getString("batchId"));
			data.put("traceNo", batchAndTransId.getString("transId"));
			data.put("refNo", refNo);
			data.put("transAmount", transAmount);
			data.put("transTime", DateUtil.getCurrentTime());
			cancelData.put("payType", payType);
			cancelData.put("action", action);
			cancelData.put("refNo", refNo);
			data.put("data", cancelData.toString());
			
			res = apmpService.transRequest(data);
			String resCode = res.getString("responseCode");
			// A non-zero code returns the reply as is, without an sdkVersion.
			if(!"0".equals(resCode)){
				return res;
			}
			JSONObject jsonData=new JSONObject(res.getString("data"));
			// cancelResult and reultMsg are lifted from the nested data string to the top level.
			res.put("cancelResult",jsonData.getString("cancelResult"));
			res.put("reultMsg", jsonData.getString("reultMsg"));
		} catch (JSONException e) {
			try {
				// On parse failure res is either still the empty object or the server reply, now
				// marked with responseCode 1.
				res.put("responseCode", "1");
				res.put("errorMsg", "数据解析失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Stamps a fixed sdkVersion onto the given object in place and returns that same object; null
	 * passes through unchanged.
	 */
	private JSONObject addVersion(JSONObject jsonData){
		if(jsonData!=null){
			try {
				jsonData.put("sdkVersion","201508111422");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonData;
	}
	

}
