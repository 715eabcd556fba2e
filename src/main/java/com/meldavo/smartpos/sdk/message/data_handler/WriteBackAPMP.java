/*
 * Sends result records to ApmpService.transUpdate and keeps a copy in the CacheDB batch table
 * until the server confirms. startWriteBackSingleDataTask sends one record, and
 * startWriteBackLocalData replays every stored record. Each runs on a new thread.
 */
package com.meldavo.smartpos.sdk.message.data_handler;

import android.content.Context;

import com.meldavo.smartpos.sdk.db.CacheDB;
import com.meldavo.smartpos.sdk.service.ApmpService;
import com.meldavo.smartpos.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteBackAPMP {

    private Context context;
    private ApmpService mApmpService;

    public WriteBackAPMP(Context context, ApmpService mApmpService) {
        this.context = context;
        this.mApmpService = mApmpService;
    }

    /**
     * The record is inserted before sending so that a failed or unanswered update stays stored. It
     * is deleted by pk_id only when responseCode is 0, which optInt also returns when the key is
     * missing.
     */
    private void writeBackSingleDataToAPMP(JSONObject writeBackData) {
        CacheDB cacheDB = CacheDB.getInstance(context);
        cacheDB.insertBatchTask(writeBackData);
        JSONObject writeBackResponseBodyDataObj = mApmpService.transUpdate(writeBackData);

        if (null != writeBackResponseBodyDataObj) {
            String writeBackResponse8583 = writeBackResponseBodyDataObj.optString("data");
            Logger.debug(writeBackResponse8583);
            int responseCode = writeBackResponseBodyDataObj.optInt("responseCode");
            if(responseCode == 0){
                cacheDB.deleteBatchTaskByPKId(writeBackData.optString("pk_id"));
            }

        }
    }

    private void writeBackLocalDataToAPMP() {
        CacheDB cacheDB = CacheDB.getInstance(context);
        JSONArray jsArray = cacheDB.selectAllBatchStack();
        if (null != jsArray) {
            // An entry that cannot be read is printed and skipped, and the loop continues with the
            // next one.
            for (int i = 0; i < jsArray.length(); i++) {
                try {
                    JSONObject jsObj = jsArray.getJSONObject(i);
                    writeBackSingleDataToAPMP(jsObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns at once; the replay runs on a new thread each call, so two calls can run side by
     * side.
     */
    public void startWriteBackLocalData() {
        new BatchTaskThread().start();
    }

    private class BatchTaskThread extends Thread {
        public void run() {
            writeBackLocalDataToAPMP();
        }
    }

    public void startWriteBackSingleDataTask(JSONObject writeBackData){
        new SingleBatchTaskThread(writeBackData).start();
    }

    private class SingleBatchTaskThread extends Thread {
        private JSONObject writeBackData;

        public SingleBatchTaskThread(JSONObject writeBackData){
            this.writeBackData = writeBackData;
        }

        public void run() {
            writeBackSingleDataToAPMP(writeBackData);
        }
    }

}
