/*
 * Keeps one shared processor whose merchant id, terminal id, key index, context and service are
 * static fields set by getInstance, so getInstance must run before the other methods.
 * saveChongZhengData stores a failed request's fields in CacheDB. startChongZheng rebuilds a
 * message from the original 8583 hex through ISO8583Controller, adds the original batch, trace and
 * time, sends it with ApmpService.transRequest and turns the reply into a JSON result. A converted
 * reply that has a resCode is passed to WriteBackAPMP. checkStartLocalChongZhengData replays every
 * stored record through startChongZheng and deletes the ones whose outcome is final.
 */
package com.meldavo.smartpos.sdk.message.data_handler;

import android.content.Context;
import android.text.TextUtils;

import com.meldavo.smartpos.sdk.db.CacheDB;
import com.meldavo.smartpos.sdk.message.ISO8583Engine;
import com.meldavo.smartpos.sdk.message.control.ISO8583Controller;
import com.meldavo.smartpos.sdk.message.iso8583.ISO8583Util;
import com.meldavo.smartpos.sdk.message.parameter.OldTrans;
import com.meldavo.smartpos.sdk.message.parameter.UtilFor8583;
import com.meldavo.smartpos.sdk.service.ApmpService;
import com.meldavo.smartpos.sdk.util.DateUtil;
import com.meldavo.smartpos.sdk.util.Logger;
import com.meldavo.smartpos.sdk.util.MessageUtil;
import com.meldavo.smartpos.sdk.util.StringUtil;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 交易冲正处理
public class ChongZhengDataProcess {

    /**
     * Compared with the reply's responseCode; optInt returns 0 when the key is absent, so a reply
     * without responseCode takes the success branch.
     */
    private final int RESPONSE_SUCCESS = 0;

    /**
     * Static state is shared by every caller; getInstance and checkStartLocalChongZhengData
     * overwrite it, so the most recent values apply to all later requests.
     */
    private static ChongZhengDataProcess chongZhengDataProcess = null;
    private static ApmpService mApmpService = null;
    private static Context context = null;
    private static String mMerchId = null;
    private static String mTermId = null;
    private static String mKeyIndex = null;

    /**
     * The instance is created only on the first call, but every call replaces the static fields
     * and pushes keyIndex into the UtilFor8583 terminal config.
     */
    public static ChongZhengDataProcess getInstance(Context context, ApmpService mApmpService, String merchId, String termId,String keyIndex) {
        if (chongZhengDataProcess == null) {
            chongZhengDataProcess = new ChongZhengDataProcess();
        }
        UtilFor8583.getInstance().terminalConfig.setKeyIndex(keyIndex);
        mKeyIndex = keyIndex;
        ChongZhengDataProcess.mApmpService = mApmpService;
        ChongZhengDataProcess.context = context;
        ChongZhengDataProcess.mMerchId = merchId;
        ChongZhengDataProcess.mTermId = termId;
        return chongZhengDataProcess;
    }

    /**
     * Merchant id, terminal id and key index are taken from the static fields, not from
     * parameters. On a JSONException nothing is inserted and the caller is not told.
     */
    public void saveChongZhengData(String pk_id, String transType, String transDate, String paymentId, String req8583, String res8583,
                                   String misc) {
        //to insert failed data into db
        JSONObject chongZhengObj = new JSONObject();
        try {
            chongZhengObj.put("pk_id", pk_id);
            chongZhengObj.put("transType", transType);
            chongZhengObj.put("transDate", transDate);
            chongZhengObj.put("paymentId", paymentId);
            chongZhengObj.put("req8583", req8583);
            chongZhengObj.put("res8583", res8583);
            chongZhengObj.put("mMerchId", ChongZhengDataProcess.mMerchId);
            chongZhengObj.put("mTermId", ChongZhengDataProcess.mTermId);
            chongZhengObj.put("misc", misc);
            chongZhengObj.put("keyIndex", mKeyIndex);
            CacheDB cacheDB = CacheDB.getInstance(context);
            cacheDB.insertChongZhengData(chongZhengObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception is printed and the result built so far is returned, which is null if the
     * failure came before a result object was assigned.
     */
    public JSONObject startChongZheng(String data8583, String oldTransDateTime, String transType, String paymentId) {
        ISO8583Controller iso8583Controller = ISO8583Engine.getInstance(context).generateISO8583Controller(mMerchId, mTermId, true);
        JSONObject chongZhengConverted8583 = null;
        try {
            // The controller is filled from the original message bytes, and its toString gives the
            // new message sent below.
            iso8583Controller.chongZheng(StringUtil.hexString2bytes(data8583), oldTransDateTime, transType);
            String chongZheng8583 = iso8583Controller.toString();

            JSONObject chongZhengParams = new JSONObject();
            chongZhengParams.put("paymentId", paymentId);
            OldTrans oldTrans = UtilFor8583.getInstance().oldTrans;
            String transDateTime = DateUtil.getCurrentTime();
            chongZhengParams.put("transDateTime", transDateTime);

            JSONObject jsObjBody = MessageUtil.makeRequestBody(context, chongZheng8583, chongZhengParams, "4000"); //4000:冲正请求
            // Original batch and trace numbers come from the shared UtilFor8583 oldTrans and are
            // padded by fillZero to a width of 6.
            jsObjBody.put("oriBatchNo", StringUtil.fillZero("" + oldTrans.getOldBatch(), 6));
            jsObjBody.put("oriTraceNo", StringUtil.fillZero("" + oldTrans.getOldTrace(), 6));
            jsObjBody.put("oriTransTime", oldTransDateTime);
            JSONObject responseBodyDataObj = mApmpService.transRequest(jsObjBody);

            if(null != responseBodyDataObj){
                int responseCode = responseBodyDataObj.optInt("responseCode");
                String errorMsg = responseBodyDataObj.optString("errorMsg");
                // Only this branch converts the 8583 reply, so only it can produce the resCode
                // that the retry loop checks.
                if (responseCode == RESPONSE_SUCCESS) {
                    String chongZhengResponse8583 = responseBodyDataObj.optString("data");

                    chongZhengConverted8583 = ISO8583Util.convert8583(context, chongZhengResponse8583, responseBodyDataObj, mMerchId, mTermId);

                    Logger.debug("chongzheng converted 8583:" + chongZhengConverted8583.toString());
                    String resCode = chongZhengConverted8583.optString("resCode");

                    // The write-back gets a fresh random pk_id as its cache key and runs on its
                    // own thread, so this method returns without waiting for it.
                    if (!TextUtils.isEmpty(resCode)) {
                        String txnId = responseBodyDataObj.optString("txnId");
                        UUID uuid = UUID.randomUUID();
                        chongZhengConverted8583.put("pk_id", uuid);
                        chongZhengConverted8583.put("txnId", txnId);
                        new WriteBackAPMP(context, mApmpService).startWriteBackSingleDataTask(chongZhengConverted8583);
                    }
                } else {
                    // The error code is the text before the first colon, e.g. errorMsg "2001:xyz"
                    // gives errorCode "2001". A message with no colon gives the whole message.
                    chongZhengConverted8583 = new JSONObject();
                    chongZhengConverted8583.put("responseCode", responseCode);
                    chongZhengConverted8583.put("errorMsg", errorMsg);
                    if(!TextUtils.isEmpty(errorMsg)) {
                        String[] errorMessageArray = errorMsg.split(":");
                        if (null != errorMessageArray && errorMessageArray.length > 0) {
                            String errorCode = errorMessageArray[0];
                            chongZhengConverted8583.put("errorCode", errorCode);
                        }
                    }
                }
            }else{
                // No reply gives responseCode 1 without an errorCode, so a stored record that gets
                // this result is kept for a later retry.
                chongZhengConverted8583 = new JSONObject();
                chongZhengConverted8583.put("responseCode", 1);
                chongZhengConverted8583.put("errorMsg", "No responding from server");
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return chongZhengConverted8583;
    }

    /**
     * Records stay in the cache unless their result is final, so each call retries the ones still
     * left.
     */
    public void checkStartLocalChongZhengData(){
        //check local database data to push into APMP
        try {
            CacheDB cacheDB = CacheDB.getInstance(context);
            JSONArray chongZhengArray = cacheDB.selectAllChongZhengStack();
            Logger.info("checkStartLocalChongZhengData local data");
            if (null != chongZhengArray && chongZhengArray.length() > 0) {
                for (int i = 0; i < chongZhengArray.length(); i++) {
                    JSONObject chongZhengObj = chongZhengArray.getJSONObject(i);
                    //get 8583 and start contact APMP to retry
                    String pk_id = chongZhengObj.getString("pk_id");
                    String data8583 = chongZhengObj.getString("req_8583");
                    String oldTransDate = chongZhengObj.getString("trans_date"); //原交易日期
                    String transType = chongZhengObj.getString("trans_type");
                    String paymentId = chongZhengObj.getString("payment_id");
                    // The static fields are overwritten so that startChongZheng uses this record's
                    // merchant, terminal and key. The values stay set after the loop ends.
                    mMerchId = chongZhengObj.getString("merch_no");
                    mTermId = chongZhengObj.getString("term_no");
                    mKeyIndex = chongZhengObj.getString("pay_key_index");
                    UtilFor8583.getInstance().terminalConfig.setKeyIndex(mKeyIndex);
                    JSONObject chongZhengResponseObj = startChongZheng(data8583, oldTransDate, transType, paymentId);
                    if(null != chongZhengResponseObj){
                        String resCode = chongZhengResponseObj.optString("resCode");
                        String errorCode = chongZhengResponseObj.optString("errorCode");
                        // A resCode of "00" removes the record. An errorCode of "2001" or "2002"
                        // also removes it. Any other outcome keeps it for the next call.
                        if (!TextUtils.isEmpty(resCode) && resCode.equals("00")) {
                            deleteChongZhengDataByPK(pk_id);
                        }
                        if (!TextUtils.isEmpty(errorCode)) {
                            if(errorCode.equals("2001") || errorCode.equals("2002")){
                                deleteChongZhengDataByPK(pk_id);
                            }
                        }
                    }
                }

            }
        } catch (JSONException e) {
            // A JSONException, such as a missing column in one record, ends the whole loop, so the
            // records after it are not tried on this call.
            e.printStackTrace();
        }

    }

    public void deleteChongZhengDataByPK(String pk_id){
        CacheDB cacheDB = CacheDB.getInstance(context);
        cacheDB.deleteChongZhengByPKId(pk_id);
    }

}
