package com.meldavo.smartpos.sdk.message.parameter;

/**
 * The shared state of the ISO 8583 layer: the transaction being packed or unpacked, its
 * original, the terminal's settings, the keys that sign-in brings and the F40 fields.
 */
public class UtilFor8583 {

	private static UtilFor8583 instance;

	public Trans trans = new Trans();
	public OldTrans oldTrans = new OldTrans();
	public TerminalConfig terminalConfig = new TerminalConfig();
	public String paymentId = "";

	public byte[] PIK;
	public byte[] PIKCheck;
	public byte[] MAK;
	public byte[] MAKCheck;
	public byte[] TDK;
	public byte[] TDKCheck;

	public byte[] payPwd;
	public byte[] msgPwd;
	public String payOrderBatch = "";
	public String signature;
	public String isSendCode;
	public String openBrh = "";
	public String cardId;
	public String apOrderId;
	public String sale_F40_Type;
	public String alipayPID;
	public String alipayAccount;
	public String alipayTransactionID;
	public String alipayResMsg;
	public String statusQueryRes;

	private String currentOperatorID = "01";

	public static synchronized UtilFor8583 getInstance() {
		if (instance == null) {
			instance = new UtilFor8583();
		}
		return instance;
	}

	/**
	 * The two-digit number of the terminal's operator, sent at sign-in and settlement.
	 */
	public String getCurrentOperatorID() {
		return currentOperatorID;
	}
}
