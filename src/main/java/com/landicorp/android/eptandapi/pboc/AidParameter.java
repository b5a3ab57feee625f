/*
 * Holds one terminal application entry as a serializable, cloneable set of byte fields, read and
 * written only through plain accessors with no checks. The managers key these entries by the AID
 * bytes. The partSelect byte decides whether a lookup compares the whole AID or only its leading
 * bytes.
 */
package com.landicorp.android.eptandapi.pboc;

import java.io.Serializable;

public class AidParameter implements Serializable, Cloneable {

	private byte[] aid;
	private byte partSelect;// 0 完全匹配  1 部分匹配
	private byte[] ddol;
	private byte tmType;// 终端类型
	private byte[] tmCap;// 终端能力
	private byte[] tmCapAd;// 终端能力
	private byte[] appVerNo;// 应用版本号
	private byte[] lmt;
	private byte[] percent;// 目标分数
	private byte[] maxPercent;// 最大目标分数
	private byte[] tac_Denial;
	private byte[] tac_Online;
	private byte[] tac_Default;
	private byte[] floorLmt;
	private byte ecflag;// 是否支持EC

	private byte[] ecLimt;
	private int ecMidMum;// 终端中间金额列表的个数
	/**
	 * The count and the list are set separately, and neither setter looks at the other value.
	 */
	private byte[] ecMidList;// 中间金额列表内容

	private byte[] rfFloorLmt;
	private byte[] rfLimt;
	private byte[] rfCVMLimt;

	public byte[] getAID() {
		return aid;
	}

	/**
	 * Each setter stores the caller's array reference without copying it, so later edits to that
	 * array show through the matching getter, and the reverse also holds.
	 */
	public void setAID(byte[] AID) {
		aid = AID;
	}

	public byte getPartSelect() {
		return partSelect;
	}
	public void setPartSelect(byte partSelect) {
		this.partSelect = partSelect;
	}

	public byte[] getDDOL() {
		return ddol;
	}

	public void setDDOL(byte[] DDOL) {
		ddol = DDOL;
	}

	public byte getTmType() {
		return tmType;
	}

	public void setTmType(byte TmType) {
		tmType = TmType;
	}

	public byte[] getTmCap() {
		return tmCap;
	}

	public void setTmCap(byte[] TmCap) {
		tmCap = TmCap;
	}

	public byte[] getTmCapAd() {
		return tmCapAd;
	}

	public void setTmCapAd(byte[] TmCapAd) {
		tmCapAd = TmCapAd;
	}

	public byte[] getAppVerNo() {
		return appVerNo;
	}

	public void setAppVerNo(byte[] AppVerNo) {
		appVerNo = AppVerNo;
	}

	public byte[] getLmt() {
		return lmt;
	}

	public void setLmt(byte[] Lmt) {
		lmt = Lmt;
	}

	public byte[] getPercent() {
		return percent;
	}
	public void setPercent(byte[] percent) {
		this.percent = percent;
	}
	public byte[] getMaxPercent() {
		return maxPercent;
	}
	
	public void setMaxPercent(byte[] maxPercent) {
		this.maxPercent = maxPercent;
	}
	
	public byte[] getTACDenial() {
		return tac_Denial;
	}

	public void setTACDenial(byte[] tac) {
		tac_Denial = tac;
	}

	public byte[] getTACOnline() {
		return tac_Online;
	}

	public void setTACOnline(byte[] tac) {
		tac_Online = tac;
	}

	public byte[] getTACDefault() {
		return tac_Default;
	}

	public void setTACDefault(byte[] tac) {
		tac_Default = tac;
	}

	public byte[] getFloorLmt() {
		return floorLmt;
	}

	public void setFloorLmt(byte[] floorLmt) {
		this.floorLmt = floorLmt;
	}

	public byte getEcflag() {
		return ecflag;
	}

	public void setEcflag(byte ecflag) {
		this.ecflag = ecflag;
	}

	public byte[] getEcLimt() {
		return ecLimt;
	}

	public void setEcLimt(byte[] ecLimt) {
		this.ecLimt = ecLimt;
	}

	public byte[] getRfFloorLmt() {
		return rfFloorLmt;
	}

	public void setRfFloorLmt(byte[] rfFloorLmt) {
		this.rfFloorLmt = rfFloorLmt;
	}

	public byte[] getRfLimt() {
		return rfLimt;
	}

	public void setRfLimt(byte[] rfLimt) {
		this.rfLimt = rfLimt;
	}

	public byte[] getRfCVMLimt() {
		return rfCVMLimt;
	}

	public void setRfCVMLimt(byte[] rfCVMLimt) {
		this.rfCVMLimt = rfCVMLimt;
	}

	public int getEcMidMum() {
		return ecMidMum;
	}

	public void setEcMidMum(int ecMidMum) {
		this.ecMidMum = ecMidMum;
	}

	public byte[] getEcMidList() {
		return ecMidList;
	}

	public void setEcMidList(byte[] ecMidList) {
		this.ecMidList = ecMidList;
	}
	
	/**
	 * super.clone makes a shallow copy, so the clone shares every byte array with the original.
	 * Writing into an array through one object changes the other, and only the byte and int fields
	 * are independent. The class implements Cloneable, so the catch branch is not reached in
	 * practice; if it were, null would be returned.
	 */
	@Override
	public AidParameter clone()  {
		try {
			return (AidParameter) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

}
