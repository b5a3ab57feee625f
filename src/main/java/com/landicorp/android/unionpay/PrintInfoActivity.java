/*
 * Shows a bank-card sales slip for the current transaction record on screen and saves a bitmap
 * copy of it to a file. onFirstStart picks the record, asks SignBitmapUtil for a signature image,
 * and has initPrintInfo fill infoView with styled PrintInfoItem segments. The first window-focus
 * change after a record is loaded draws infoView onto a 384-pixel-wide canvas and writes it out.
 * The file path goes into the global "invoicePath" value. ENTER, BACK on the scroll view, or the
 * step timeout all call next() to leave the step.
 */
package com.landicorp.android.unionpay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.finance.transaction.util.StringUtil;
import com.landicorp.android.finance.transaction.util.TLVDataList;
import com.landicorp.android.unionpay.base.BaseStepActivity;
import com.landicorp.android.unionpay.util.BeepSound;
import com.landicorp.android.unionpay.util.DateUtil;
import com.landicorp.android.unionpay.util.PrintInfoItem;
import com.landicorp.android.unionpay.util.SignBitmapUtil;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrintInfoActivity extends BaseStepActivity{
	Context mContext;
	private DatabaseTable dataTable;
	private DBRecord record;
	private TextView infoView;
	private String title;
	/**
	 * Counts how many slip bitmaps onWindowFocusChanged has written; it stays at 0 until the first
	 * capture, so later focus changes do not write a second file.
	 */
	private int countConvert;
	/**
	 * Scaled signature image set by getSignValue and shown inside the slip text; onDestroy
	 * recycles it.
	 */
	Bitmap bitmap=null;
    private byte[] compressedBytes;
	/**
	 * Set in onFirstStart only after a record is found; initPrintInfo and every helper that reads
	 * parameters depend on it being set first.
	 */
	UnionPayApplication application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_info);
		infoView = (TextView) findViewById(R.id.info_text);
		// The title stays null unless grantParametersFromContext sets it; otherwise it falls back
		// to the transaction's "name" attribute.
		grantParametersFromContext();
		countConvert=0;
		mContext=this;

		if (this.title == null) {
			this.title = getTransactionContext().getAttribute("name");
		}

		// On the scroll view, BACK and ENTER both advance. In onKeyDown, BACK only shows a toast,
		// so behaviour depends on which view receives the key.
		findViewById(R.id.scroll_view).setOnKeyListener(
				new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// one press sends a key-down and a key-up: only the down goes on
						if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_BACK
								|| keyCode == KeyEvent.KEYCODE_ENTER)) {
							next();
							return true;
						}
						return false;
					}
				});
		// When this step timeout fires, onTimeout calls next(), so an unattended slip screen still
		// moves on.
		setTimeout(60);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
				// The capture needs the record loaded and runs only while countConvert is 0.
				// infoView must already be laid out taller than 30 pixels, because
				// Bitmap.createBitmap rejects a height of zero or less.
				if((countConvert==0) && record != null){
					Log.d("xtf", "hasFocus:"+hasFocus+" text:"+infoView.getText());
					// The width is fixed at 384 pixels whatever the view's width, and the bottom
					// 30 pixels of the view are left off. Drawing outside the bitmap is clipped.
					Bitmap bitmap1 = Bitmap.createBitmap(384, infoView.getHeight()-30,
							Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(bitmap1);
					canvas.drawColor(Color.WHITE);
					//白底黑字绘制，使生成的图片清晰
					infoView.setBackgroundColor(Color.WHITE);
					infoView.setTextColor(Color.BLACK);
					// Draws the whole slip text, including the signature ImageSpan, onto the white
					// bitmap.
					infoView.draw(canvas);
		
		// Sets up the image path in SignBitmapUtil before convert2BitBmp writes into the
		// unionPaySignImage folder.
		SignBitmapUtil.initImagePath(getApplicationContext());
		long tamp=System.currentTimeMillis();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
		Date   date   =   new   Date(tamp);
		application.getGlobalValue("depponOrderNo");
			//用时间+参考号命名
		
      String fileName="/sdcard/unionPaySignImage/up-"+formatter.format(date)+getTransactionContext().getGlobalValue("gReferenceNo")+".bmp";
 
			// The file name joins the clock time in yyyyMMdd-HHmmss form with the global
			// "gReferenceNo". initPrintInfo sets that value, so it must run before this capture
			// for the name to carry the reference number.
			SignBitmapUtil.convert2BitBmp(bitmap1,fileName);
			
			Log.d("xtf", "invoicePath fileName::"+fileName);
			// Reads the step-local "invoicePath" only to log it. The global value set next is the
			// one later steps can read.
			String path= getTransactionContext().getValue("invoicePath");
			Log.d("xtf", "path 1::"+path);
			// Publishes the written bitmap's path for later steps in the transaction.
			getTransactionContext().setGlobalValue("invoicePath",fileName);
			path= getTransactionContext().getGlobalValue("invoicePath");
			Log.d("xtf", "path 2::"+path);
		
		Log.d("xtf", "textView.getWidth():"+infoView.getWidth()+" textView.getHeight():"+infoView.getHeight());
			// Raising the counter here ends the one-time capture even though focus changes keep
			// arriving.
			countConvert++;
		}
	}
		

    /**
     * Writes the bitmap as /sdcard/<bitName>.png. If createNewFile fails, the error is only logged
     * and opening the stream is still tried. If opening fails, the method returns without writing.
     * Errors from flush and close are only printed. PNG is lossless, so the quality value 100 has
     * no effect.
     */
    public void saveMyBitmap(String bitName,Bitmap mBitmap) {
    	File f = new File("/sdcard/" + bitName + ".png");
    	try {
    	f.createNewFile();
    	} catch (IOException e) {
    	Log.d("Login", "在保存图片时出错：" + e.toString());
    	}
    	FileOutputStream fOut = null;
    	try {
    	fOut = new FileOutputStream(f);
    	} catch (FileNotFoundException e) {
    	e.printStackTrace();
    	return;
    	}
    	mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
    	try {
    	fOut.flush();
    	} catch (IOException e) {
    	e.printStackTrace();
    	}
    	try {
    	fOut.close();
    	} catch (IOException e) {
    	e.printStackTrace();
    	}
    	}

	@Override
	protected void onFirstStart() {
		super.onFirstStart();
		// Uses the record already set in the transaction context. If there is none, it takes the
		// first row of the default table whose status is '*' and makes it current, so later steps
		// see the same record.
		record = getTransactionContext().getCurrentRecord();
		dataTable = getTransactionContext().getDBManager().getDefaultTable();
		if (record == null) {
			List<DBRecord> records = dataTable.findRecords("status='*'");
			if (!records.isEmpty()) {
				record = records.get(0);
				getTransactionContext().setCurrentRecord(record);
			}
		}
		// With no record at all there is nothing to show, so the step is skipped right away.
		// application and the slip text are then never set up.
		if (record == null) {
			next();
			return;
		}
		// Only when SignBitmapUtil produces a signature image does "imagePath" get a new value.
		// Otherwise whatever value it had before is used by initPrintInfo.
		if(SignBitmapUtil.generatePrintImage(record)){
			Log.d("Login", "PrintInfo onFirstStart");
			getTransactionContext().setValue("imagePath",SignBitmapUtil.getImagePath(false));
		}
		// Must come before initPrintInfo, because every PrintInfoItem and parameter lookup there
		// goes through application.
		application = (UnionPayApplication) this.getApplication();
		initPrintInfo();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Beeps on every resume, not only on the first start.
		BeepSound.getInstance().beep();
	}

	/**
	 * Builds the slip one item at a time. Each PrintInfoItem.create() gives a styled segment, and
	 * a "\n" usually follows to end the line. A fixed header comes first, then blocks chosen by
	 * the transaction name and record fields, then the signature and the confirmation text. The
	 * finished builder is put into infoView.
	 */
	private void initPrintInfo(){
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
		String transName=record.get("name");
		stringBuilder.append(new PrintInfoItem(application)
				.setValue(getPrintLogo()).setIsTitle(true).setRelativeSizeSpanOfValue(1.5f).setScaleXSpanOfValue(0.5f).setIsSameLine(false).create());
		stringBuilder.append("\n");
		stringBuilder
				.append(new PrintInfoItem(application).setTag("商户名").setEngTag("MERCHANT NAME")
						.setValue(application.getApplicationParameter("merchantName")).setScaleXSpanOfValue(1f).setIsSameLine(false).create());
		stringBuilder.append("\n");
		stringBuilder
				.append(new PrintInfoItem(application).setTag("商户编号").setEngTag("MERCHANT NO")
						.setValue(application.getApplicationParameter("merchantId")).create());
		stringBuilder.append("\n");
		stringBuilder
				.append(new PrintInfoItem(application).setTag("终端号").setEngTag("TERMINAL NO")
						.setValue(application.getApplicationParameter("terminalId")).create());
		stringBuilder.append("\n");
		stringBuilder
				.append(new PrintInfoItem(application).setTag("操作员号").setEngTag("OPERATOR NO")
						.setValue(application.getGlobalValue("operator.username")).create());
		stringBuilder.append("\n");
		PrintInfoItem acqPrintInfoItem = new PrintInfoItem(application);
		acqPrintInfoItem.setTag("收单行").setEngTag("ACOUIRER");
		// When acqNameFlag is "true", the first four characters of acqId are looked up with
		// getCodeDescription. For example, acqId "01020000" looks up "0102". A shorter id, or one
		// with no description, prints the raw acqId. An empty or null acqId leaves the value
		// unset.
		if("true".equals(application.getApplicationParameter("acqNameFlag"))){
			String acqId=record.get("acqId");
			if (acqId != null && acqId.length() > 0) {
				String acqName=acqId.length()<4?null:getTransactionContext().getCodeDescription(record.get("acqId").substring(0, 4));
				if(acqName==null){
					acqName=record.get("acqId");
				}
				acqPrintInfoItem.setValue(acqName);
			}
		}else{
			acqPrintInfoItem.setValue(record.get("acqId"));
		}
		stringBuilder.append(acqPrintInfoItem.create());
		stringBuilder.append("\n");
		
		PrintInfoItem issurePrintInfoItem = new PrintInfoItem(application);
		issurePrintInfoItem.setTag("发卡行").setEngTag("ISSUER");
		// Works like the acquirer lookup but checks only for null. An empty issuerId is shorter
		// than four characters, so it falls back to printing the empty string.
		if("true".equals(application.getApplicationParameter("issuerNameFlag"))){
			if(record.get("issuerId")!=null){
				String issuerName=record.get("issuerId").length()<4?null:getTransactionContext().getCodeDescription(record.get("issuerId").substring(0, 4));
				if(issuerName==null){
					issuerName=record.get("issuerId");
				}
				issurePrintInfoItem.setValue(issuerName);
			}
		}else{
			issurePrintInfoItem.setValue(record.get("issuerId"));
		}
		stringBuilder.append(issurePrintInfoItem.create());
		stringBuilder.append("\n");
		
		stringBuilder.append(new PrintInfoItem(application).setTag("卡号").setEngTag("CARD NO")
				.setValue(getCardNo(record)).setScaleXSpanOfValue(1f)
				.setIsSameLine(false).create());
		stringBuilder.append("\n");
		stringBuilder.append(new PrintInfoItem(application).setTag("有效期").setEngTag("EXP DATE")
				.setValue(getExpDate(record)).create());
		stringBuilder.append("\n");
		stringBuilder.append(new PrintInfoItem(application).setTag("交易类别").setEngTag("TRANS TYPE")
				.setValue(getTransName(record)).setScaleXSpanOfValue(1f).setIsSameLine(false).create());
		stringBuilder.append("\n");
		stringBuilder.append(new PrintInfoItem(application).setTag("批次号").setEngTag("BATCH NO")
				.setValue(application.getApplicationParameter("batchNo")).create());
		stringBuilder.append("\n");
		stringBuilder.append(new PrintInfoItem(application).setTag("凭证号").setEngTag("VOUCHER NO")
				.setValue(record.get("trace")).create());
		stringBuilder.append("\n");
		
		String authNo=record.get("authorizationCode");
		if(authNo!=null&&!authNo.isEmpty()){
			stringBuilder.append(new PrintInfoItem(application).setTag("授权码").setEngTag("AUTH NO")
					.setValue(authNo).create());
			stringBuilder.append("\n");
		}
		
		String referenceNo=record.get("referenceNo");
		// Stored globally even when it is null or empty, because the bitmap file name in
		// onWindowFocusChanged reads it. The REFER NO line itself is printed only when the value
		// is non-empty.
		getTransactionContext().setGlobalValue("gReferenceNo", referenceNo);
		if(referenceNo!=null&&!referenceNo.isEmpty()){
			stringBuilder.append(new PrintInfoItem(application).setTag("参考号").setEngTag("REFER NO")
					.setValue(referenceNo).create());
			stringBuilder.append("\n");
		}
		stringBuilder.append(new PrintInfoItem(application).setTag("日期/时间").setEngTag("DATA/TIME")
				.setValue(getTransDate(record)).create());
		stringBuilder.append("\n");
		stringBuilder.append(new PrintInfoItem(application).setTag("物流订单号").setEngTag("ORDER NO")
				.setValue(application.getGlobalValue("depponOrderNo")).create());
		stringBuilder.append("\n");
		stringBuilder.append(new PrintInfoItem(application).setTag("交易金额").setEngTag("AMOUNT")
				.setValue(getAmount(record)).setScaleXSpanOfValue(1f).setIsSameLine(false).create());
		stringBuilder.append("\n");
		
		
		
		//手续费
		String fee=record.get("fee");
		// A non-empty fee adds TIP and TOTAL lines from "fee" and "amount". In that case getAmount
		// shows "realAmount" as the main amount.
		if(fee!=null&&!fee.isEmpty()){
			stringBuilder.append(new PrintInfoItem(application).setTag("小费").setEngTag("TIP")
					.setValue(getDigitAmount(record.get("fee"))).create());
			stringBuilder.append("\n");
			stringBuilder.append(new PrintInfoItem(application).setTag("总计").setEngTag("TOTAL")
					.setValue(getDigitAmount(record.get("amount"))).create());
			stringBuilder.append("\n");
		}

		
		// The value is a bare "\n", so this item ends its own line and no separate newline is
		// added.
		stringBuilder.append(new PrintInfoItem(application).setTag("备注").setEngTag("REFERENCE")
				.setValue("\n").create());
		
		
		//国际卡组织一项特殊打印
		if("2".equals(record.get("cardType"))){
			stringBuilder.append(new PrintInfoItem(application).setTag("国际卡组织")
					.setValue(record.get("cardId")).create());
			stringBuilder.append("\n");
		}
		
		//分期付款
		if(transName.startsWith("分期付款消费")){
			stringBuilder.append(new PrintInfoItem(application).setTag("分期期数")
					.setValue(record.get("installment_period")).create());
			stringBuilder.append("\n");
			stringBuilder.append(new PrintInfoItem(application).setTag("还款币种")
					.setValue(" RMB").create());
			stringBuilder.append("\n");
			
			stringBuilder.append(new PrintInfoItem(application).setTag("首付还款金额")
					.setValue(getDigitAmount(record.get("installment_firstPay"))).create());
			stringBuilder.append("\n");
			
			String payway=record.get("installment_payWay");
			// Only "0" means the fee is paid at once. Any other value, including null, takes the
			// per-period branch with first and each-period fees.
			if("0".equals(payway)){//一次性
				stringBuilder.append(new PrintInfoItem(application).setTag("手续费支付方式")
						.setValue("一次性支付").create());
				stringBuilder.append("\n");
				stringBuilder.append(new PrintInfoItem(application).setTag("持卡人手续费")
						.setValue(getDigitAmount(record.get("installment_firstFee"))).create());
				stringBuilder.append("\n");
			}else{//分期付款
				stringBuilder.append(new PrintInfoItem(application).setTag("手续费支付方式")
						.setValue("分期支付").create());
				stringBuilder.append("\n");
				stringBuilder.append(new PrintInfoItem(application).setTag("首期手续费")
						.setValue(getDigitAmount(record.get("installment_firstFee"))).create());
				stringBuilder.append("\n");
				stringBuilder.append(new PrintInfoItem(application).setTag("每期手续费")
						.setValue(getDigitAmount(record.get("installment_eachFee"))).create());
				stringBuilder.append("\n");
			}

			
			stringBuilder.append(new PrintInfoItem(application).setTag("奖励积分")
					.setValue(getDigitAmount(record.get("installment_bounds"))).create());
			stringBuilder.append("\n");
		}
		
	
		// Names ending in points purchase add the product code, points redeemed, points balance
		// and self-paid amount.
		if(transName.endsWith("积分消费")){
			stringBuilder.append(new PrintInfoItem(application).setTag("商品代码")
					.setValue(record.get("product")).create());
			stringBuilder.append("\n");
			stringBuilder.append(new PrintInfoItem(application).setTag("兑换积分数")
					.setValue(getDigitAmount(record.get("bounds"))).create());
			stringBuilder.append("\n");
			stringBuilder.append(new PrintInfoItem(application).setTag("积分余额")
					.setValue(getDigitAmount(record.get("bounds_balance"))).create());
			stringBuilder.append("\n");
			stringBuilder.append(new PrintInfoItem(application).setTag("自付金金额")
					.setValue(getDigitAmount(record.get("pay_amount"))).create());
			stringBuilder.append("\n");
		}
		
		//撤销
		if (transName.matches("^(消费撤销|手机消费撤销|分期付款消费撤销|预约消费撤销|订购消费撤销|电子现金充值撤销)$")){
			stringBuilder
					.append(new PrintInfoItem(application).setTag("原凭证号")
							.setEngTag("VOUCHER NO")
							.setValue(record.get("oldTrace"))
							.create());
			stringBuilder.append("\n");
		}
		
		
		// Any name ending in pre-authorization completion void prints the original voucher. If
		// present, it also prints the authorizationCode, labelled as the original authorization
		// code.
		if (transName.matches("^(.*预授权完成撤销)$")) {
			stringBuilder
					.append(new PrintInfoItem(application).setTag("原凭证号")
							.setEngTag("VOUCHER NO")
							.setValue(record.get("oldTrace"))
							.create());
			stringBuilder.append("\n");
			
			String authorizationCode = record
					.get("authorizationCode");
			if (authorizationCode != null) {

				stringBuilder.append(new PrintInfoItem(application)
						.setTag("原授权码").setEngTag("AUTH NO")
						.setValue(authorizationCode).create());
				stringBuilder.append("\n");

			}
		}
		
		if (transName.matches("^(发卡行积分消费撤销|联盟积分消费撤销)$")) {
			stringBuilder.append(new PrintInfoItem(application).setTag("原凭证号")
					.setEngTag("VOUCHER NO")
					.setValue(record.get("oldTrace"))
					.create());
			stringBuilder.append("\n");
			stringBuilder.append(new PrintInfoItem(application)
					.setTag("兑换积分数")
					.setValue(getDigitAmount(record.get("bounds")))
					.create());
			stringBuilder.append("\n");
			stringBuilder.append(new PrintInfoItem(application)
					.setTag("自付金金额")
					.setValue(getDigitAmount(record.get("pay_amount")))
					.create());
			stringBuilder.append("\n");
		}
		
		//退货
		if(transName.matches("^(退货|联盟积分退货|订购退货|手机退货|分期退货)$")){
			stringBuilder.append(new PrintInfoItem(application)
					.setTag("原参考号").setEngTag("OLDREFNO")
					.setValue(record.get("remark").substring(0,12)).create());
			stringBuilder.append("\n");
			stringBuilder
					.append(new PrintInfoItem(application)
							.setTag("原交易日期").setEngTag("OLDDATE")
							.setValue(DateUtil.getFormattedDate(record.get("remark").substring(12, 16),"MMdd","MM/dd"))
							.create());
			stringBuilder.append("\n");
		}
		
		// Pre-authorization voids and completion requests print oldAuthorizationCode, and only
		// when it is non-null.
		if (transName.matches("^(.*预授权撤销|.*预授权完成（请求）)$")) {
			String oldauthorizationCode = record
					.get("oldAuthorizationCode");
			if (oldauthorizationCode != null) {

				stringBuilder.append(new PrintInfoItem(application)
						.setTag("原授权码").setEngTag("OLD AUTH NO")
						.setValue(oldauthorizationCode).create());
				stringBuilder.append("\n");

			}
		}
		
		if (transName.matches("^(电子现金现金充值|电子现金指定账户圈存|电子现金非指定账户圈存|电子现金充值撤销|电子现金现金充值)$")) {
			stringBuilder.append(new PrintInfoItem(application)
					.setTag("电子现金余额 RMB ").setValue(getDigitAmount(record.get("balance"))).create());
			stringBuilder.append("\n");
		}
		
		
		String icResult=record.get("icResult");
    	// An electronic-cash purchase with an icResult of TC or ARQC_OFFLINE_TC also prints the
    	// remaining card balance when one was recorded.
    	if(icResult!=null&&icResult.matches("^(TC|ARQC_OFFLINE_TC)$")&&"电子现金消费".equals(transName)){
    		String balance=record.get("balance");
    		if(balance!=null){
    			stringBuilder.append(new PrintInfoItem(application)
    					.setTag("电子现金余额 RMB ").setValue(getDigitAmount(balance)).create());
    			stringBuilder.append("\n");
    		}
    	}
    	
    	// Only a plain purchase prints sign_balance as the available balance, prefixed with "RMB
    	// ".
    	if("消费".equals(transName)){
			String sign_balance=record.get("sign_balance");
			if(sign_balance!=null){
				stringBuilder.append(new PrintInfoItem(application)
				.setTag("可用余额").setValue("RMB "+getDigitAmount(sign_balance)).create());
				stringBuilder.append("\n");
			}
		}
		
		String field55=record.get("field55");
	
		// Chip data from field 55 is printed for every transaction except names starting with
		// mobile. getICValue parses field55 again on each call, and any tag that is missing prints
		// as a null value.
		if (field55 != null&&!transName.matches("^(手机.*)$")) {
			// Any icResult other than ONLINE_TC, including null, prints tag 9F26 labelled TC.
			// ONLINE_TC prints tag "AC" labelled ARQC.
			if (!"ONLINE_TC".equals(icResult)) {
				stringBuilder.append(new PrintInfoItem(application).setTag("TC")
						.setValue(getICValue(field55, "9F26", false)).create());
				stringBuilder.append("\n");
			} else {
				stringBuilder.append(new PrintInfoItem(application).setTag("ARQC")
						.setValue(getICValue(field55, "AC", false)).create());
				stringBuilder.append("\n");

			}
			// No newline follows TVR, so the CSN item, padded with spaces, shares its line. If
			// cardSn is null, AID follows TVR on that same line.
			stringBuilder.append(new PrintInfoItem(application).setTag("TVR")
					.setValue(getICValue(field55, "95", false)).create());
			//卡序列号
			String cardSn=record.get("cardSn");
			if(cardSn!=null){
				stringBuilder.append(new PrintInfoItem(application).setTag("      CSN")
						.setValue(cardSn).create());
				stringBuilder.append("\n");
			}
			
			stringBuilder.append(new PrintInfoItem(application).setTag("AID")
					.setValue(getICValue(field55, "84", false)).create());
			stringBuilder.append("\n");
			// ATC and TSI share one line, and AIP and CVMR below do the same. The leading spaces
			// in the second tag separate them.
			stringBuilder.append(new PrintInfoItem(application).setTag("ATC")
					.setValue(getICValue(field55, "9F36", false)).create());
			stringBuilder.append(new PrintInfoItem(application).setTag("      TSI")
					.setValue(getICValue(field55, "9B", false)).create());
			stringBuilder.append("\n");
			// APP LABEL and APN are read as GBK text. The other tags return their plain value.
			stringBuilder.append(new PrintInfoItem(application).setTag("APP LABEL")
					.setValue(getICValue(field55, "50", true)).create());
			stringBuilder.append("\n");
			stringBuilder.append(new PrintInfoItem(application).setTag("APN")
					.setValue(getICValue(field55, "FF21", true)).create());
			stringBuilder.append("\n");
			//UNPR Number 未预知数
			stringBuilder.append(new PrintInfoItem(application).setTag("UNPR NUM")
					.setValue(getICValue(field55, "9F37", false)).create());
			stringBuilder.append("\n");
			
			stringBuilder.append(new PrintInfoItem(application).setTag("AIP")
					.setValue(getICValue(field55, "82", false)).create());
			stringBuilder.append(new PrintInfoItem(application).setTag("       CVMR")
					.setValue(getICValue(field55, "9F34", false)).create());
			stringBuilder.append("\n");
			
			stringBuilder.append(new PrintInfoItem(application).setTag("IAD")
					.setValue(getICValue(field55, "9F10", false)).create());
			stringBuilder.append("\n");
			
			// 终端性能
			stringBuilder.append(new PrintInfoItem(application).setTag("Term Capa")
					.setValue(getICValue(field55, "9F33", false)).create());
			stringBuilder.append("\n");
			
			// 卡产品标识
			String cardTag=getICValue(field55, "9F63", false);
			// Tag 9F63 is optional: the line is left out when the tag is absent.
			if(cardTag!=null){
				stringBuilder.append(new PrintInfoItem(application).setTag("卡产品标识")
						.setValue(cardTag).create());
				stringBuilder.append("\n");
			}
		} 
		
		// For these two transfer transactions, remark holds the incoming card number.
		if (transName.matches("^(磁条卡账户充值|电子现金非指定账户圈存)$")) {
			stringBuilder.append(new PrintInfoItem(application)
					.setTag("转入卡号")
					.setValue(record.get("remark")).create());
			stringBuilder.append("\n");
		}
		if (transName.matches("^(预约消费|预约消费撤销)$")) {
			stringBuilder.append(new PrintInfoItem(application)
					.setTag("手机号")
					.setValue(StringUtil.mask(
							record.get("phone"), "xxx*xxx")).create());
			stringBuilder.append("\n");
		}

		// Issuer, CUP and acquirer messages each print as a title-styled line, and only when
		// non-empty.
		String issuerMsg = record.get("issuerMsg");
		String cupMsg = record.get("cupMsg");
		String aquMsg=record.get("aquMsg");
		if (issuerMsg != null && !issuerMsg.isEmpty()) {
			stringBuilder.append(new PrintInfoItem(application).setValue(
					issuerMsg).setIsTitle(true).create());
			stringBuilder.append("\n");
		}

		if (cupMsg != null && !cupMsg.isEmpty()) {
			stringBuilder.append(new PrintInfoItem(application).setValue(cupMsg)
					.setIsTitle(true).create());
			stringBuilder.append("\n");
		}
		
		if (aquMsg != null && !aquMsg.isEmpty()) {
			stringBuilder.append(new PrintInfoItem(application).setValue(aquMsg)
					.setIsTitle(true).create());
			stringBuilder.append("\n");
		}
		
		stringBuilder.append(new PrintInfoItem(application).setTag("持卡人签名")
				.setEngTag("CARDHOLDER SIGNATURE").setValue(" ").setRelativeSizeSpanOfTag(0.5f).setRelativeSizeSpanOfValue(0.5f).setScaleXSpanOfTag(1f).setScaleXSpanOfValue(1f).create());
		stringBuilder.append("\n");
		String imagePath=getTransactionContext().getValue("imagePath");
		
		Log.d("Login", "imagePath:"+imagePath);
		// A non-empty imagePath puts the signature image under the signature label. If that file
		// does not exist, getSignValue returns null and nothing is added.
		if(imagePath!=null&&!imagePath.isEmpty()){//签名区域图片信息
			SpannableString spannableStringsign=getSignValue(imagePath);
			if(spannableStringsign!=null){
				stringBuilder.append(spannableStringsign);
			}


		}else{
			// With no signature image, an offline-approved electronic-cash purchase prints the
			// no-signature-needed notice instead.
			if(icResult!=null&&icResult.matches("^(TC|ARQC_OFFLINE_TC)$")&&"电子现金消费".equals(transName)){
				stringBuilder.append(new PrintInfoItem(application)
						.setValue("电子现金免签名").setIsTitle(true).setScaleXSpanOfValue(1f).create());
			}
		}

		stringBuilder.append(new PrintInfoItem(application)
				.setValue("\n-----------------------------------------------").setIsTitle(true).setRelativeSizeSpanOfTag(0.5f).setRelativeSizeSpanOfValue(0.5f).setIsTitle(true).create());
		
		stringBuilder.append("\n");
		stringBuilder.append(new PrintInfoItem(application).setValue(getConfirmInfo()).setIsTitle(true).setRelativeSizeSpanOfTag(0.5f).setRelativeSizeSpanOfValue(0.5f).setScaleXSpanOfTag(1f).setScaleXSpanOfValue(1f).setIsSameLine(false).create());
		stringBuilder.append("\n");
		// Setting the text triggers a new layout. The later focus-change capture relies on the
		// resulting infoView height.
		infoView.setText(stringBuilder);
	}
	
	/**
	 * Null or empty amounts become "" so FieldTypeUtil.getDigitAmount only sees real values.
	 * Optional fields then print blank instead of failing.
	 */
	private String getDigitAmount(String amount){
		if(amount==null||amount.isEmpty()){
			return "";
		}else{
			return FieldTypeUtil.getDigitAmount(amount);
		}
	}
	
	/**
	 * 获取IC的各种字段信息
	 * @param field55 55域数据
	 * @param tag TLV标签
	 * @param isGBKValue 是否按GBK取值
	 * @return 标签对应的值，不存在时为null
	 */
	private String  getICValue(String field55, String tag,boolean isGBKValue){

		// Each call parses the whole field 55 string into a TLV list and returns only the
		// requested tag.
		TLVDataList tlvDataList = TLVDataList.fromBinary(field55);
		if(tlvDataList.contains(tag)){
			if(isGBKValue){
				return tlvDataList.getTLV(tag).getGBKValue();
			}else{
				return tlvDataList.getTLV(tag).getValue();
			}
 		}
		return null;
	}
	
	 
	/**
	 * When isPrintDefaultLogoName is "true", a fixed UnionPay slip title is used. Otherwise the
	 * printLogoName parameter is used. Both are padded with leading spaces, and the caller scales
	 * the value by 1.5 in size and 0.5 in width.
	 */
	private String getPrintLogo() {
		String logoString;
		String isPrintDefaultLogoName=application
			.getApplicationParameter("isPrintDefaultLogoName");
		if("true".equals(isPrintDefaultLogoName)){
			logoString="                    银联POS签购单"; 
		}else{
			logoString= "                 "+application
					.getApplicationParameter("printLogoName");
		}
		return logoString;
	}
	
	/**
	 * Builds the cardholder acknowledgement, then a line made of "LDI-", the terminal name and
	 * "-V" plus gbszVerNoYL, and the merchant-copy label. "(MERCHANT COPY)" is added only when
	 * isPrintEnglish is true.
	 */
	private String getConfirmInfo() {
		String prompt = "本人确认以上交易同意将其记入本卡帐户\n"+"I ACKNOWLEDGE SATISFACTORY RECEIPT OF RELATIVE GOODS/SERVICE\n"+"LDI-"+application
				.getApplicationParameter("terminalName") + "-V"+application
				.getApplicationParameter("gbszVerNoYL")+" 商户存根"+(isPrintEnglish()?"(MERCHANT COPY)":"");
		return prompt;
	}

	/**
	 * Only the exact string "true" turns on English text. A missing parameter counts as false.
	 */
	private boolean isPrintEnglish() {
		String printEnglish = application
				.getApplicationParameter("printEnglish");
		return "true".equals(printEnglish);
	}

	/**
	 * 打印签名信息处理
	 * @param imagePath 签名图片路径
	 * @return 含签名图片的SpannableString，图片不存在时为null
	 */
    private SpannableString getSignValue(String imagePath){
		//1.初始化SpannableString对象
    	SpannableString spannableString = new SpannableString(" ");

		// A missing file gives null, so the caller adds nothing. A file that exists but does not
		// decode still returns the plain " " without an image span.
		File mFile = new File(imagePath);
		if (mFile.exists()) {
	        bitmap=BitmapFactory.decodeFile(imagePath);
	        if(bitmap!=null){
		        // Always scaled to 300×100, whatever the source's aspect ratio. It is stored in
		        // the field so onDestroy can recycle it.
		        bitmap = Bitmap.createScaledBitmap(bitmap, 300, 100, true);
	        	//2.初始化ImageSpan对象
		        ImageSpan span = new ImageSpan(bitmap);
		        //3.设置图片的占位置为字符串" "(一个空字符串的占位位置为1个字符的长度)
		        spannableString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
		}else{
			spannableString=null;
		}
		return spannableString;
    }

	private String getAmount(DBRecord record){
		String amount="";
		String fee = record.get("fee");
		String transName=record.get("name");

		// With a fee, the main line shows "realAmount" and ends in its own newline. The TIP and
		// TOTAL lines added in initPrintInfo carry the rest.
		if(fee!=null&&!fee.isEmpty()){
			amount+="RMB "+getDigitAmount(record.get("realAmount"))+"\n";
		}else{
			amount+="RMB ";
			// When printVoidMinus is "true", names ending in void or refund get a minus sign. For
			// example, a purchase void becomes "RMB -" followed by the amount.
			if("true".equals(application.getApplicationParameter("printVoidMinus"))
					&&(transName.endsWith("撤销")||transName.endsWith("退货"))){
				amount+="-";
			}
			amount+=getDigitAmount(record.get("amount"));
		}
		return amount;
	}
	
	private String getTransName(DBRecord record){
		String transName=record.get("name");
		String engTransName=record.get("engName");
		// Issuer and alliance points purchases, and their voids, print under one shared points
		// name. Names starting with mobile lose those first two characters, so a mobile purchase
		// prints as a purchase.
		if ("发卡行积分消费".equals(transName) || "联盟积分消费".equals(transName)) {
			transName = "积分消费";
		}else if("发卡行积分消费撤销".equals(transName) || "联盟积分消费撤销".equals(transName)){
			transName = "积分消费撤销";
		} else if (transName.startsWith("手机")) {
			transName = transName.substring(2);
		} 
		// With English enabled, engName is appended in brackets. If engName is null, "(null)" is
		// printed.
		if(isPrintEnglish()){
			transName+="("+engTransName+")";
		}
		return transName;
	}
	
	private String getExpDate(DBRecord record){
		// expiredDate is YYMM, so "20" is put in front. For example, "2612" becomes "202612",
		// printed as "2026/12".
		return DateUtil.getFormattedDate("20"+record.get("expiredDate"),"yyyyMM","yyyy/MM");
	}
	
	private String getTransDate(DBRecord record){
		String date=record.get("date");
		String time=record.get("time");
		// The record keeps only MMdd, so the year comes from the clock, not the record. For
		// example, date "0315" and time "143005" give "<current year>/03/15  14:30:05".
		String transDate=DateUtil.getFormattedDate(DateUtil.getCurrentTime("yyyy")+date, "yyyyMMdd", "yyyy/MM/dd")+"  "+DateUtil.getFormattedTime(time, "HHmmss", "HH:mm:ss");
		return transDate;
	}
	
	private String getCardNo(DBRecord record){
		String transName=record.get("name");
		String pan=record.get("pan");
    	if(pan!=null&&!pan.isEmpty()){
    		List<String> nameList = new ArrayList<String>();
    		nameList.add("预授权");
    		nameList.add("手机预授权");
    		nameList.add("离线结算");
    		nameList.add("结算调整");
    		nameList.add("订购预授权");
    		nameList.add("电子现金消费");
    		nameList.add("消费");
    		// Card numbers are masked for every transaction not in this list. Listed names show
    		// the full number, except a plain purchase, which stays masked unless icResult is TC
    		// or ARQC_OFFLINE_TC, compared ignoring case.
    		if(!nameList.contains(transName)){
    			pan=StringUtil.mask(pan,"xxxxxx*xxxx");
    		}else if("消费".equals(transName)){
    			if(!"TC".equalsIgnoreCase(record.get("icResult"))
    				&&!"ARQC_OFFLINE_TC".equalsIgnoreCase(record.get("icResult"))){
    				pan=StringUtil.mask(pan,"xxxxxx*xxxx");
    			}
    		}
    	}else{
    		// A missing or empty PAN prints as sixteen asterisks, and the entry-mode suffix is
    		// still added.
    		pan="****************";
    	}

    	
    	String im_pan=record.get("im_pan");
    	// The entry mode from im_pan adds a suffix after the card number. Codes not listed here
    	// add nothing.
    	if("01".equals(im_pan)){//手输
    		pan+=" /M";
    	}else if("92".equals(im_pan)){//挥卡
    		pan+=" /N";
    	}else if("02".equals(im_pan)){//刷卡
	    		pan+=" /S";
    	}else if("05".equals(im_pan)){//插卡
    		pan+=" /I";
    	}else if("07".equals(im_pan)||"98".equals(im_pan)||"96".equals(im_pan)){//非接
    		pan+=" /C";
    	}
		return pan;
	}
	
	/**
	 * 监听按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// ENTER advances. BACK only shows a toast and returns false without calling super. Every
		// other key goes to the base class.
		if(keyCode==KeyEvent.KEYCODE_ENTER){
			next();
			return true;
		}else if(keyCode==KeyEvent.KEYCODE_BACK){
			ToastUtil.toast("按确认键[ENTER]继续");
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
		
	}

	@Override
	public void onTimeout() {
		// A timeout ends the step exactly as ENTER would.
		next();
	}
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The window type can only be set once the window is attached, so this happens here rather
		// than in onCreate.
		this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
	}
	@Override
	protected void onDestroy() {
		// Frees the signature bitmap's pixels when the activity ends. Clearing the field stops
		// later code from using a recycled bitmap.
		if(bitmap!=null){
			// 回收并且置为null
			bitmap.recycle();
			bitmap = null;
		}
		super.onDestroy();
	}
	
}
