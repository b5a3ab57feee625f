/*
 * Builds the signature-upload TLV record and the signature-image field for a transaction context.
 * makeField55 replaces the shared tlv list and then appends tagged entries. The entries come from
 * context values, persisted settings, and TLV lists parsed from the earlier field55 and signICData
 * values, and the transaction name decides which tags are sent. The private add helpers encode
 * text as hex digits or raw bytes, can pad it, and drop null values; they all write into tlv, so
 * makeField55 must reset it before adding. makeField62 separately turns Base64 signature data into
 * hex.
 */
package com.landicorp.android.unionpay.executable;

import android.util.Base64;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.util.StringUtil;
import com.landicorp.android.finance.transaction.util.TLVData;
import com.landicorp.android.finance.transaction.util.TLVDataList;

import java.io.UnsupportedEncodingException;

/**
 * 该类存放与获取POS送的(55域)field信息相关的工具方法<br/>
 * 相应信息以TLV数据的格式放在output中
 */
public class GetUploadSignData {

	// 存放TLV数据的输出变量名
	private String output = "icData";
	/**
	 * Shared by makeField55 and the add helpers; it holds only the current call's entries because
	 * makeField55 replaces it before adding anything.
	 */
	private TLVDataList tlv;
	/**
	 * 拼装签名上送数据<br/>
	 * 将交易信息、IC卡数据及脚本结果按标签打包为TLV数据,
	 * 保存到fieldValue并写入output变量.
	 */
	public String makeField55(TransactionContext ctx) {
		
		// 原始打包数据域
		String field55 = "";
		String icData = ctx.getValue("field55") == null ? "" : ctx
				.getValue("field55");// 之前获得的原始的icdata数据
		String signICData = ctx.getValue("signICData") == null ? "" : ctx
				.getValue("signICData");// 脚本结果

		// Replaced before any tag is added, so entries from an earlier call are not carried over.
		tlv = TLVDataList.fromBinary(field55);// 转化
		TLVDataList icDataList = TLVDataList.fromBinary(icData);
		TLVDataList signICDataList = TLVDataList.fromBinary(signICData);

		String transName = ctx.getValue("name");

		// ////////////////磁条卡和ic卡都有的原始数据的拷贝////////////////////////

		try {
			// Encoded as GBK bytes; if that charset is unsupported the trace is printed and the
			// tag is left out instead of the call failing.
			addTLVBytes("FF00",ctx.getPersistenceValue("merchantName").getBytes("GBK")); // 商户名
		} catch (UnsupportedEncodingException e5) {
			e5.printStackTrace();
		}
		try {
			addTLVBytes("FF01",getTransName(ctx).getBytes("GBK")); // 交易名称
		} catch (UnsupportedEncodingException e5) {
			e5.printStackTrace();
		}
		addTLVHexString("FF02", ctx.getValue("operator")); // 操作员
		addTLVString("FF03", ctx.getValue("acqId")); // 收单行
		addTLVString("FF04", ctx.getValue("issuerId")); // 发卡行
		addTLVHexString("FF05", ctx.getValue("expiredDate")); // 有效期

		String date = ctx.getValue("year") + ctx.getValue("date")
				+ ctx.getValue("time");
		addTLVHexString("FF06", date); // 交易日期时间

		// Offline settlement prefers the original authorization code and falls back to the current
		// one only when the original is absent.
		if ("离线结算".equals(transName) && ctx.getValue("oldAuthorizationCode") != null) {
			addTLVString("FF07", ctx.getValue("oldAuthorizationCode")); // 授权码 
		} else{
			addTLVString("FF07", ctx.getValue("authorizationCode")); // 授权码
		}
		addTLVHexString("FF08", ctx.getValue("fee")); // 手续费

		// Only the names in this pattern also carry the card number; a missing cardId is sent as
		// the text "000".
		if (transName.matches("^(.*退货|.*预授权完成（通知）|离线结算|调整小费|结算调整)$")) { // 需要原卡号
			addTLVString("FF09", ctx.getValue("cardId") == null ? "000" : ctx.getValue("cardId"));
		}
		addTLVString("FF0A", ctx.getValue("currency")); // 货币代码

		if (ctx.getValue("sign_phone") != null) { // 签名时关联手机号码
			// Left-padded with zeros to 12 hex digits, so an 11-digit value gets one leading zero
			// and a null value is sent as twelve zeros.
			addTLVHexString("FF0B", ctx.getValue("sign_phone"), "000000000000",false);
		}

		// ///////////////////ic卡信息//////////////////
		// 仅在有脚本结果时才需要获取选填信息.
		if (!signICData.isEmpty()) { // 脚本结果
			if(signICDataList.getTLV("FF30").getLength() > 0 ) addTLVHexString("FF30",getValue(signICDataList, "FF30"));
			if(signICDataList.getTLV("FF31").getLength() > 0 ) addTLVHexString("FF31", getValue(signICDataList, "FF31"));
			if(signICDataList.getTLV("FF22").getLength() > 0 )addTLVHexString("FF22",getValue(signICDataList, "FF22"));
		}
		
		// 电子现金充值时关联账户文件内容
		if ("磁条卡账户充值".equals(transName) || "电子现金非指定账户圈存".equals(transName)) {
			String cardInNo = ctx.getValue("remark");
			// hexString2Bytes needs whole bytes, so "12345" becomes "012345".
			if(cardInNo.length()%2 == 1){// 奇数长度时左补0
				cardInNo="0"+cardInNo;
			}
			addTLVHexString("FF25", cardInNo);
		}

		// Card entries are only built when an earlier field55 exists.
		if (ctx.getValue("field55") != null) {
			// 应用密文:非消费交易或联机TC时取AC,否则取9F26
			if ((!"消费".equals(transName) && !"电子现金消费 ".equals(transName))
					|| "ONLINE_TC".equals(ctx.getValue("icResult"))) {
				// Most transactions take the cryptogram from tag AC; only the consumption names
				// without an ONLINE_TC result take 9F26. A missing tag gives null, which
				// addTLVBytes skips.
				addTLVBytes("FF23", getBytesValue(icDataList,"AC"));
			} else {
				addTLVBytes("FF23", getBytesValue(icDataList,"9F26"));
			}

			// 圈存时关联联机剩余金额
			if (transName.matches("^(.*圈存)$") || transName.matches("^(.*电子现金现金充值)$")) {
				addTLVHexString("FF24", ctx.getValue("balance"), "000000000000",false);
			}

			// Each card value is right-padded with zeros to a fixed hex width, or sent as all
			// zeros when absent; for example a 9F37 value "12AB" becomes "12AB0000".
			if (("消费".equals(transName) || "电子现金消费 ".equals(transName)) && !"ONLINE_TC".equals(ctx.getValue("icResult"))) {
				addTLVHexString("FF26", getValue(icDataList, "9F37"), "00000000",true); // 随机因子4随机数
				addTLVHexString("FF27", getValue(icDataList, "82"), "0000",true); // 应用交换特性2
				addTLVHexString("FF28", getValue(icDataList, "95"), "0000000000",true); // 终端验证结果5
				addTLVHexString("FF29", getValue(icDataList, "9B"), "0000",true); // 交易状态信息2
				addTLVHexString("FF2A", getValue(icDataList, "9F36"), "0000",true); // 应用交易计数器2
				addTLVHexString("FF2B", getValue(icDataList, "9F10"), "0000000000000000000000000000000000000000000000000000000000000000",true); //发卡行认证数据
			}
		}

		// 发卡行、银联、收单行提示信息,共60字节
		String str1 = ctx.getValue("issuerMsg");
		String str2 = ctx.getValue("cupMsg");
		String str3 = ctx.getValue("aquMsg");
		// Runs when at least one message is non-null and is not exactly ten spaces.
		if ((str1 != null && !"          ".equals(str1))
				|| (str2 != null && !"          ".equals(str2))
				|| (str3 != null && !"          ".equals(str3))) {
			// Three 20-byte slots at offsets 0, 20 and 40. A longer message is cut at 20 bytes, and
			// unused bytes stay zero.
			byte[] bMsg = new byte[60];
			str1 = str1 == null ? "" : str1;
			str2 = str2 == null ? "" : str2;
			str3 = str3 == null ? "" : str3;
			// getBytes() uses the platform default charset, so the 20-byte cut counts encoded
			// bytes rather than characters.
			System.arraycopy(str1.getBytes(), 0, bMsg, 0, Math.min(str1.getBytes().length, 20));
			System.arraycopy(str2.getBytes(), 0, bMsg, 20, Math.min(str2.getBytes().length, 20));
			System.arraycopy(str3.getBytes(), 0, bMsg, 40, Math.min(str3.getBytes().length, 20));
			// Skips the tag when every message is empty or null, for example an empty issuerMsg
			// with the other two null.
			if(str1.length()+str2.length()+str3.length() > 0){
				addTLVBytes("FF40", bMsg);
			}
		}

		// 分期付款
		if (transName.matches("^(分期付款.*)$")) {
			// The period is right-padded with F to two hex digits, so "6" becomes "6F".
			addTLVHexString("FF41", ctx.getValue("installment_period"),"FF",true); // 分期期数
			addTLVHexString("FF42", ctx.getValue("installment_firstPay")); // 首期总金额
			// A leading zero is added before hex conversion, so a three-digit code like "123"
			// becomes "0123", which is two bytes.
			addTLVHexString("FF43", "0" + ctx.getValue("installment_currency")); // 分期手续费货币代码
			// Pay way "0" sends the first-period fee; any other value, including null, sends the
			// per-period fee.
			if ("0".equals(ctx.getValue("installment_payWay"))) {
				addTLVHexString("FF44", ctx.getValue("installment_firstFee")); // 首期手续费
			} else {
				addTLVHexString("FF44", ctx.getValue("installment_eachFee")); // 每期手续费
			}
		}

		// 积分
		if (transName.matches("^(.*积分消费)$")) {
			addTLVString("FF45", ctx.getValue("product").trim()); // 积分兑换信息
			if (ctx.getValue("bounds") != null) {
				// 尾部对齐
				String bounds = ("0000000000").substring(0,10-ctx.getValue("bounds").length()) + ctx.getValue("bounds");
				// Left-padded with zeros to 10 digits, so "123" becomes "0000000123"; bounds must
				// be at most 10 characters for the substring to be valid.
				addTLVHexString("FF46", bounds); // 积分消费交易：持卡人使用积分的额度
											
			}
			addTLVHexString("FF57", ctx.getValue("bounds_balance")); // 持卡人积分余额
			addTLVHexString("FF48", ctx.getValue("pay_amount")); // 积分兑换时，持卡人实际支付金额
		}
		// Any name ending in consumption that has a remark also sends the remark as FF48 and the
		// amount as FF49.
		if (transName.endsWith("消费") && (ctx.getValue("remark") != null)) {
			addTLVHexString("FF48", ctx.getValue("remark"));
			addTLVHexString("FF49", ctx.getValue("amount"));
		}
		// 电子签名返回的余额
		addTLVHexString("FF4A", ctx.getValue("sign_balance"));

		if (transName.matches("^(预约消费)$")) {
			// The phone number is masked with StringUtil and then sent as plain bytes.
			String mobileNo = StringUtil.mask(ctx.getValue("phone"), "xxx*xxx");
			addTLVString("FF4B", mobileNo);
		}

		// 撤销时需要加原交易流水号
		if (transName.matches("^(.*撤销)$")) {
			// The original trace is right-padded with zeros to six digits, or sent as all zeros
			// when absent.
			addTLVHexString("FF60", ctx.getValue("oldTrace"), "000000",true);
		}
		// 原交易零售交易信息参考号
		if (transName.matches("^(.*退货)$") && !"电子现金退货".equals(transName)) {

			// remark must hold at least 16 characters: the first 12 go to FF62 and characters 12
			// to 15 go to FF63.
			addTLVHexString("FF62", ctx.getValue("remark").substring(0, 12));
			addTLVHexString("FF63", ctx.getValue("remark").substring(12, 16));
		}

		if (transName.matches("^(.*预授权完成（请求）|订购预授权完成撤销|.*预授权撤销)$")) {
			addTLVString("FF64", ctx.getValue("oldAuthorizationCode")); // 授权码
		}
		// 预授权完成撤销
		if ("预授权完成撤销".equals(transName)) {
			addTLVString("FF64", ctx.getValue("authorizationCode"));
		}
		
		if("电子现金退货".equals(transName)){				
			// remark is read at fixed offsets and must hold at least 36 characters. Characters
			// 24-29 go to FF60, 30-35 to FF61, 12-15 to FF63, and 16-23 are sent as plain bytes.
			addTLVHexString("FF60",ctx.getValue("remark").substring(24, 30)); //原交易流水号
			addTLVHexString("FF61",ctx.getValue("remark").substring(30,36));  //原交易日期
			addTLVHexString("FF63",ctx.getValue("remark").substring(12, 16)); //零售交易信息参考号
			addTLVString("FF65",ctx.getValue("remark").substring(16,24));   //原交易发卡行认证信息
		}
		//获取打印联数
		addTLVHexString("FF70", ctx.getPersistenceValue("printNum"),"00",false);

		// The same string is stored as the field value and under output, so later steps can read
		// it either way.
		ctx.saveFieldValue(tlv.toString());
		ctx.setValue(output, tlv.toString());
		return "success";

	}
	
	/**
	 * 添加TLV数据<br/>
	 * 该方法添加的数据以Hex形式存放
	 * @param tag
	 * @param v
	 */
	private void addTLVHexString(String tag, String v) {
		// Hex text is turned into bytes by BytesUtil; a null value adds nothing.
		if (v != null) {
			addTLVBytes(tag, BytesUtil.hexString2Bytes(v));
		}
	}

	/**
	 * 添加TLV数据<br/>
	 * 该方法添加的数据以Hex形式存放,以给定的填充string在左侧或者右侧对输入数据进行填充
	 * @param tag
	 * @param v
	 * @param padding
	 *            填充string
	 * @param isRightPadding
	 *            是否右侧进行填充
	 */
	private void addTLVHexString(String tag, String v, String padding,
			boolean isRightPadding) {
		// A null value becomes the padding itself. A shorter value takes the missing part of
		// padding on the chosen side: "12" with "0000" gives "1200" on the right or "0012" on the
		// left. A longer value passes unchanged.
		if (v == null) {
			v = padding;
		} else if (v.length() < padding.length()) {
			if (isRightPadding) {
				v = v + padding.substring(v.length());
			} else {
				v = padding.substring(v.length()) + v;
			}
		}

		addTLVHexString(tag, v);
	}

	/**
	 * 添加TLV数据
	 * @param tag
	 * @param v
	 */
	private void addTLVString(String tag, String v) {
		if (v != null) {
			// Uses the platform default charset, unlike the GBK-encoded tags.
			addTLVBytes(tag, v.getBytes());
		}
	}

	/**
	 * 添加TLV数据<br/>
	 * 该方法添加的数据以给定的填充string在左侧或者右侧对输入数据进行填充
	 * @param tag
	 * @param v
	 * @param padding
	 *            填充string
	 * @param isRightPadding
	 *            是否右侧进行填充
	 */
	private void addTLVString(String tag, String v, String padding,
			boolean isRightPadding) {
		// Same padding rule as the hex variant, but the result is sent as plain bytes.
		if (v == null) {
			v = padding;
		} else if (v.length() < padding.length()) {
			if (isRightPadding) {
				v = v + padding.substring(v.length());
			} else {
				v = padding.substring(v.length()) + v;
			}
		}
		addTLVString(tag, v);
	}

	/**
	 * 添加TLV数据
	 * @param tag
	 * @param v
	 */
	private void addTLVBytes(String tag, byte[] v) {
		if (v != null) {
			// Every add ends here and writes into tlv, so makeField55 must have set tlv first.
			tlv.addTLV(TLVData.fromData(tag, v));
		}
	}

	/**
	 * 根据Tag从TLVDataList中取得对应byte[]数据值
	 * 
	 * @param tlvList
	 * @param tag
	 * @return byte[]类型的值
	 */
	private byte[] getBytesValue(TLVDataList tlvList, String tag) {
		// Returns null for an absent or zero-length tag, so callers can pass the result straight
		// to the add helpers, which skip null.
		if (tlvList.contains(tag) && tlvList.getTLV(tag).getLength() > 0) {
			return tlvList.getTLV(tag).getBytesValue();
		}
		return null;
	}

	/**
	 * 从TLVDataList中取得对应tag的值<br/>
	 * 字符串类型
	 * 
	 * @param tlvList
	 * @param tag
	 * @return String类型的值
	 */
	private String getValue(TLVDataList tlvList, String tag) {
		// Null for an absent or empty tag; the padding add helpers then send their padding
		// instead.
		if (tlvList.contains(tag) && tlvList.getTLV(tag).getLength() > 0) {
			return tlvList.getTLV(tag).getValue();
		}
		return null;
	}

	/**
	 * Adjusts the displayed name for FF01 without changing the context. A points-consumption name
	 * is wrapped in full-width brackets before its points part, tip adjustment is shown as
	 * settlement adjustment, and refund names other than the three excluded ones become the plain
	 * refund name.
	 */
	private String getTransName(TransactionContext context) {
		String tranname = context.getValue("name");
		if (tranname.matches("^(.*积分消费.*)$")) {
			tranname=("（"+tranname.replace("积分消费", "）积分消费"));
		}
		if ("调整小费".equals(tranname)) {
			tranname = ("结算调整");
		}
		if (tranname.matches("^(.*退货)$") && (!"订购退货".equals(tranname))&& (!"电子现金退货".equals(tranname))
				&& (!"分期退货".equals(tranname))) {
			tranname = "退货";
		}
		return tranname;
	}

	
	/**
	 * 对base64编码的签名数据解码,以Hex形式保存到fieldValue
	 */
	public String makeField62(TransactionContext ctx) {
		String signData = ctx.getValue("signData");
		// Decodes Base64 signData and saves the bytes as hex, so "AQI=" gives bytes 0x01 0x02; the
		// output variable is not set here.
		byte[] bs = Base64.decode(signData, Base64.DEFAULT);
		ctx.saveFieldValue(BytesUtil.bytes2HexString(bs));
		return "success";
	}

}
