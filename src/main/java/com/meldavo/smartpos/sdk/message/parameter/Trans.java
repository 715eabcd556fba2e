/*
 * Holds one bank-card transaction: the fields a request is packed from and those a reply is
 * unpacked into. ISO8583Controller.begin puts a fresh instance in the shared UtilFor8583 when a
 * new transaction starts and sets its type, APMP type, batch and trace. setCard or chongZheng then
 * fill the card fields, and ISO8583Util.convert8583 reads response code, RRN, auth code, batch,
 * trace, amount and PAN back out after unpack. Most fields start empty or 0, while uploadRecord,
 * pinBlock, iccRevData, mac and issuerAuthData start as null.
 */
package com.meldavo.smartpos.sdk.message.parameter;

import java.util.Arrays;

/**
 * One bank-card transaction as ISOPackager packs and unpacks it: what the request carries and
 * what the reply gives back.
 */
public class Trans {

	/**
	 * Public and null until assigned; nothing in this class sets it.
	 */
	public byte[] uploadRecord;

	private int transType;
	private String apmpTransType = "";
	/**
	 * begin sets batchNumber and trace from MessageUtil, and chongZheng overwrites them with the
	 * original's values.
	 */
	private int batchNumber;
	private int trace;
	private long transAmount;
	/**
	 * Written from a reply; ISO8583Controller.getBalanceAmount reads it through the shared
	 * instance.
	 */
	private long balance;
	/**
	 * A fixed default with a getter and no setter.
	 */
	private String transCurrency = "156";
	private String transDate = "";
	private String transTime = "";
	private String pan = "";
	private String expiry = "";
	private String track2Data = "";
	private String track3Data = "";
	/**
	 * Stays null when no PIN was given; setCard chooses PIN mode 0x10 or 0x20 by this null test.
	 */
	private byte[] pinBlock;
	/**
	 * The entry and PIN modes are single bytes parsed from two hex digits each, so 02 gives 0x02.
	 */
	private byte entryMode;
	private byte pinMode;
	private String iccData = "";
	private byte[] iccRevData;
	private String idCardNo = "";
	private String toAccountCardNo = "";
	private String rrn = "";
	private String authCode = "";
	/**
	 * Empty until a reply is unpacked; convert8583 turns it into resCode only when unpack accepts
	 * the reply.
	 */
	private byte[] responseCode = new byte[0];
	private boolean macFlag;
	private byte[] mac;
	private String cardOrganization = "";
	private String authBankCode = "";
	private int authType;
	private int bonusType;
	private int installment;
	/**
	 * The character '0', not the number 0.
	 */
	private byte feePayType = '0';
	private String goodsCode = "";
	private String cvn = "";
	private String idNumber = "";
	private String mobileNumber = "";
	private String rsvNumber = "";
	private String cardholderName = "";
	/**
	 * Has no setter, so getTipAmount returns 0.
	 */
	private Long tipAmount = 0L;
	private int paramType;
	private int paramCount;
	private int paramOffset;
	private byte paramNextFlag;
	/**
	 * Grows through addParamData. getParamDataLength reads its length directly, so it starts empty
	 * rather than null.
	 */
	private byte[] paramData = new byte[0];
	/**
	 * Starts true; only setParamDownloadFlag changes it.
	 */
	private boolean paramDownloadFlag = true;
	/**
	 * CapkManager.updateParams sets it true on each sign-in reply.
	 */
	private boolean icParamsCapkCheckNeed;
	private boolean icParamsCapkDownloadNeed;
	private int icTransferMsgResult;
	private byte[] issuerAuthData;
	private String issuerID = "";
	private String issuerName = "";
	private String acquirerID = "";
	private String acquirerCode = "";
	private String hostText1 = "";
	private String hostText2 = "";
	private String hostText3 = "";
	private long bonusBalance;
	private int bonus;
	private int selfPayAmount;
	private int firstTermAmount;
	private int firstTermFee;
	private int perTermFee;
	private int fee;

	public int getTransType() { return transType; }
	public void setTransType(int transType) { this.transType = transType; }
	public String getApmpTransType() { return apmpTransType; }
	public void setApmpTransType(String apmpTransType) { this.apmpTransType = apmpTransType; }
	public int getBatchNumber() { return batchNumber; }
	public void setBatchNumber(int batchNumber) { this.batchNumber = batchNumber; }
	/**
	 * Returned boxed as an Integer from the int field.
	 */
	public Integer getTrace() { return trace; }
	public void setTrace(int trace) { this.trace = trace; }
	public long getTransAmount() { return transAmount; }
	public void setTransAmount(long transAmount) { this.transAmount = transAmount; }
	public long getBalance() { return balance; }
	public void setBalance(long balance) { this.balance = balance; }
	public String getTransCurrency() { return transCurrency; }
	public String getTransDate() { return transDate; }
	public void setTransDate(String transDate) { this.transDate = transDate; }
	public String getTransTime() { return transTime; }
	public void setTransTime(String transTime) { this.transTime = transTime; }
	public String getPAN() { return pan; }
	public void setPAN(String pan) { this.pan = pan; }
	public String getExpiry() { return expiry; }
	public void setExpiry(String expiry) { this.expiry = expiry; }
	public String getTrack2Data() { return track2Data; }
	public void setTrack2Data(String track2Data) { this.track2Data = track2Data; }
	public String getTrack3Data() { return track3Data; }
	public void setTrack3Data(String track3Data) { this.track3Data = track3Data; }
	public byte[] getPinBlock() { return pinBlock; }
	public void setPinBlock(byte[] pinBlock) { this.pinBlock = pinBlock; }
	public byte getEntryMode() { return entryMode; }
	public void setEntryMode(byte entryMode) { this.entryMode = entryMode; }
	public byte getPinMode() { return pinMode; }
	public void setPinMode(byte pinMode) { this.pinMode = pinMode; }
	public String getICCData() { return iccData; }
	public void setICCData(String iccData) { this.iccData = iccData; }
	public byte[] getICCRevData() { return iccRevData; }
	public String getIdCardNo() { return idCardNo; }
	public void setIdCardNo(String idCardNo) { this.idCardNo = idCardNo; }
	public String getToAccountCardNo() { return toAccountCardNo; }
	public void setToAccountCardNo(String toAccountCardNo) { this.toAccountCardNo = toAccountCardNo; }
	public String getRRN() { return rrn; }
	public void setRRN(String rrn) { this.rrn = rrn; }
	public String getAuthCode() { return authCode; }
	public void setAuthCode(String authCode) { this.authCode = authCode; }
	public byte[] getResponseCode() { return responseCode; }
	public void setResponseCode(byte[] responseCode) { this.responseCode = responseCode; }
	public boolean getMacFlag() { return macFlag; }
	public void setMacFlag(boolean macFlag) { this.macFlag = macFlag; }
	public void setMac(byte[] mac) { this.mac = mac; }
	public String getCardOrganization() { return cardOrganization; }
	public void setCardOrganization(String cardOrganization) { this.cardOrganization = cardOrganization; }
	public String getAuthBankCode() { return authBankCode; }
	public int getAuthType() { return authType; }
	public int getBonusType() { return bonusType; }
	public int getInstallment() { return installment; }
	public byte getFeePayType() { return feePayType; }
	public String getGoodsCode() { return goodsCode; }
	public String getCVN() { return cvn; }
	public String getIDNumber() { return idNumber; }
	public String getMobileNumber() { return mobileNumber; }
	public String getRSVNumber() { return rsvNumber; }
	public String getCardholderName() { return cardholderName; }
	public Long getTipAmount() { return tipAmount; }
	public int getParamType() { return paramType; }
	public int getParamCount() { return paramCount; }
	public void setParamCount(int paramCount) { this.paramCount = paramCount; }
	public int getParamOffset() { return paramOffset; }
	public void setParamOffset(int paramOffset) { this.paramOffset = paramOffset; }
	public byte getParamNextFlag() { return paramNextFlag; }
	public void setParamNextFlag(byte paramNextFlag) { this.paramNextFlag = paramNextFlag; }
	public byte[] getParamData() { return paramData; }
	public int getParamDataLength() { return paramData.length; }
	public void setParamDownloadFlag(boolean paramDownloadFlag) { this.paramDownloadFlag = paramDownloadFlag; }
	public void setIcParamsCapkCheckNeed(boolean need) { this.icParamsCapkCheckNeed = need; }
	public boolean getIcParamsCapkDownloadNeed() { return icParamsCapkDownloadNeed; }
	public void setIcParamsCapkDownloadNeed(boolean need) { this.icParamsCapkDownloadNeed = need; }
	public void setIcTransferMsgResult(int result) { this.icTransferMsgResult = result; }
	public void setIssuerID(String issuerID) { this.issuerID = issuerID; }
	public void setAcquirerID(String acquirerID) { this.acquirerID = acquirerID; }
	public void setAcquirerCode(String acquirerCode) { this.acquirerCode = acquirerCode; }
	public void setHostText1(String hostText) { this.hostText1 = hostText; }
	public void setHostText2(String hostText) { this.hostText2 = hostText; }
	public void setHostText3(String hostText) { this.hostText3 = hostText; }
	public void setBonusBalance(long bonusBalance) { this.bonusBalance = bonusBalance; }
	public void setBonus(int bonus) { this.bonus = bonus; }
	public void setSelfPayAmount(int selfPayAmount) { this.selfPayAmount = selfPayAmount; }
	public void setFirstTermAmount(int firstTermAmount) { this.firstTermAmount = firstTermAmount; }
	public void setFirstTermFee(int firstTermFee) { this.firstTermFee = firstTermFee; }
	public void setPerTermFee(int perTermFee) { this.perTermFee = perTermFee; }
	public void setFee(int fee) { this.fee = fee; }

	/**
	 * Appends by copying into a new array on each call, so chunks keep their arrival order: 10
	 * stored bytes plus a 6-byte chunk give 16.
	 */
	public void addParamData(byte[] data, int offset, int length) {
		int old = paramData.length;
		paramData = Arrays.copyOf(paramData, old + length);
		System.arraycopy(data, offset, paramData, old, length);
	}

	/**
	 * Keeps a copy of just the slice from offset to offset + length, so the caller's buffer can be
	 * reused afterwards.
	 */
	public void setIssuerAuthData(byte[] data, int offset, int length) {
		issuerAuthData = Arrays.copyOfRange(data, offset, offset + length);
	}

	/**
	 * The host sends the issuer's code only, so the issuer is named by that code.
	 */
	public void setIssuerName() {
		// Copies issuerID as it is now, so setIssuerID must run first; a later setIssuerID does
		// not change the name.
		issuerName = issuerID;
	}
}
