/*
 * Holds the terminal's settings for the bank host in the one object that UtilFor8583 carries.
 * ISO8583Controller.begin and ISO8583Util.convert8583 set the ids before each pack and unpack, and
 * setters change the switches and flags. The ids are kept padded to the widths of F41 and F42.
 */
package com.meldavo.smartpos.sdk.message.parameter;

import com.meldavo.smartpos.sdk.util.StringUtil;

/**
 * The terminal's settings for the bank host: its address header, ids, key index, and the
 * switches and flags that the host's replies set.
 */
public class TerminalConfig {

	/**
	 * A fixed default header with no setter here.
	 */
	private String TPDU = "6000000000";
	/**
	 * TID and MID change only through setTerminal, which stores them padded.
	 */
	private String TID = "";
	private String MID = "";
	/**
	 * Null until setKeyIndex runs.
	 */
	private String keyIndex;
	/**
	 * Has no setter, so it stays 60.
	 */
	private int commTimeout = 60;
	/**
	 * Has no setter, so it stays 0.
	 */
	private int uploadTotal;
	/**
	 * The byte switches and flags start at 0 until their setter runs.
	 */
	private byte settleFlag;
	private byte tipSwitch;
	private int tipPercent;
	private byte autoLogoffSwitch;
	private String merchantName = "";
	private byte balanceSwitch;
	private byte authSwitch;
	private byte cancelSwitch;
	private byte authCompSwitch;
	private byte voidCompSwitch;
	private byte voidSaleSwitch;
	private byte refundSwitch;
	private byte offlineSwitch;
	private byte authSettleSwitch;

	public String getTPDU() { return TPDU; }
	public String getTID() { return TID; }
	public String getMID() { return MID; }
	public String getKeyIndex() { return keyIndex; }
	public void setKeyIndex(String keyIndex) { this.keyIndex = keyIndex; }
	public int getCommTimeout() { return commTimeout; }
	public int getUploadTotal() { return uploadTotal; }
	public byte getSettleFlag() { return settleFlag; }
	public void setSettleFlag(byte settleFlag) { this.settleFlag = settleFlag; }
	public byte getTipSwitch() { return tipSwitch; }
	public void setTipSwitch(byte tipSwitch) { this.tipSwitch = tipSwitch; }
	public int getTipPercent() { return tipPercent; }
	public void setTipPercent(int tipPercent) { this.tipPercent = tipPercent; }
	public byte getAutoLogoffSwitch() { return autoLogoffSwitch; }
	public void setAutoLogoffSwitch(byte autoLogoffSwitch) { this.autoLogoffSwitch = autoLogoffSwitch; }
	public void setMerchantName(String merchantName) { this.merchantName = merchantName; }
	public void setBalanceSwitch(byte balanceSwitch) { this.balanceSwitch = balanceSwitch; }
	public void setAuthSwitch(byte authSwitch) { this.authSwitch = authSwitch; }
	public void setCancelSwitch(byte cancelSwitch) { this.cancelSwitch = cancelSwitch; }
	public void setAuthCompSwitch(byte authCompSwitch) { this.authCompSwitch = authCompSwitch; }
	public void setVoidCompSwitch(byte voidCompSwitch) { this.voidCompSwitch = voidCompSwitch; }
	public void setVoidSaleSwitch(byte voidSaleSwitch) { this.voidSaleSwitch = voidSaleSwitch; }
	public void setRefundSwitch(byte refundSwitch) { this.refundSwitch = refundSwitch; }
	public void setOfflineSwitch(byte offlineSwitch) { this.offlineSwitch = offlineSwitch; }
	/**
	 * The merchant and terminal ids, space-padded to their fields' widths (F42 15, F41 8).
	 */
	public void setTerminal(String merchId, String termId) {
		// Both ids are reset on each call, so those from the latest begin or convert8583 replace
		// the earlier ones; for example, a 6-character termId gets 2 spaces to reach 8.
		this.MID = StringUtil.fillSpace(merchId, 15);
		this.TID = StringUtil.fillSpace(termId, 8);
	}

	public void setAuthSettleSwitch(byte authSettleSwitch) { this.authSettleSwitch = authSettleSwitch; }
}
