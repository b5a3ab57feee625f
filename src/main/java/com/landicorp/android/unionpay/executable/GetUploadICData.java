/*
 * Filters the TLV list parsed from the icData parameter down to a fixed tag set and stores the
 * result both as the field value and under the output key. It optionally adds 9F74 and 8A to that
 * set, and for 8A, 9F26 and 9F27 it can substitute hex values supplied as parameters. The instance
 * fields are refilled from parameters on every call, except output, which keeps its default.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.util.TLVData;
import com.landicorp.android.finance.transaction.util.TLVDataList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetUploadICData {
	
	/**
	 * 是否上传9F74
	 */
	private boolean has9F74;
	
	/**
	 * 是否上传8A
	 */
	private boolean has8A;
	
	/**
	 * 替换的8A标签值
	 */
	private String TAG_8A;
	
	/**
	 * 替换的9F26标签值
	 */
	private String TAG_9F26;
	
	/**
	 * 替换的9F27标签值
	 */
	private String TAG_9F27;
	
	/**
	 * 最终上传IC卡数据字段
	 */
	private String output = "icData";
	

	public String execute(TransactionContext context) {
		String icData = context.getParameter("icData");
		TAG_8A = context.getParameter("TAG_8A");
		TAG_9F26 = context.getParameter("TAG_9F26");
		TAG_9F27 = context.getParameter("TAG_9F27");
		// Only the exact string "true" turns either optional tag on.
		has9F74 = "true".equals(context.getParameter("GET_9F74"));
		has8A = "true".equals(context.getParameter("GET_8A"));
		TLVDataList dataList = TLVDataList.fromBinary(icData);
		// The 21 tags kept from the card data in every case; the optional and replaced tags are
		// adjusted on a copy so that this base list stays fixed.
		List<String> fields = Arrays.asList(new String[]{
				"9F26","9F27","9F10","9F37","9F36","95","9A","9C","9F02","5F2A",
				"82","9F1A","9F03","9F33","9F34","9F35","9F1E","84","9F09","9F41","9F63"
			});
		List<String> resultList = new ArrayList<String>(fields);
		if(has9F74){
			resultList.add("9F74");
		}
		if(has8A){
			resultList.add("8A");
		}
		// A tag with a supplied replacement is taken out of the list given to retainAll, and its
		// replacement is added afterwards. Supplying TAG_8A therefore puts 8A in the output even
		// when GET_8A is not "true".
		if(TAG_8A!=null){
			resultList.remove("8A");
		}
		if(TAG_9F26!=null){
			resultList.remove("9F26");
		}
		if(TAG_9F27!=null){
			resultList.remove("9F27");
		}
		String[] fieldTable = new String[resultList.size()];
		resultList.toArray(fieldTable);
		dataList.retainAll(fieldTable);
		if(TAG_8A!=null){
			dataList.addTLV(TLVData.fromData("8A", BytesUtil.hexString2Bytes(TAG_8A)));
		}
		if(TAG_9F26!=null){
			dataList.addTLV(TLVData.fromData("9F26", BytesUtil.hexString2Bytes(TAG_9F26)));
		}
		if(TAG_9F27!=null){
			dataList.addTLV(TLVData.fromData("9F27", BytesUtil.hexString2Bytes(TAG_9F27)));
		}
		// The same serialized list goes both to saveFieldValue and to the output context key.
		context.saveFieldValue(dataList.toString());
		context.setValue(output, dataList.toString());
		return "success";
	}

}
