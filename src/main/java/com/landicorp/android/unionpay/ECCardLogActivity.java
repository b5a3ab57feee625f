/*
 * Supplies the rows shown for each record on the card's transaction-log screen, reusing the card
 * reading and paging of ECLogActivity. Each Item pairs a label with a TLV tag and reads that tag
 * from the current record when it is built. The overrides change only how the value is turned into
 * text.
 */
package com.landicorp.android.unionpay;

import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.finance.transaction.util.StringUtil;

import java.util.Arrays;
import java.util.List;

public class ECCardLogActivity extends ECLogActivity{

	@Override
	protected List<Item> getItemList() {
		// List order is display order. refreshUI drops any Item whose tag is missing from the
		// record or whose formatted text is empty. Tags without a format override show the raw
		// value.
		List<Item> itemList = Arrays.asList(
			//日期
			new Item("日期", "9A"){
				@Override
				public String format(String contentValue){
					return (contentValue != null) ? StringUtil.formatString(contentValue, "20XX/XX/XX", true) : "";
				}
			},
			//时间
			new Item("时间", "9F21"){
				@Override
				public String format(String contentValue){
					return (contentValue != null) ? StringUtil.formatString(contentValue, "XX:XX:XX", true) : "";
				}
			},
			//金额
			new Item("金额", "9F02"){
				@Override
				public String format(String contentValue){
					return (contentValue != null) ? FieldTypeUtil.getDigitAmount(contentValue) : "";
				}
			},
			//其他金额
			new Item("其他金额", "9F03"){
				@Override
				public String format(String contentValue){
					return (contentValue != null) ? FieldTypeUtil.getDigitAmount(contentValue) : "";
				}
			},
			//国家代码
			new Item("国家代码", "9F1A"),
			//货币代码
			new Item("货币代码", "5F2A"),
			//商户名
			new Item("商户名", "9F4E"){
				@Override
				public String format(String contentValue){
					return (contentValue != null) ? FieldTypeUtil.shrink(contentValue) : "";
				}
			},
			//交易类型
			new Item("交易类型", "9C"),
			//ATC
			new Item("ATC", "9F36")
		);
		
		return itemList;
	}

}
