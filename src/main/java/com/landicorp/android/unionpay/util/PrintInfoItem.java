/*
 * Builds one styled receipt line. Setters return this so calls can be chained. create() joins the
 * tag, an optional English tag and the value as "tag(eng) : value", or uses only the value for a
 * title. It then applies size and horizontal-scale spans separately to the label part and to the
 * value part. The English tag appears only when the printEnglish application parameter is exactly
 * "true".
 */
package com.landicorp.android.unionpay.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;

import com.landicorp.android.unionpay.UnionPayApplication;

/**
 * 打印信息构造类
 */
public class PrintInfoItem {
	/**
	 * Used only by create() to read the printEnglish parameter.
	 */
	private UnionPayApplication application;

	private String tag; // 打印显示名
	private String engTag; // 打印显示名英文
	private String value; // 打印内容
	private float relativeSizeSpanOfValue = 1.0f; // 相对字体值
	/**
	 * Both scale defaults are 0.5, so unless a setter passes 1.0f, create() compresses text to
	 * half width.
	 */
	private float scaleXSpanOfValue = 0.5f; // 值字体缩放
	private float relativeSizeSpanOfTag = 1.0f; // 相对字体tag
	private float scaleXSpanOfTag = 0.5f; // 标签字体缩放
	private boolean isSameLine = true; // 值是否与标签同一行
	private boolean isTitle = false; // 是否为标题
	
	/**
	 * 构造方法
	 * @param application 
	 */
	public PrintInfoItem(UnionPayApplication application) {
		this.application = application;
	}

	/**
	 * 设置标签
	 * @param tag
	 * @return 打印信息
	 */
	public PrintInfoItem setTag(String tag) {
		this.tag = tag;
		return this;
	}

	/**
	 * 设置英文标签
	 * @param engTag
	 * @return 打印信息
	 */
	public PrintInfoItem setEngTag(String engTag) {
		this.engTag = engTag;
		return this;
	}

	/**
	 * 设置值
	 * @param value
	 * @return 打印信息
	 */
	public PrintInfoItem setValue(String value) {
		this.value = value;
		return this;
	}

	/**
	 * 设置标题
	 * @param isTitle
	 * @return 打印信息
	 */
	public PrintInfoItem setIsTitle(boolean isTitle) {
		this.isTitle = isTitle;
		return this;
	}
	
	/**
	 * 设置相对字体值
	 * @param relativeSizeSpanOfValue
	 * @return 打印信息
	 */
	public PrintInfoItem setRelativeSizeSpanOfValue(float relativeSizeSpanOfValue) {
		this.relativeSizeSpanOfValue = relativeSizeSpanOfValue;
		return this;
	}
	
	/**
	 * 设置相对字体标签
	 * @param relativeSizeSpanOfTag
	 * @return 打印信息
	 */
	public PrintInfoItem setRelativeSizeSpanOfTag(
			float relativeSizeSpanOfTag) {
		this.relativeSizeSpanOfTag = relativeSizeSpanOfTag;
		return this;
	}
	
	/**
	 * 设置值字体缩放
	 * @param scaleXSpanOfValue
	 * @return 打印信息
	 */
	public PrintInfoItem setScaleXSpanOfValue(float scaleXSpanOfValue) {
		this.scaleXSpanOfValue = scaleXSpanOfValue;
		return this;
	}
	
	/**
	 * 设置标签字体缩放
	 * @param scaleXSpanOfTag
	 * @return 打印信息
	 */
	public PrintInfoItem setScaleXSpanOfTag(
			float scaleXSpanOfTag) {
		this.scaleXSpanOfTag = scaleXSpanOfTag;
		return this;
	}

	/**
	 * 是否在同一行
	 * @param isSameLine
	 * @return 打印信息
	 */
	public PrintInfoItem setIsSameLine(boolean isSameLine) {
		this.isSameLine = isSameLine;
		return this;
	}
	
	/**
	 * 创建打印信息
	 * @return 可修饰风格的打印字体
	 */
	public SpannableString create() {
		// create() writes normalised empty strings back into the fields; a title keeps a null tag
		// because its text never uses the tag.
		if (value == null || value.isEmpty()) {
			value = "";
		}
		if ((tag == null || tag.isEmpty()) && !isTitle) {
			tag = "";
		}

		String text;
		if (!isTitle) {
			text = tag;
			if (engTag != null && !engTag.isEmpty() && "true".equals(application.getApplicationParameter("printEnglish"))) {
				text += "(" + engTag +")";
			}
			// Example: tag "金额", engTag "AMOUNT", value "1.00", English on, same line gives
			// "金额(AMOUNT) : 1.00"; with isSameLine false, the newline after the colon belongs to
			// the label part.
			text += " : " + (isSameLine ? "" : "\n") + value;
		} else {
			text = value;
		}
		SpannableString pSpannableString = new SpannableString(text);
		// A span is added only when its factor differs from exactly 1.0f.
		if (relativeSizeSpanOfTag != 1.0f) {
			// The label part is everything before the value, 0 to text.length() - value.length();
			// in the example that is 17 - 4 = 13, and for a title the range is empty.
			pSpannableString.setSpan(new RelativeSizeSpan(relativeSizeSpanOfTag),
					0, text.length() - value.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (relativeSizeSpanOfValue != 1.0f) {
			pSpannableString.setSpan(
					new RelativeSizeSpan(relativeSizeSpanOfValue),
					text.length() - value.length(), text.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (scaleXSpanOfTag != 1.0f) {
			pSpannableString.setSpan(new ScaleXSpan((float) scaleXSpanOfTag), 0,
					text.length() - value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (scaleXSpanOfValue != 1.0f) {
			pSpannableString.setSpan(new ScaleXSpan((float) scaleXSpanOfValue),
					text.length() - value.length(), text.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return pSpannableString;
	}
}
