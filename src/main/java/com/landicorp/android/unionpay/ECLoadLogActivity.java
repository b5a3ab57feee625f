/*
 * Supplies the rows for the load log. The constructor switches the inherited reader to load
 * records. Four rows come from the same tag, and each cuts a different slice of its value.
 */
package com.landicorp.android.unionpay;

import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.finance.transaction.util.StringUtil;

import java.util.Arrays;
import java.util.List;

public class ECLoadLogActivity extends ECLogActivity{

	public ECLoadLogActivity() {
		// super() has already run ECLogActivity's field initialisers, so the reader exists here
		// and is switched before any card event starts it.
		super();
		this.getRecordReader().setECLoadType();
	}

	@Override
	protected List<Item> getItemList() {
		// The four "AD" rows split one value. P1 is characters 0-1 and P2 is characters 2-3. The
		// before-load amount is the 12 characters from index 4, and the after-load amount is
		// everything from index 16.
		List<Item> itemList = Arrays.asList(
			//P1
			new Item("P1", "AD"){
				@Override
				public String format(String contentValue){
					return (contentValue != null) ? contentValue.substring(0, 2) : "";
				}
			},
			//P2
			new Item("P2", "AD"){
				@Override
				public String format(String contentValue){
					return (contentValue != null) ? contentValue.substring(2, 4) : "";
				}
			},
			//圈存前
			new Item("圈存前", "AD"){
				@Override
				public String format(String contentValue){
					// The value must be at least 16 characters long, or substring throws
					// StringIndexOutOfBoundsException.
					return (contentValue != null) ? FieldTypeUtil.getDigitAmount(contentValue.substring(4, 16)) : "";
				}
			},
			//圈存后
			new Item("圈存后", "AD"){
				@Override
				public String format(String contentValue){
					// On a value of exactly 16 characters, this passes an empty string to
					// getDigitAmount.
					return (contentValue != null) ? FieldTypeUtil.getDigitAmount(contentValue.substring(16)) : "";
				}
			},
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
			//国家代码
			new Item("国家代码", "9F1A"),
			//商户名
			new Item("商户名", "9F4E"){
				@Override
				public String format(String contentValue){
					return (contentValue != null) ? FieldTypeUtil.shrink(contentValue) : "";
				}
			},
			//ATC
			new Item("ATC", "9F36")
		);
		
		return itemList;
	}

}
