/*
 * Wraps the APMP server's operator, merchant, transaction and cash-payment actions behind one
 * shared service object. Most public calls build a body with an "action" key and wrap it in a
 * one-element JSON array. They post it through a new NetEngine with the current session header and
 * unwrap the reply with NetConnectionResponseUtils.getResponseData8583; reply codes 15, 16, 90, 91
 * and 92 trigger NetEngine.needResetWorkKey. The environment mode picks the default server URL, IP
 * and modulus unless overrides were set, and also selects storage and the cash table. A successful
 * login saves merchant batch and trace ids in shared preferences and starts a five-minute echo
 * test that writes back local data, which logout stops. Cash sales and cancels that get no usable
 * reply are queued in CacheDB and replayed before transaction lists are fetched.
 */
package com.meldavo.smartpos.sdk.service;

import android.content.Context;

import com.meldavo.smartpos.sdk.db.CacheDB;
import com.meldavo.smartpos.sdk.entity.BATCSBPayListener;
import com.meldavo.smartpos.sdk.message.data_handler.ChongZhengDataProcess;
import com.meldavo.smartpos.sdk.message.data_handler.WriteBackAPMP;
import com.meldavo.smartpos.sdk.net.NetEngine;
import com.meldavo.smartpos.sdk.net.security.SecureEngine;
import com.meldavo.smartpos.sdk.util.DateUtil;
import com.meldavo.smartpos.sdk.util.Logger;
import com.meldavo.smartpos.sdk.util.MessageUtil;
import com.meldavo.smartpos.sdk.util.NetConnectionResponseUtils;
import com.meldavo.smartpos.sdk.util.StringUtil;
import com.meldavo.smartpos.sdk.util.UtilForDataStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * the class provides interfaces for APMP
 */
public class ApmpService {
	
	public static final String LANGUAGE_CHINESE="zh";
	public static final String IPOS_SN_TEST="0000000000000000";
	/**
	 * product environment
	 */
	public static final int ENV_PRODUCT=0;
	/**
	 * test environment
	 */
	public static final int ENV_TEST=1;
	/**
	 * local test environment
	 */
	public static final int ENV_LOCAL=2;
	/**
	 * constant for smart POS use, default mode
	 */
	public static final int POS_TYPE_SMART=0;
	/**
	 * constant for mobile POS use
	 */
	public static final int POS_TYPE_MOBILE=1;
	
	/**
	 * Selects the default endpoints and key in getModulus, getServerUrl and getServerIp; change it
	 * through setEnvironmentMode so that storage and the cash table name switch along with it.
	 */
	private int environmentMode=ENV_PRODUCT;
	
	/**
	 * Returned by getAndroidSerial and stays at this default until setAndroidBuildSerial supplies
	 * another value.
	 */
	private String androidBuildSerial = "00000000";
		
	/**
	 * Written by setClientType and read by getPosType; nothing else in this class branches on it.
	 */
	private int posType=POS_TYPE_SMART;// default:smart pos mode.
	
	/**
	 * Lazily created by getInstance and shared by all callers; cashPay, cashCancel and
	 * getLastTransBatchTraceNo reach the service through this field rather than through this.
	 */
	private static ApmpService apmpService;
	/**
	 * Static and replaced on every getInstance call, so the most recent caller's context is the
	 * one used for shared preferences, CacheDB and the write-back and ChongZheng helpers.
	 */
	private static Context context;
	/**
	 * Optional overrides; while a field is null, its getter falls back to the constant for the
	 * current environment mode.
	 */
	private String serverUrl;
	private String serverIp;
	private String modulus;
	/**
	 * Operator id sent as opr_id by every echo test; set to the iposSn passed to a successful
	 * login.
	 */
	private String loginSn;
	/**
	 * Drives the repeating echo test. login cancels the old timer and builds a new one, because a
	 * cancelled Timer cannot schedule again; logout only cancels it.
	 */
	private Timer timer = new Timer();
	/**
	 * 1000 * 60 * 5 = 300000 ms, used both as the first delay and as the period, so echo tests run
	 * five minutes after login and every five minutes after that.
	 */
	public static final int ECO_TEST_TIME=1000*60*5;
	/**
	 * Default endpoints and keys per environment; getServerUrl, getServerIp and getModulus choose
	 * among them when no override is set.
	 */
	public static final String SERV_URL_PROD="https://aop.payment-gateway.example:443/apmp/rs/";
	public static final String SERV_IP_PROD="https://203.0.113.10:443/apmp/rs/";
	public static final String MODULUS_PROD="132441982164253992533275179793580365828220690434599207178412357179703976945539572271280094801255214579349896548969355050437142385620450429888704625728837326693055534903728924154820277573820881755283284996438866142888846674206551749311462689578858493439642945440324780066775340069554924060568215367201198575371";
	public static final String SERV_URL_TEST="http://aop-test.payment-gateway.example:8080/apmp/rs/";
	public static final String SERV_URL_LOCAL="http://127.0.0.1:8080/apmp/rs/";
	public static final String SERV_IP_TEST="http://203.0.113.20:8080/apmp/rs/";
	public static final String MODULUS_TEST="10103166745709600780215616551837697832816413714471062522342538060943596036859967333870827790358555455232243383580565187280643159050869924436081447583051139";
	
	/**
	 * Runs on the Timer's background thread, so echoTest and the write-back it starts run off the
	 * caller's thread.
	 */
	private class EchoTestTask extends TimerTask{
		public void run() {
			echoTest();
		}
	}
	
	/**
	 * Creates the instance on first use without synchronization, then always overwrites the shared
	 * context with the argument, even when the instance already existed.
	 */
	public static ApmpService getInstance(Context ctx){
		if(apmpService ==null)
			apmpService = new ApmpService();
		context = ctx;
		return apmpService;
	}
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private ApmpService(){}
	
	public Context getContext(){
		return context;
	}
	
	
	public void setServerUrl(String url){
		serverUrl=url;
	}
	
	public void setServerIp(String ip){
		serverIp=ip;
	}
	
	public void setModulus(String modulus){
		this.modulus = modulus;
	}
	
	/**
	 * A value set by setModulus wins. Otherwise only ENV_PRODUCT gets the production modulus, and
	 * both ENV_TEST and ENV_LOCAL get the test one.
	 */
	public String getModulus(){
		if(modulus!=null)
			return modulus;
		if(environmentMode==ENV_PRODUCT){
			return MODULUS_PROD;
		}else{
			return MODULUS_TEST;
		}		
	}
	
	/**
	 * Unlike the IP and modulus getters, this is a three-way choice: ENV_LOCAL gets its own
	 * loopback URL, and any other non-product mode gets the test URL.
	 */
	public String getServerUrl(){
		if(serverUrl!=null)
			return serverUrl;
		if(environmentMode==ENV_PRODUCT){			
			return SERV_URL_PROD;
		}else if(environmentMode==ENV_LOCAL){
			return SERV_URL_LOCAL;
		}else{
			return SERV_URL_TEST;
		}
	}
	
	/**
	 * ENV_LOCAL has no IP of its own and falls through to the test IP.
	 */
	public String getServerIp(){
		if(serverIp!=null)
			return serverIp;
		if(environmentMode==ENV_PRODUCT){
			return SERV_IP_PROD;
		}else{
			return SERV_IP_TEST;
		}		
	}
	
	public int getEnvironmentMode(){
		return environmentMode;
	}
	
	public String getAndroidSerial() {
		return androidBuildSerial;
	}
	
	public int getPosType(){
		return posType;
	}
	
	public void setClientType(int type){
		this.posType=type;
	}

	/**
	 * Delegates to NetEngine.needResetWorkKey. Called before the login and echo-test posts, and
	 * after any reply whose responseCode is 15, 16, 90, 91 or 92.
	 */
	private void resetWorkKey(){
		NetEngine.needResetWorkKey();
	}
	
	/**
	 * Only the value 0 (ENV_PRODUCT) selects production storage and the "_prod" cash table.
	 * ENV_TEST, ENV_LOCAL and any unknown value all select test storage and the "_test" table. For
	 * example, setEnvironmentMode(ENV_LOCAL) writes cash rows to the test table while getServerUrl
	 * returns the local URL.
	 */
	public void setEnvironmentMode(int mode){
		this.environmentMode=mode;
		//保存环境信息
		if(0 == environmentMode){
			UtilForDataStorage.setProdEnvironment();
			// Each environment has its own table name, so queued production and test cash rows are
			// kept in separate tables.
			CacheDB.setCashTransTableName("cash_trans_data_table_prod");
		}else{
			UtilForDataStorage.setTestEnvironment();
			CacheDB.setCashTransTableName("cash_trans_data_table_test");
		}
	}
	
	public void setAndroidBuildSerial(String serial) {
		this.androidBuildSerial = serial;
	}
	
	/**
	 * The session lives in SecureEngine's secure info for this service; every request built here
	 * reads it back for its "session" header.
	 */
	public String getSessionId(){
		return SecureEngine.engineInstance().getSecureInfo(this).getSession();
	}
	
	public void setSessionId(String session){
		SecureEngine.engineInstance().getSecureInfo(this).setSession(session);
	}
	
	/**
	 * Posts a base/echo-test action as the logged-in operator. Nothing is returned. A zero
	 * responseCode is the cue to push queued local data back to the server and then check for
	 * pending ChongZheng data.
	 */
	private void echoTest(){
		JSONObject echoResult = null;
		JSONObject jsObjBody = new JSONObject();
		JSONArray jsArray = null;
		try {
			jsObjBody.put("action", "base/echo-test");
			jsObjBody.put("opr_id", loginSn);
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		// The work-key reset is requested before the post, in the same order login uses.
		resetWorkKey();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		echoResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		// getResponseData8583 unwraps the raw reply; a null result means nothing usable came back,
		// and the raw reply is then used instead. The same unwrap-then-fallback shape repeats in
		// every request method below.
		JSONObject dataResult = NetConnectionResponseUtils.getResponseData8583(echoResult);
		if(null != dataResult){
        	// optInt yields 0 when responseCode is absent or not numeric, and the request methods
        	// below read the code the same way.
        	int responseCode = dataResult.optInt("responseCode");
        	if(responseCode==0){
        		// The local write-back runs first and the ChongZheng check second; both use the
        		// shared context and this service.
        		new WriteBackAPMP(context,this).startWriteBackLocalData();
        		ChongZhengDataProcess chongZheng = ChongZhengDataProcess.getInstance(context, this, null, null, null);
        		chongZheng.checkStartLocalChongZhengData();	        		
        	}else if(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92){
        		resetWorkKey();
        	}
        }else{
        	try {
        		dataResult = echoResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
	}
	
	/**
	 * Logs an operator in on a terminal. The session is cleared, no session header is sent and the
	 * work key is reset, then the reply is checked for responseCode 0 and a gradeId other than
	 * "3". Success sets loginSn, restarts the echo timer, saves merchant params and adds merchant
	 * details from getCustomerInfo; failure clears the saved merchant params.
	 */
	public JSONObject login(String userName, String pwd, String merchId, String iposSn){
		setSessionId("");
		JSONObject loginResult = null;
		JSONObject dataResult = new JSONObject();
		SecureEngine secureEngine = SecureEngine.engineInstance();
		// The password is sent as "_TDS_" followed by the lowercased MD5 string of the plain text,
		// along with the plain text's length. verifyUser, changePwd and createUser hash passwords
		// the same way.
		String md5Pwd = "_TDS_"+secureEngine.md5(pwd).toLowerCase();
		JSONObject jsObjBody = new JSONObject();
		JSONArray jsArray = null;
		try {
			jsObjBody.put("action", "msc/user/login");
			jsObjBody.put("pwd", md5Pwd);
			jsObjBody.put("pwd_len", pwd.length());
			jsObjBody.put("iposSn", iposSn);
			jsObjBody.put("operator", userName);
			jsObjBody.put("merchId", merchId); 
			// A fixed sdkVersion string is sent with every login.
			jsObjBody.put("sdkVersion", "201508141032");
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			try {
				dataResult.put("responseCode", "1");
				dataResult.put("errorMsg", "请求参数出错");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		// No session header is added here, unlike the calls made after login; the session was
		// cleared to an empty string at the start.
		Map<String, String> headerMap = new HashMap<String, String>();
		resetWorkKey();
		loginResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		dataResult = NetConnectionResponseUtils.getResponseData8583(loginResult);
		if(null != dataResult){
			// Starts at 1, so a reply without a numeric responseCode falls into the failure
			// branch; the catch also writes "1" and an error message into the reply.
			int responseCode = 1;
			try {
				responseCode = dataResult.getInt("responseCode");
			} catch (JSONException e) {
				Logger.warn("返回数据解析错误，无responseCode");
				e.printStackTrace();
				try {
					dataResult.put("responseCode", "1");
					dataResult.put("errorMsg", "返回数据解析错误，无responseCode");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			if(responseCode==0){
				try{
					//check gradeId here
					String gradeIdStr=dataResult.getString("gradeId");
					if("3".equals(gradeIdStr)){
						dataResult.put("responseCode", "1");
						dataResult.put("errorMsg", "非收银员无法登陆");
						return dataResult;
						
					}
				}catch(JSONException e){
					e.printStackTrace();
					try {
						dataResult.put("responseCode", "1");
						return dataResult;
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				
				// Reached only for responseCode 0 with an accepted gradeId.
				loginSn = iposSn;
				EchoTestTask task =  new EchoTestTask();
				// Cancelling before replacing keeps one echo task alive across repeated logins.
				if(timer != null){
					timer.cancel();
				}
				timer = new Timer();
				timer.schedule(task, ECO_TEST_TIME, ECO_TEST_TIME);
				Map<String, Object> merchMap = new HashMap<String, Object>();
				merchMap.put("merchId", merchId);
				Logger.info("merchId:"+merchId+" termId:"+dataResult.optString("iposId"));
				merchMap.put("tID", dataResult.optString("iposId"));
				// An empty batchNo becomes "0"; otherwise the value is parsed as an int, so
				// "000123" gives 123. A non-numeric value throws NumberFormatException out of
				// login.
				String batchNo = dataResult.optString("batchNo");
				if (StringUtil.isEmpty(batchNo)) {
					batchNo = "0";
				}
				int batchNoInt = Integer.parseInt(batchNo);
				merchMap.put("batchId", batchNoInt);
				// transId restarts at "0" and is saved together with merchId, tID and batchId.
				merchMap.put("transId", "0");
				UtilForDataStorage.savePropertyBySharedPreferences(context,
						"merchant_params_preference_file", merchMap);
				// A second request made right after the login succeeds. On code 0 six merchant
				// fields are copied in, and on any other code they are set to empty strings. If
				// the reply has no responseCode, the JSONException is caught and none of the
				// fields are added.
				JSONObject custInfo=getCustomerInfo();
				try{
					int custCode=custInfo.getInt("responseCode");
					if(custCode==0){
						dataResult.put("mer_name", custInfo.optString("mer_name"));
						dataResult.put("mer_nm_short", custInfo.optString("mer_nm_short"));
						dataResult.put("addr", custInfo.optString("addr"));
						dataResult.put("tel", custInfo.optString("tel"));
						dataResult.put("sup_mer_id", custInfo.optString("sup_mer_id"));
						dataResult.put("stl_cur", custInfo.optString("stl_cur"));
					}else{
						dataResult.put("mer_name", "");
						dataResult.put("mer_nm_short", "");
						dataResult.put("addr", "");
						dataResult.put("tel", "");
						dataResult.put("sup_mer_id", "");
						dataResult.put("stl_cur", "");
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}else{
				// Failed login: the listed codes trigger a work-key reset, and the saved merchant
				// params are cleared so that the previous login's ids are not left behind.
				if(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92){
					resetWorkKey();
				}
				UtilForDataStorage.clearPropertyBySharedPreferences(context,"merchant_params_preference_file");
			}
		}else{
			// No unwrapped data: the raw reply is returned with responseCode 1 and the merchant
			// params are cleared; any exception here is swallowed.
			try {
				dataResult = loginResult;
				dataResult.put("responseCode", 1);
				UtilForDataStorage.clearPropertyBySharedPreferences(context,"merchant_params_preference_file");
			} catch (Exception e) {
			}
		}
		
		// Runs after every login attempt, successful or not; when MessageUtil.isMerDataExist
		// reports no merchant data, batch and trace ids are restored from the server's last
		// transaction.
		if(!MessageUtil.isMerDataExist(context)){
			getLastTransBatchTraceNo();
		}
		
		return dataResult;
	}

	/**
	 * Checks an operator's credentials with msc/user/verify. Unlike login, it does not reset the
	 * work key beforehand, does not send or touch the session, and changes no stored state.
	 */
	public JSONObject verifyUser(String userName, String pwd, String merchId){
		JSONObject verifyResult = null;
		SecureEngine secureEngine = SecureEngine.engineInstance();
		String md5Pwd = "_TDS_"+secureEngine.md5(pwd).toLowerCase();
		JSONObject jsObjBody = new JSONObject();
		JSONArray jsArray = null;
		try {
			jsObjBody.put("action", "msc/user/verify");
			jsObjBody.put("pwd", md5Pwd);
			jsObjBody.put("operator", userName);
			jsObjBody.put("merchId", merchId); 
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		verifyResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		JSONObject dataResult = NetConnectionResponseUtils.getResponseData8583(verifyResult);
		if(null != dataResult){
        	int responseCode = dataResult.optInt("responseCode");
        	if(responseCode!=0&&(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92)){
        		resetWorkKey(); 
        	}
        }else{
        	try {
        		dataResult = verifyResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
        return dataResult;
	}
	
	/**
	 * Ends the session on the server using the session header. A zero responseCode cancels the
	 * echo timer; the stored session id, loginSn and merchant params are left as they are.
	 */
	public JSONObject logout(){
		JSONObject logoutResult = null;
		JSONObject jsObjBody = new JSONObject();
		JSONObject dataResult = new JSONObject();
		JSONArray jsArray = null;
		try {
			jsObjBody.put("action", "msc/user/logout");
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				dataResult.put("responseCode", "1");
				dataResult.put("errorMsg", "处理JSON数据失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		logoutResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		dataResult = NetConnectionResponseUtils.getResponseData8583(logoutResult);
		if(null != dataResult){
        	int responseCode = dataResult.optInt("responseCode");
        	if(responseCode==0){
        		//登出成功，停止检测
                if(timer != null){
                	timer.cancel();
                }
            }else if(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92){
        		resetWorkKey(); 
        	}
        }else{
        	try {
        		dataResult = logoutResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
		return dataResult;
	}
	
	/**
	 * Both passwords are hashed like login's before sending; the request carries the session
	 * header and no operator name.
	 */
	public JSONObject changePwd(String oldPwd, String newPwd){
		JSONObject jsonResult = null;
		JSONObject jsObjBody = new JSONObject();
		JSONObject dataResult = new JSONObject();
		JSONArray jsArray = null;
		try {
			SecureEngine secureEngine = SecureEngine.engineInstance();
			String md5Pwd = "_TDS_"+secureEngine.md5(newPwd).toLowerCase();
			String md5OldPwd = "_TDS_"+secureEngine.md5(oldPwd).toLowerCase();
			jsObjBody.put("action", "msc/user/pwd/change");
			jsObjBody.put("pwd", md5Pwd);
			jsObjBody.put("oldPwd", md5OldPwd);
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				dataResult.put("responseCode", "1");
				dataResult.put("errorMsg", "处理JSON数据失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		jsonResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		dataResult = NetConnectionResponseUtils.getResponseData8583(jsonResult);
		if(null != dataResult){
        	int responseCode = dataResult.optInt("responseCode");
        	if(responseCode!=0&&(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92)){
        		resetWorkKey();  
        	}
        }else{
        	try {
        		dataResult = jsonResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
		return dataResult;
	}
	
	public JSONObject createUser(String userName, String gradeId, String chineseName, String password){
		JSONObject createResult = null;
		JSONObject dataResult = new JSONObject();
		SecureEngine secureEngine = SecureEngine.engineInstance();
		String md5Pwd = "_TDS_"+secureEngine.md5(password).toLowerCase();
		JSONObject jsObjBody = new JSONObject();
		JSONArray jsArray = null;
		// Only null gets the default grade "2"; an empty string is sent as-is.
		if (gradeId == null){
			gradeId = "2"; 
		}
		
		try {
			jsObjBody.put("action", "msc/user/create");
			jsObjBody.put("newOperator", userName);
			jsObjBody.put("gradeId", gradeId);
			jsObjBody.put("aliasName", chineseName); 
			jsObjBody.put("pwd", md5Pwd);
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				dataResult.put("responseCode", "1");
				dataResult.put("errorMsg", "处理JSON数据失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		createResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		dataResult = NetConnectionResponseUtils.getResponseData8583(createResult);
		if(null != dataResult){
			int responseCode = dataResult.optInt("responseCode");
			if(responseCode!=0&&(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92)){
				resetWorkKey();
			}
		}else{
			try {
				dataResult = createResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
		}
		return dataResult;
	}
	
	/**
	 * Deletes the operator named in delOperator, with the current session in the header.
	 */
	public JSONObject deleteUser(String userName){
		JSONObject jsonResult = null;
		JSONObject jsObjBody = new JSONObject();
		JSONObject dataResult = new JSONObject();
		JSONArray jsArray = null;
		try {
			jsObjBody.put("action", "msc/user/delete");
			jsObjBody.put("delOperator", userName);
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				dataResult.put("responseCode", "1");
				dataResult.put("errorMsg", "处理JSON数据失败");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		jsonResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		dataResult = NetConnectionResponseUtils.getResponseData8583(jsonResult);
		if(null != dataResult){
        	int responseCode = dataResult.optInt("responseCode");
        	if(responseCode!=0&&(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92)){
        		resetWorkKey();
        	}
        }else{
        	try {
        		dataResult = jsonResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
		return dataResult;
	}
	
	/**
	 * Pages through operators. ioperator is sent only when non-empty, while pageNo and pageSize
	 * are always sent as the given strings.
	 */
	public JSONObject getUserList(String ioperator, String pageNo, String pageSize){
		JSONObject jsonResult = null;
		JSONObject jsObjBody = new JSONObject();
		JSONObject dataResult = new JSONObject();
		JSONArray jsArray = null;
		try {
			jsObjBody.put("action", "msc/user/page/query");
			if(ioperator!=null&&!"".equals(ioperator)){
				jsObjBody.put("ioperator", ioperator);
			}
			jsObjBody.put("pageNo", pageNo);
			jsObjBody.put("pageSize", pageSize);
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				dataResult.put("responseCode", "1");
				dataResult.put("errorMsg", "处理JSON数据失败");
				// From here on, a failure to build the body returns at once with responseCode "1"
				// instead of posting.
				return dataResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		jsonResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		dataResult = NetConnectionResponseUtils.getResponseData8583(jsonResult);
		if(null != dataResult){
        	int responseCode = dataResult.optInt("responseCode");
        	if(responseCode!=0&&(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92)){
        		resetWorkKey() ; 
        	}
        }else{
        	try {
        		dataResult = jsonResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
		return dataResult;
	}
	
	/**
	 * Fetches the merchant profile under the current session; login calls it right after success
	 * to copy merchant fields into its own reply.
	 */
	public JSONObject getCustomerInfo(){
		JSONObject jsonResult = null;
		JSONObject jsObjBody = new JSONObject();
		JSONObject dataResult = new JSONObject();
		JSONArray jsArray = null;
		try {
			jsObjBody.put("action", "msc/cust/info/query");
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				dataResult.put("responseCode", "1");
				dataResult.put("errorMsg", "处理JSON数据失败");
				return dataResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		jsonResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		dataResult = NetConnectionResponseUtils.getResponseData8583(jsonResult);
		if(null != dataResult){
        	int responseCode = dataResult.optInt("responseCode");
        	if(responseCode!=0&&(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92)){
        		resetWorkKey();               		
        	}
        }else{
        	try {
        		dataResult = jsonResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
		return dataResult;
	}
	
	/**
	 * merchId is optional; without it the body holds only the action.
	 */
	public JSONObject getPaymentList(String merId){
		JSONObject jsonResult = null;
		JSONObject jsObjBody = new JSONObject();
		JSONObject dataResult = new JSONObject();
		JSONArray jsArray = null;
		try {
			jsObjBody.put("action", "msc/payment/info/query");
			if(merId != null && !"".equals(merId)){
				jsObjBody.put("merchId", merId);
			}
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				dataResult.put("responseCode", "1");
				dataResult.put("errorMsg", "处理JSON数据失败");
				return dataResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		jsonResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		dataResult = NetConnectionResponseUtils.getResponseData8583(jsonResult);
		if(null != dataResult){
        	int responseCode = dataResult.optInt("responseCode");
        	if(responseCode!=0&&(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92)){
        		resetWorkKey();               		
        	}
        }else{
        	try {
        		dataResult =jsonResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
		return dataResult;
	}
	
	/**
	 * Android's JSONObject.put removes the key when given a null value, so a null templateName is
	 * simply left out of the body.
	 */
	public JSONObject getPayTemplate(String templateName){
		JSONObject jsonResult = null;
		JSONObject jsObjBody = new JSONObject();
		JSONObject dataResult = new JSONObject();
		JSONArray jsArray = null;
		try {
			jsObjBody.put("action", "msc/payment/template/query");
			jsObjBody.put("templateName", templateName);
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				dataResult.put("responseCode", "1");
				dataResult.put("errorMsg", "处理JSON数据失败");
				return dataResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		jsonResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		dataResult = NetConnectionResponseUtils.getResponseData8583(jsonResult);
		if(null != dataResult){
        	int responseCode = dataResult.optInt("responseCode");
        	if(responseCode!=0&&(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92)){
        		resetWorkKey();    
        	}
        }else{
        	try {
        		dataResult = jsonResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
		return dataResult;
	}
	
	/**
	 * Replays queued offline cash rows in stored order through cashRestore. The first row whose
	 * responseCode is not 0 stops the loop and its reply is returned, leaving that row and the
	 * later ones queued. For rows A, B and C where B fails, A is deleted and B and C remain. An
	 * empty queue returns responseCode 0. Synchronized, so two replays on this instance cannot run
	 * at the same time.
	 */
	private synchronized JSONObject processCashData() {
		JSONObject result = new JSONObject();
		JSONArray arrayList = CacheDB.getInstance(context).selectCashData();
		if (arrayList.length() > 0) {
			try {
				for (int i = 0; i < arrayList.length(); i++) {
					JSONObject jsObject = arrayList.getJSONObject(i);
					String id = jsObject.getString("id");
					String data = jsObject.getString("data");
					// Each row holds a whole request body as a JSON string, so it is parsed back
					// and posted unchanged.
					JSONObject requestBody = new JSONObject(data);
					JSONObject restoreResult = cashRestore(id, requestBody);
					if(restoreResult.getInt("responseCode")!= 0){
						return restoreResult;
					} else {
						Logger.info("restore success, id = "+ id + " data=" + data);
					}
				}
				// After every row succeeds, this object is still empty and holds no responseCode.
				return result;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Logger.info("has no cash data to process");
			try {
				result.put("responseCode", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
		return result;
	}
	
	/**
	 * Pushes queued cash transactions to the server before fetching the list; if a replay fails,
	 * that failure is returned instead of the list.
	 */
	public JSONObject getTransList(String pageNo, String pageSize, String startDate, String endDate, String ioperator, String type){
		JSONObject cashResult = processCashData();
		try {
			// getInt throws when responseCode is missing, as after a fully successful replay; the
			// catch then lets the query go ahead.
			if(cashResult.getInt("responseCode")!= 0){
				return cashResult;
			}
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		
		JSONObject jsonResult = null;
		JSONObject jsObjBody = new JSONObject();
		JSONObject dataResult = new JSONObject();
		JSONArray jsArray = null;
		try {
			// The paging fields are always sent; the date range, operator and type are sent only
			// when non-empty.
			jsObjBody.put("action", "msc/txn/page/query");
			jsObjBody.put("pageNo", pageNo);
			jsObjBody.put("pageSize", pageSize);
			if(startDate != null && !"".equals(startDate)){
				jsObjBody.put("startDate", startDate);
			}
			if(endDate != null && !"".equals(endDate)){
				jsObjBody.put("endDate", endDate);
			}
			if(ioperator != null && !"".equals(ioperator)){
				jsObjBody.put("ioperator", ioperator);
			}
			if(type != null && !"".equals(type)){
				jsObjBody.put("type", type);
			}
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				dataResult.put("responseCode", "1");
				dataResult.put("errorMsg", "处理JSON数据失败");
				return dataResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		jsonResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		dataResult = NetConnectionResponseUtils.getResponseData8583(jsonResult);
		if(null != dataResult){
        	int responseCode = dataResult.optInt("responseCode");
        	if(responseCode!=0&&(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92)){
        		resetWorkKey();              		
        	}
        }else{
        	try {
        		dataResult = jsonResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
		return dataResult;
	}
	
	/**
	 * Requests msc/txn/statistic with an optional date range and operator; each filter is left out
	 * when StringUtil.isEmpty reports it empty.
	 */
	public JSONObject getTransStatistic(String startDate, String endDate, String ioperator){
		JSONObject jsonResult = null;
		JSONObject jsObjBody = new JSONObject();
		JSONArray jsArray = null;
		JSONObject dataResult = new JSONObject();
		try {
			jsObjBody.put("action", "msc/txn/statistic");
			if(!StringUtil.isEmpty(startDate)){
				jsObjBody.put("startDate", startDate);
			}
			if(!StringUtil.isEmpty(endDate)){
				jsObjBody.put("endDate", endDate);
			}
			if(!StringUtil.isEmpty(ioperator)){
				jsObjBody.put("ioperator", ioperator);
			}
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				// Here the error code is the number 1 rather than the string "1" used elsewhere;
				// optInt reads both as 1.
				dataResult.put("responseCode", 1);
				dataResult.put("errorMsg","处理JSON数据失败");
				return dataResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		jsonResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		dataResult = NetConnectionResponseUtils.getResponseData8583(jsonResult);
		if(null != dataResult){
        	int responseCode = dataResult.optInt("responseCode");
        	if(responseCode!=0&&(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92)){
        		resetWorkKey();
        	}
        }else{
        	try {
        		dataResult = jsonResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
		return dataResult;
	}
	
	/**
	 * Looks up a transaction by any of txnId, paymentId or refNo. Empty ones are left out, and all
	 * three may be sent together.
	 */
	public JSONObject getTransDetail(String txnId, String paymentId, String refNo){
		JSONObject jsonResult = new JSONObject();
		JSONObject jsObjBody = new JSONObject();
		JSONArray jsArray = null;
		try {
			jsObjBody.put("action", "msc/txn/detail/query");
			if(!StringUtil.isEmpty(txnId))
				jsObjBody.put("txnId", txnId);
			if(!StringUtil.isEmpty(paymentId))
				jsObjBody.put("paymentId", paymentId);
			if(!StringUtil.isEmpty(refNo))
				jsObjBody.put("refNo", refNo);
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				jsonResult.put("responseCode", "1");
				jsonResult.put("errorMsg", "处理JSON数据失败");
				return jsonResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		jsonResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		JSONObject dataResult = NetConnectionResponseUtils.getResponseData8583(jsonResult);
		if(null != dataResult){
        	int responseCode = dataResult.optInt("responseCode");
        	if(responseCode!=0&&(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92)){
        		resetWorkKey();
        	}
        }else{
        	try {
        		dataResult = jsonResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
		return dataResult;
	}
	
	/**
	 * dateRange is always put, while beginDate and endDate are included only when non-empty.
	 */
	public JSONObject getTransStatisticChartData(String dateRange, String beginDate, String endDate){
		JSONObject jsonResult = new JSONObject();
		JSONObject jsObjBody = new JSONObject();
		JSONArray jsArray = null;
		try {
			jsObjBody.put("action", "msc/statistic/trans");
			jsObjBody.put("dateRange", dateRange);
			if(!StringUtil.isEmpty(beginDate))
				jsObjBody.put("beginDate", beginDate);
			if(!StringUtil.isEmpty(endDate))
				jsObjBody.put("endDate", endDate);
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				jsonResult.put("responseCode", "1");
				jsonResult.put("errorMsg", "处理JSON数据失败");
				return jsonResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		JSONObject statisticsJson = new NetEngine(this).post(jsArray.toString(),headerMap);
		jsonResult = NetConnectionResponseUtils.getResponseData8583(statisticsJson);
		if(null != jsonResult){
        	int responseCode = jsonResult.optInt("responseCode");
        	if(responseCode!=0&&(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92)){
        		resetWorkKey();
        	}
        }else{
        	try {
        		jsonResult = statisticsJson;
				jsonResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
		return jsonResult;
	}
	
	/**
	 * orderState is sent only when non-empty; getLastTransBatchTraceNo passes null, so its body
	 * carries only the action.
	 */
	public JSONObject getLastTrans(String orderState){
		JSONObject dataResult = new JSONObject();
		JSONObject jsObjBody = new JSONObject();
		JSONArray jsArray = null;
		try {
			jsObjBody.put("action", "msc/txn/fetchlast");
			if(!StringUtil.isEmpty(orderState)){
				jsObjBody.put("orderState", orderState);
			}
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				dataResult.put("responseCode","1");
				dataResult.put("errorMsg", "处理JSON数据失败");
				return dataResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		JSONObject jsonResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		dataResult = NetConnectionResponseUtils.getResponseData8583(jsonResult);
		if(null != dataResult){
        	int responseCode = dataResult.optInt("responseCode");
        	if(responseCode!=0&&(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92)){
        		resetWorkKey();
        	}
        }else{
        	try {
        		dataResult = jsonResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
		return dataResult;
	}
	
	/**
	 * Requests the issuer dictionary; it takes no arguments and sends only the action.
	 */
	public JSONObject getIssuerList(){
		JSONObject dataResult = new JSONObject();
		JSONObject jsObjBody = new JSONObject();
		JSONArray jsArray = null;
		try{
			jsObjBody.put("action", "dict/issuer/list");
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				dataResult.put("responseCode", "1");
				dataResult.put("errorMsg", "处理JSON数据失败");
				return dataResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		JSONObject jsonResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		dataResult = NetConnectionResponseUtils.getResponseData8583(jsonResult);
		if(null != dataResult){
        	int responseCode = dataResult.optInt("responseCode");
        	if(responseCode!=0&&(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92)){
        		resetWorkKey();
        	}
        }else{
        	try {
        		dataResult = jsonResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
		return dataResult;
	}
	
	/**
	 * Mutates the caller's object: its "action" is overwritten with msc/txn/request before it is
	 * wrapped and posted.
	 */
	public JSONObject transRequest(JSONObject jsObjBody){
		JSONObject dataResult = new JSONObject();
		JSONArray jsArray = null;
		try{
			jsObjBody.put("action", "msc/txn/request");
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				dataResult.put("responseCode", "1");
				dataResult.put("errorMsg", "处理JSON数据失败");
				return dataResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		JSONObject jsonResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		dataResult = NetConnectionResponseUtils.getResponseData8583(jsonResult);
		if(null != dataResult){
        	int responseCode = dataResult.optInt("responseCode");
        	if(responseCode!=0&&(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92)){
        		resetWorkKey();
        	}
        }else{
        	try {
        		dataResult = jsonResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
		return dataResult;
	}
	
	/**
	 * Same shape as transRequest, overwriting the caller's action with msc/txn/update.
	 */
	public JSONObject transUpdate(JSONObject jsObjBody){
		JSONObject dataResult = new JSONObject();
		JSONArray jsArray = null;
		try{
			jsObjBody.put("action", "msc/txn/update");
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				dataResult.put("responseCode", "1");
				dataResult.put("errorMsg", "处理JSON数据失败");
				return dataResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		JSONObject jsonResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		dataResult = NetConnectionResponseUtils.getResponseData8583(jsonResult);
		if(null != dataResult){
        	int responseCode = dataResult.optInt("responseCode");
        	if(responseCode!=0&&(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92)){
        		resetWorkKey();
        	}
        }else{
        	try {
        		dataResult = jsonResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
		return dataResult;
	}
	
	/**
	 * Queries a payment, overwriting the caller's action with msc/txn/payQuery. On responseCode 0
	 * the reply is enriched: a missing resultMsg is filled in from statusCode, and the fields of
	 * the nested "data" JSON string are copied to the top level.
	 */
	public JSONObject transQuery(JSONObject jsObjBody){
		JSONObject dataResult = new JSONObject();
		JSONArray jsArray = null;
		try{
			jsObjBody.put("action", "msc/txn/payQuery");
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				dataResult.put("responseCode", "1");
				dataResult.put("errorMsg", "处理JSON数据失败");
				return dataResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		JSONObject jsonResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		dataResult = NetConnectionResponseUtils.getResponseData8583(jsonResult);
		if(null != dataResult){
        	int responseCode = dataResult.optInt("responseCode");
        	if(responseCode==0){
        		String dataStr = dataResult.optString("data");
        		String resultMsg = dataResult.optString("resultMsg");
        		if(StringUtil.isEmpty(resultMsg)){
        			// Mapping: "3" revoked, "1" failed, "6" revoking, "2" reversed, "4"
        			// pre-authorization completed; any other status leaves resultMsg empty.
        			String statusCode = dataResult.optString("statusCode");
        			try {
						if("3".equals(statusCode)){
							dataResult.put("resultMsg", "交易已撤销");
						}else if("1".equals(statusCode)){
							dataResult.put("resultMsg", "交易失败");
						}else if("6".equals(statusCode)){
							dataResult.put("resultMsg", "撤销中");
						}else if("2".equals(statusCode)){
							dataResult.put("resultMsg", "已冲正");
						}else if("4".equals(statusCode)){
							dataResult.put("resultMsg", "预授权完成");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
        		}
        		if(dataStr!=""){
        			try {
						// For example, data {"refNo":"123"} puts refNo "123" at the top level and
						// sets every other listed field to ""; text that is not JSON throws, the
						// exception is caught, and nothing is copied.
						JSONObject dataJson = new JSONObject(dataStr);
						dataResult.put("refNo", dataJson.optString("refNo"));
						dataResult.put("txnTime", dataJson.optString("txnTime"));
	        			dataResult.put("batchNo", dataJson.optString("batchNo"));
	        			dataResult.put("traceNo", dataJson.optString("traceNo"));
	        			dataResult.put("paymentId", dataJson.optString("paymentId"));
	        			dataResult.put("operator", dataJson.optString("operator"));
	        			dataResult.put("amount", dataJson.optString("amount"));
	        			dataResult.put("chnlTraceNo", dataJson.optString("chnlTraceNo"));
	        			dataResult.put("chnlMerId", dataJson.optString("chnlMerId"));
	        			dataResult.put("merId", dataJson.optString("merId"));
	        			dataResult.put("termId", dataJson.optString("termId"));
	        			dataResult.put("txnNum", dataJson.optString("txnNum"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
        		}
        	}else if(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92){
        		resetWorkKey();
        	}
        }else{
        	try {
        		dataResult = jsonResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
		return dataResult;
	}
	
	/**
	 * Posts one stored cash request again. Its cache row is deleted only on responseCode 0, so
	 * failing rows stay queued for the next replay. When nothing can be unwrapped, the raw reply
	 * is marked 1 and the row also stays.
	 */
	private JSONObject cashRestore(String id, JSONObject requestJson) {
		JSONArray jsArray = new JSONArray();
		JSONObject dataResult = new JSONObject();
		jsArray.put(requestJson);
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		JSONObject jsonResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		dataResult = NetConnectionResponseUtils.getResponseData8583(jsonResult);
		if(null != dataResult){
			int responseCode = dataResult.optInt("responseCode");
			if(responseCode == 0){
				CacheDB.getInstance(context).deleteCashDataById(id);
			} else if(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92){
				resetWorkKey(); 
			}
		} else {
			try {
				dataResult = jsonResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
				Logger.error("[cashPay]exception thorwn:" + e.toString());
			}
		}
		return dataResult;
	}
	
	/**
	 * Records a cash sale (action txn/91, transType 1021) with the next batch and trace ids from
	 * MessageUtil.getBatchAndTransId. transAmount and paymentId are required: a missing one makes
	 * getString throw, and the call returns responseCode "1" without posting. odNo and odDesc are
	 * sent only when non-empty.
	 */
	public JSONObject cashPay(JSONObject requestJson) {
		JSONObject dataResult = new JSONObject();
		JSONObject jsObjBody = new JSONObject();
		JSONArray jsArray = null;
		try {
			String transAmount = requestJson.getString("transAmount");
			String paymentId = requestJson.getString("paymentId");
			String odNo = requestJson.optString("odNo");
			String odDesc = requestJson.optString("odDesc");
			jsObjBody.put("action", "txn/91");
			jsObjBody.put("transType", "1021");
			// apmpService is this same singleton, so this is the shared context.
			JSONObject batchAndTransId = MessageUtil.getBatchAndTransId(apmpService.getContext());
			jsObjBody.put("batchNo", batchAndTransId.getString("batchId"));
			jsObjBody.put("traceNo", batchAndTransId.getString("transId"));
			jsObjBody.put("transTime", DateUtil.getCurrentTime());
			jsObjBody.put("paymentId", paymentId);
			jsObjBody.put("transAmount", transAmount);
			jsObjBody.put("resCode", "00");
			if (!StringUtil.isEmpty(odNo)) {
				jsObjBody.put("odNo", odNo);
			}
			if (!StringUtil.isEmpty(odDesc)) {
				jsObjBody.put("odDesc", odDesc);
			}
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				dataResult.put("responseCode", "1");
				dataResult.put("errorMsg", "处理JSON数据失败");
				return dataResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		JSONObject jsonResult = new NetEngine(this).post(jsArray.toString(), headerMap);
		dataResult = NetConnectionResponseUtils
				.getResponseData8583(jsonResult);
		if (null != dataResult) {
			int responseCode = dataResult.optInt("responseCode");
			if (responseCode != 0
					&& (responseCode == 15 || responseCode == 16
							|| responseCode == 90 || responseCode == 91 || responseCode == 92)) {
				resetWorkKey();
			}
		} else {
			// With no usable reply, the sale is kept locally instead of failing. The request, plus
			// the raw errCode and errorMsg, goes into CacheDB for processCashData to replay.
			try {
				jsObjBody.put("errCode", jsonResult.optString("errCode"));
				jsObjBody.put("errorMsg", jsonResult.optString("errorMsg"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			CacheDB.getInstance(context).insertCashPayData(jsObjBody);
			try {
				dataResult = jsonResult;
				// The caller sees success with responseCode 0, an empty txnId and a refNo made of
				// batchNo followed by traceNo; batch "1" and trace "42" give "142".
				dataResult.put("responseCode", 0);
				dataResult.put("refNo", jsObjBody.optString("batchNo")
						+ jsObjBody.optString("traceNo"));
				dataResult.put("txnId", "");
			} catch (Exception e) {
				Logger.error("[cashPay]exception thorwn:" + e.toString());
			}
		}
		return dataResult;
	}
	
	/**
	 * Cancels a cash sale by mutating the caller's body. txnId is required and copied to oriTxnId,
	 * transType becomes 3021, fresh batch and trace ids are set, and currency is fixed to "156". A
	 * missing txnId returns responseCode "1" before posting.
	 */
	public JSONObject cashCancel(JSONObject requestBody) {
		JSONObject dataResult = new JSONObject();
		JSONArray jsArray = null;
		try {
			requestBody.put("action", "txn/91");
			requestBody.put("transType", "3021");
			JSONObject batchAndTransId = MessageUtil.getBatchAndTransId(apmpService.getContext());
			requestBody.put("batchNo", batchAndTransId.getString("batchId"));
			requestBody.put("traceNo", batchAndTransId.getString("transId"));
			requestBody.put("transTime", DateUtil.getCurrentTime());
			requestBody.put("oriTxnId", requestBody.getString("txnId"));
			requestBody.put("resCode", "00");
			requestBody.put("currency", "156");
			jsArray = new JSONArray();
			jsArray.put(requestBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				dataResult.put("responseCode", "1");
				dataResult.put("errorMsg", "处理JSON数据失败");
				return dataResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		JSONObject jsonResult = new NetEngine(this).post(jsArray.toString(), headerMap);

		dataResult = NetConnectionResponseUtils
				.getResponseData8583(jsonResult);
		if (null != dataResult) {
			int responseCode = dataResult.optInt("responseCode");
			if (responseCode != 0
					&& (responseCode == 15 || responseCode == 16
							|| responseCode == 90 || responseCode == 91 || responseCode == 92)) {
				resetWorkKey();
			}
		} else {
			// Same offline path as cashPay: the cancel is stored with insertCashCancelData and
			// reported as responseCode 0, with refNo batchNo+traceNo and an empty txnId.
			try {
				requestBody.put("errCode", jsonResult.optString("errCode"));
				requestBody.put("errorMsg", jsonResult.optString("errorMsg"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			CacheDB.getInstance(context).insertCashCancelData(requestBody);
			try {
				dataResult = jsonResult;
				dataResult.put("responseCode", 0);
				dataResult.put("refNo", requestBody.optString("batchNo")
						+ requestBody.optString("traceNo"));
				dataResult.put("txnId", "");
			} catch (Exception e) {
			}
		}
		return dataResult;
	}
	
	/**
	 * Each of these three forwards to BATPayService's instance for this service and returns its
	 * result unchanged; the listener is passed through as given.
	 */
	public JSONObject BATCSBPay(JSONObject requestJson, BATCSBPayListener listener){
		return BATPayService.getInstance(this).BATCSBPay(requestJson,listener);
	}
	
	public JSONObject BATBSCPay(JSONObject requestJson){
		return BATPayService.getInstance(this).BATBSCPay(requestJson);
	}
	
	public JSONObject transCancel(JSONObject requestJson){
		return BATPayService.getInstance(this).transCancel(requestJson);
	}
	
	/**
	 * Restores the batch and trace counters from the server's last transaction. Only a zero
	 * responseCode with a txnInfo holding non-empty batchNo and traceNo saves anything. The values
	 * are trimmed and parsed, so " 000007 " becomes 7, and non-numeric text throws
	 * NumberFormatException.
	 */
	public void getLastTransBatchTraceNo(){
		JSONObject lastTransObj = apmpService.getLastTrans(null);
		Logger.debug("last trans:"+lastTransObj.toString());
		if(null != lastTransObj){
			int lastTransResponseCode = lastTransObj.optInt("responseCode");
			if(lastTransResponseCode==0){
				JSONObject transDetailsObj = lastTransObj.optJSONObject("txnInfo");
				if(null != transDetailsObj && !StringUtil.isEmpty(transDetailsObj.optString("batchNo"))
						&& !StringUtil.isEmpty(transDetailsObj.optString("traceNo"))){
					String batchNo = transDetailsObj.optString("batchNo");
					String traceNo = transDetailsObj.optString("traceNo");
					Map<String,Object> map = new HashMap<String,Object>();
					map.put("batchId", Integer.parseInt(batchNo.trim()));
					map.put("transId", Integer.parseInt(traceNo.trim()));
					UtilForDataStorage.savePropertyBySharedPreferences(context,"merchant_params_preference_file",map);
				}
			}
		}
	}
	
	
	/**
	 * Posts the caller's object as msc/cust/payConfig/query, overwriting its action; reply
	 * handling matches the other queries.
	 */
	public JSONObject payConfigQuery(JSONObject jsObjBody){
		JSONObject dataResult = new JSONObject();
		JSONArray jsArray = null;
		try{
			jsObjBody.put("action", "msc/cust/payConfig/query");
			jsArray = new JSONArray();
			jsArray.put(jsObjBody);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				dataResult.put("responseCode", "1");
				dataResult.put("errorMsg", "处理JSON数据失败");
				return dataResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("session", SecureEngine.engineInstance().getSecureInfo(this).getSession());
		JSONObject jsonResult = new NetEngine(this).post(jsArray.toString(),headerMap);
		dataResult = NetConnectionResponseUtils.getResponseData8583(jsonResult);
		if(null != dataResult){
        	int responseCode = dataResult.optInt("responseCode");
        	if(responseCode!=0&&(responseCode==15||responseCode==16||responseCode==90||responseCode==91||responseCode==92)){
        		resetWorkKey();
        	}
        }else{
        	try {
        		dataResult = jsonResult;
				dataResult.put("responseCode", 1);
			} catch (Exception e) {
			}
        }
		return dataResult;
	}
}
