/*
 * Turns the child elements of an ISO8583Config XML root into value objects for the loader. Field
 * elements become FieldConfig, application and area become name holders, and version yields
 * nothing. For each field, the type attribute is parsed into a request FieldTypeInfo, and an
 * optional respType into a second, response one. A malformed id, type, align or padding raises
 * ParserException.
 */
package com.landicorp.android.finance.packet;

import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;

import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

class ISO8583ConfigParser extends BaseParser {

	/**
	 * Parsed form of a type string such as "n..99": the base type, the length, whether the length
	 * is variable, and whether it uses the three-dot long form.
	 */
	public static class FieldTypeInfo {
		private int len;
		private boolean isAlignRight;
		private boolean isVarType;
		private boolean isLongVar;
		private String lengthType;

		protected int getLen() {
			return len;
		}

		protected void setLen(int len) {
			this.len = len;
		}

		public boolean isAlignRight() {
			return isAlignRight;
		}

		public void setAlignRight(boolean isAlignRight) {
			this.isAlignRight = isAlignRight;
		}

		public String getLengthType() {
			return lengthType;
		}

		public void setLengthType(String lenthType) {
			this.lengthType = lenthType;
		}

		public boolean isVarType() {
			return isVarType;
		}

		public void setVarType(boolean isVarType) {
			this.isVarType = isVarType;
		}

		public boolean isLongVar() {
			return isLongVar;
		}

		public void setLongVar(boolean isLongVar) {
			this.isLongVar = isLongVar;
		}
	}

	public static class FieldConfig {
		private int id;
		private FieldTypeInfo requestType;
		private FieldTypeInfo responseType;
		private char padding;
		/**
		 * Set only by setPadding, so a field with no padding can be told apart from one padded
		 * with the default char value.
		 */
		private boolean hasPadding;

		public FieldConfig() {
			requestType = new FieldTypeInfo();
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public FieldTypeInfo getRequestTypeInfo() {
			return requestType;
		}

		public void setResponseTypeInfo(FieldTypeInfo typeInfo) {
			responseType = typeInfo;
		}

		public FieldTypeInfo getResponseTypeInfo() {
			return responseType;
		}

		public boolean hasResponseType() {
			return responseType != null;
		}

		public boolean hasPadding() {
			return hasPadding;
		}

		public char getPadding() {
			return padding;
		}

		public void setPadding(char padding) {
			this.hasPadding = true;
			this.padding = padding;
		}

		FieldTypeInfo generateResponseTypeInfo() {
			responseType = new FieldTypeInfo();
			return responseType;
		}
	}

	public static class VersionInfo {
		private String version;

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}
	}

	public static class ApplicationName {
		private String appName;

		public String get() {
			return appName;
		}

		public void set(String appName) {
			this.appName = appName;
		}
	}

	public static class AreaName {
		private String areaName;

		public String get() {
			return areaName;
		}

		public void set(String areaName) {
			this.areaName = areaName;
		}
	}

	public ISO8583ConfigParser(InputStream is) {
		super(is, "ISO8583Config");
	}

	public @Override String getRootAttribute(String name) {
		return super.getRootAttribute(name);
	}

	@Override
	protected Object makeConfig(Element element) throws ParserException {
		if (element.getNodeName().equals("version")) {
			return null;
		} else if (element.getNodeName().equals("field")) {
			return makeField(element);
		} else if (element.getNodeName().equals("application")) {
			ApplicationName applicationName = new ApplicationName();
			applicationName.set(element.getTextContent());
			return applicationName;
		} else if (element.getNodeName().equals("area")) {
			AreaName areaName = new AreaName();
			areaName.set(element.getTextContent());
			return areaName;
		}
		return null;
	}

	private FieldConfig makeField(Element field) {
		FieldConfig fc = new FieldConfig();
		FieldTypeInfo typeInfo = fc.getRequestTypeInfo();

		// id is required and must parse as a decimal int; for example "12" gives 12, while "x1"
		// fails.
		String id = getAttribute(field, "id");
		if (id == null) {
			throw new ParserException("field标签需要配置id属性");
		}
		try {
			fc.setId(Integer.parseInt(id));
		} catch (NumberFormatException e) {
			throw new ParserException("field标签的id属性应为数字，而检测到实际为:" + id);
		}

		String lengthType = getAttribute(field, "type");
		if (lengthType == null) {
			throw new ParserException("field标签需要配置type属性");
		}
		String align = getAttribute(field, "align");
		parseFieldTypeInfo(lengthType, align, typeInfo);

		// A response layout exists only when respType is present; respAlign is read only in that
		// case and is checked by the same rules as align.
		lengthType = getAttribute(field, "respType");
		if (lengthType != null) {
			align = getAttribute(field, "respAlign");
			parseFieldTypeInfo(lengthType, align,
					fc.generateResponseTypeInfo());
		}

		String padding = getAttribute(field, "padding");
		if (padding != null) {
			// padding must be exactly one character; an empty value also fails.
			if (padding.length() != 1) {
				throw new ParserException("padding属性不符合要求!");
			}
			fc.setPadding(padding.charAt(0));
		}

		return fc;
	}

	void parseFieldTypeInfo(String lengthType, String align, FieldTypeInfo typeInfo) {
		String originType = lengthType;
		// Lower-casing lets "N..99" pass, while the original text is kept for the error message.
		lengthType = lengthType.toLowerCase();
		// Accepts a, an, ans, z, b or n, then optionally two or three dots, then a length whose
		// first digit is 1-9, so "n0" and "n..05" fail.
		if (!lengthType.matches("^(a|an|ans|z|b|n)(\\.\\.|\\.\\.\\.)?[1-9][0-9]{0,}$")) {
			throw new ParserException("field标签的type属性不正确，type[" + originType + "]");
		}
		// Splits the checked string into tokens, trying longer alternatives first, so "ans12"
		// yields "ans" and "12" rather than "a". For example, "an...999" yields "an", "..." and
		// "999": type an, variable, long, length 999.
		Matcher matcher = Pattern.compile("(ans|an|a|n|s|z|b|\\.\\.\\.|\\.\\.|[1-9][0-9]{0,})").matcher(lengthType);
		int i = 0;
		while (matcher.find()) {
			// The first token is always the base type, because the check above requires it at the
			// start.
			if (i == 0) {
				typeInfo.setLengthType(matcher.group());
			} else {
				// Two dots mark a variable length and three dots a long variable one; without
				// dots, both flags keep their default of false.
				if (matcher.group().charAt(0) == '.') {
					typeInfo.setVarType(true);
					typeInfo.setLongVar(matcher.group().length() == 3);
				} else {
					typeInfo.setLen(Integer.parseInt(matcher.group()));
				}
			}
			i++;
		}
		// align is case-sensitive: only "right" and "left" pass, and a missing value is allowed.
		if (align != null
				&& !Arrays.asList(new String[] { "right", "left" })
						.contains(align)) {
			throw new ParserException("field标签的align属性不正确， align["
					+ align + "]");
		}
		// Both "left" and a missing align give left alignment.
		typeInfo.setAlignRight("right".equals(align));
	}
}
