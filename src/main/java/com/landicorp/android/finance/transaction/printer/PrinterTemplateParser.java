/*
 * Turns a print-template XML document into PrinterTemplate trees and registers the declared fonts
 * in the shared NamedFontManager. makeConfig sends template tags to makeTemplate and font-declare
 * tags to makeFontDeclare. makeTemplate sets the template font and flags, then parses each child
 * element with LogicParser, using printerParser for printer-specific tags. The parser keeps
 * currentTemplate and flagEng as state, so append, flush and eng items built while a template's
 * children are parsed are tied to that template and to the last flagEng seen.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicItem;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicParser;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetter;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetterCreator;

import java.io.InputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PrinterTemplateParser extends BaseParser{

	public String getName() {
		return getRootAttribute("name");
	}

	public PrinterTemplateParser(InputStream is) {
		super(is, "Print");
	}
	@Override
	protected Object makeConfig(Element element) throws ParserException{
		String tagName	=	element.getNodeName();
		if(tagName.equals("template"))
			return makeTemplate(element);
		else if(tagName.equals("font-declare")){
			makeFontDeclare(element);
			return null;
		}
			
		return null;
	}
	private PrinterTemplate currentTemplate;
	private LogicValueGetter flagEng;
	/**
	 * A template with a fontName attribute uses a named font from fontGroup; otherwise its font
	 * comes from inline attributes. A template without a name returns null and is dropped, though
	 * any flagEng it set stays in effect for later templates.
	 */
	private PrinterTemplate makeTemplate(Element element) throws ParserException{
		currentTemplate	= 	new PrinterTemplate();
		if(element.hasAttribute("fontName")){
			currentTemplate.setFontGroup(getAttribute(element, "fontGroup"));
			currentTemplate.setFontName(element.getAttribute("fontName"));
		}else
			setFontItemConfig(currentTemplate, element);
		if(element.hasAttribute("flagEng")){
			flagEng	=	LogicValueGetterCreator.create(getAttribute(element, "flagEng"));
		}
		String name 	= 	getAttribute(element, "name");
		if(name==null) return null;
		// currentTemplate has to be set before the children are parsed, because makeAppendItem and
		// makeFlushItem link to it.
		currentTemplate.setSheets(getAttribute(element, "sheets"));
		currentTemplate.setMode(getAttribute(element, "mode"));
		currentTemplate.setName(name);
		NodeList childNodes	=	element.getChildNodes();
		for(int i=0;i<childNodes.getLength();++i){
			Node node	=	childNodes.item(i);
			if(node.getNodeType()!=Node.ELEMENT_NODE) continue;
			// Only element nodes are parsed, so text and comments between tags are skipped; a null
			// item is not added.
			LogicItem childItem 	=	logicParser.parse((Element)childNodes.item(i)	,	printerParser);
			if(childItem!=null)
				currentTemplate.addChild(childItem );
		}
		return currentTemplate;
	}

	private LogicParser	logicParser	=	new LogicParser();
	
	private LogicParser.UnsupportItemParser printerParser	=	new LogicParser.UnsupportItemParser() {
		
		// Maps each printer tag to its builder; an unknown tag gives null, which makeTemplate
		// skips.
		public LogicItem parse(Element element) throws ParserException {
			String tagName	=	element.getTagName();
			if( tagName.equals("text")) 
				return makeTextItem(element);
			else if(tagName.equals("textline"))
				return makeTextLineItem(element);
			else if( tagName.equals("font") ) 
				return makeFontItem(element);
			else if( tagName.equals("notNull") )
				return makeNotNullItem(element);
			else if( tagName.equals("br"))
				return makeBrItem(element);
			else if( tagName.equals("image"))
				return makeImageItem(element);
			else if( tagName.equals("feed"))
				return makeFeedItem(element);
			else if( tagName.equals("eng"))
				return makeEngItem(element);
			else if( tagName.equals("amount"))
				return makeAmountItem(element);
			else if( tagName.equals("number"))
				return makeNumberItem(element);
			else if( tagName.equals("sheet"))
				return makeSheetItem(element);
			else if( tagName.equals("record"))
				return makeRecordItem(element);
			else if( tagName.equals("desc"))
				return makeDescItem(element);	
			else if(tagName.equals("append"))
				return makeAppendItem(element);
			else if(tagName.equals("flush"))
				return makeFlushItem(element);
			else if(tagName.equals("complex-text"))
				return makeComplexTextItem(element);
			return null;
		}
	};
	/**
	 * A font with a name attribute points to a declared font by group and name; otherwise it
	 * carries its own dot, scale and y-space settings.
	 */
	private LogicItem makeFontItem(Element element) throws ParserException{
		FontItem result;
		if( element.hasAttribute("name")){
			NamedFontItem b	=	new NamedFontItem();
			b.setFontGroup(getAttribute(element, "group"));
			b.setFontName(element.getAttribute("name"));
			result	=	b;
		}else{
			FontItem b	= 	new FontItem();
			setFontItemConfig(b, element);
			result	=	b;
		}
		return result;
	}
	private void setFontItemConfig(FontItem item, Element element){
		item.setAscDotFormat(getAttribute(element, "ascDot"));
		item.setAscScaleFormat(getAttribute(element, "ascScale"));
		item.setHzDotFormat(getAttribute(element, "hzDot"));
		item.setHzScaleFormat(getAttribute(element, "hzScale"));
		item.setYSpace(getAttribute(element, "ySpace"));
	}
	private LogicItem makeBrItem(Element element) throws ParserException{
		BreakItem item	=	new BreakItem();
		return item;
	}
	private LogicItem makeSheetItem(Element element) throws ParserException{
		String name  = getAttribute(element, "name") ;
		if(name==null){
			throw new ParserException("sheet需要指定name属性!");
		}
		SheetItem sheetItem	=	new SheetItem();
		sheetItem.setSheetName(name);
		return sheetItem;
	}

	private LogicItem makeRecordItem(Element element) throws ParserException{
		// table and select are set directly and every other attribute becomes a match condition.
		// Example: select="amt" table="t" status="1" gives table t, selection amt and the
		// condition status=1.
		if( !element.hasAttribute("select") ) throw new ParserException("record需要指定select属性!");
		RecordItem record	=	new RecordItem();
		NamedNodeMap attributes = element.getAttributes();
		for(int i=0;i<attributes.getLength();++i){
			String cond	=	attributes.item(i).getNodeName();
			String val	=	attributes.item(i).getNodeValue();
			if(cond.equals("table"))
				record.setTable(val);
			else if(cond.equals("select"))
				record.setSelection(val);
			else
				record.addCondition(cond, val);
		}
		return record;
	}
	private LogicItem makeNotNullItem(Element element) throws ParserException{
		NotNullContainer ret	=	new NotNullContainer();
		ret.setTestTarget(getAttribute(element, "test"));
		return ret;
	}
	
	private LogicItem makeTextItem(Element element) throws ParserException{
		TextItem retItem;
		// A text tag with no attributes cannot hold any formatting, so the plain type is used; the
		// number, amount and desc builders follow the same rule.
		if( !element.hasAttributes() ) retItem	=	new TextItem();
		else retItem	=	new SimpleFormatTextItem();
		configTextItem(retItem, element);
		return retItem;
	}
	
	private LogicItem makeTextLineItem(Element element) throws ParserException{
		TextItem retItem;
		retItem	=	new TextLineItem();
		configTextItem(retItem, element);
		return retItem;
	}
	private LogicItem makeAmountItem(Element element) throws ParserException{
		TextItem retItem;
		if( !element.hasAttributes() ) retItem	=	new AmountItem();
		else retItem	=	new SimpleFormatAmountItem();
		configTextItem(retItem, element);
		return retItem;
	}
	private LogicItem makeNumberItem(Element element) throws ParserException{
		TextItem retItem;
		if( !element.hasAttributes() ) retItem	=	new NumberItem();
		else retItem	=	new SimpleFormatNumberItem();
		configTextItem(retItem, element);
		return retItem;
	}
	private LogicItem makeDescItem(Element element) throws ParserException{
		TextItem retItem;
		if( !element.hasAttributes()) retItem	=	new DescItem();
		else retItem	=	new SimpleFormatDescItem();
		((DescItem)retItem).setDefaultValue(getAttribute(element, "default"));
		configTextItem(retItem, element);
		return retItem;
	}
	private void configTextItem(TextItem item, Element element) throws ParserException{
		// A value attribute takes the place of the element's text content.
		if(element.hasAttribute("value"))
			item.setText(element.getAttribute("value"));
		else
			item.setText(element.getTextContent());
		
		if(item instanceof TextFormatChain)
			configTextFormat((TextFormatChain)item,	element);
	}
	/**
	 * Formats are inserted in a fixed order: fixed length, then mask, filling format and code
	 * scale. By default the mask is inserted after the filling format; maskFirst="false" inserts
	 * it before. Example: len, mask and format together give FixedLength, Filling, Mask, or
	 * FixedLength, Mask, Filling when maskFirst is false.
	 */
	private void configTextFormat(TextFormatChain item,Element element){
		
		String len	=	getAttribute(element,	"len");
		if(len!=null){
			String align	=	getAttribute(element, "align");
			String padding	=	getAttribute(element, "padding");
			FixedLengthFormat format	=	new	FixedLengthFormat();
			
			format.setFixLength(len);
			format.setAlign(align);
			format.setPadding(padding);
			item.insertFormat(format);
		}
		
		// Any value other than exactly "false", including a missing attribute, leaves maskFirst
		// true.
		boolean maskFirst	=	!"false".equals(getAttribute(element, "maskFirst"));
		MaskFormat maskFormat	=	null;
		
		String strMask	=	getAttribute(element, "mask");
		if(strMask!=null){
			maskFormat	=	new	MaskFormat();
			maskFormat.setMask(strMask);
			
			if(	!maskFirst	)	item.insertFormat(maskFormat);
		}
		
		String formatString	=	getAttribute(element, "format");
		if(formatString!=null){
			FillingFormat format	=	new FillingFormat();		
			format.setFormatString(formatString);
			format.setDirection(getAttribute(element, "direction"));
			item.insertFormat(format);
		}
		
		if(maskFirst && maskFormat!=null)
			item.insertFormat(maskFormat);
		
		String code		=	getAttribute(element, "code");
		if(code!=null){
			TextCodeScaleFormat format	=	new	TextCodeScaleFormat();
			format.setScaleType(code);
			item.insertFormat(format);
		}
	}
	
	private LogicItem makeImageItem(Element element) throws ParserException{
		ImageItem item	=	new ImageItem();
		item.setSource(getAttribute(element, "src"));
		item.setOffset(getAttribute(element, "offset"));
		return item;
	}
	private LogicItem makeFeedItem(Element element) throws ParserException{
		// The text must be a bare integer, because Integer.parseInt throws NumberFormatException
		// on anything else, such as surrounding spaces. Example: type="pixel" with 20 feeds 20
		// pixels, while a missing type feeds 20 lines.
		String strMargin	=	element.getTextContent();
		PrinterLogicItem item;
		if("pixel".equals(getAttribute(element, "type")))
			( 	(FeedPixelItem)(item	=	new FeedPixelItem()) 	).setPixel(Integer.parseInt(strMargin));
		else
			( (FeedLineItem)(item	=	new FeedLineItem())).setLine(Integer.parseInt(strMargin));
		return item;
	}
	private LogicItem makeEngItem(Element element) throws ParserException{
		// The wrapped text item is built from this same element, and the flag getter is whatever
		// flagEng the parser holds at this point.
		FlagItem item	=	new FlagItem();
		item.setFlag(flagEng);
		item.addChild(makeTextItem(element));
		return item;
	}
	
	private AppendItem makeAppendItem(Element element) throws ParserException{
		AppendItem retItem	=	new AppendItem();
		retItem.setBufferManager(currentTemplate);
		retItem.setBuffer(getAttribute(element, "buffer"));
		return retItem;
	}
	
	private FlushItem makeFlushItem(Element element) throws ParserException{
		// Marking the template lets print() and cancel know that flush items are present.
		currentTemplate.setHasFlushItem(true);
		FlushItem retItem	=	new FlushItem();
		retItem.setTemplate(currentTemplate);
		retItem.setBuffer(getAttribute(element, "buffer"));
		return retItem;
	}
	
	/**
	 * Every child element is registered as a named font under this element's group.
	 */
	private void makeFontDeclare(Element element) throws ParserException{
		String fontGroup	=	getAttribute(element, "group");
		NodeList clList		=	element.getChildNodes();
		
		for(int i=0;i	<	clList.getLength();	++i){
			Node item	=	clList.item(i);
			if(item.getNodeType()!=Node.ELEMENT_NODE) continue;
			
			makeNamedFont(fontGroup, (Element)item);
		}
	}

	/**
	 * At most one hz and one asc descendant are allowed, and more throws ParserException; when one
	 * is missing, that part of the Format is left unset. The font goes into the NamedFontManager
	 * singleton, so it is visible to templates from any file parsed later.
	 */
	private void makeNamedFont(String fontGroup,Element element){
		String fontName	=	getAttribute(element, "name");
		Printer.Format format	=	new Printer.Format();
		NodeList hzList	=	element.getElementsByTagName("hz");
		if(hzList.getLength()>1)	throw new ParserException("");
		else if(hzList.getLength()==1){
			Element hz	=	(Element)hzList.item(0);
			FontItem.setHzDotFormat(format, getAttribute(hz, "dot"));
			FontItem.setHzScaleFormat(format, getAttribute(hz, "scale"));
		}
		NodeList ascList	=	element.getElementsByTagName("asc");
		if(ascList.getLength()>1)	throw new ParserException("font-decl标签缺少asc子标签");
		else if(ascList.getLength()==1){
			Element ascElement	=	(Element)ascList.item(0);
			FontItem.setAscDotFormat(format, getAttribute(ascElement, "dot"));
			FontItem.setAscScaleFormat(format, getAttribute(ascElement, "scale"));
		}
		NamedFontManager.getInstance().addFont(fontGroup, fontName, format);
	}
	private LogicItem makeComplexTextItem(Element element) throws ParserException{
		// A complex-text tag gets no text; its formats are its only content, so a tag without
		// attributes throws.
		if(!element.hasAttributes()){
			throw new ParserException("无意义的complex-text标签");
		}
		
		ComplexTextItem retItem	=	new ComplexTextItem();
		configTextFormat(retItem, element);
		return retItem;
	}

}
