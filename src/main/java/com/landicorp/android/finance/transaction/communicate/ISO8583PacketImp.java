/*
 * Keeps an ISO8583 message as a map from field number to string value, and converts it to and from
 * bytes through an XML form. toXML writes the version, the optional application and area, and the
 * fields in ascending number. toBinary hands that XML to PacketUtil.pack, and fromBinary has
 * PacketUtil.unpack produce XML that fromXML merges into the map. On a pack or unpack failure,
 * lastError keeps the library's code and error holds a message naming the field taken from bits 8
 * to 15 of that code.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.PacketUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ISO8583PacketImp implements ISO8583Packet{
    private String version="1.0";
    private String applicationName;
    private String area;
    /**
     * Keyed by field number. setField replaces any earlier value for the same number, and nothing
     * here checks the number's range.
     */
    private Map<Integer,String> fields;
    private int lastError;
    /**
     * fromBinary sets this before unpacking, so it holds the last received bytes even when
     * unpacking fails.
     */
    private byte[] rawData;
    private byte[] header;

    private String error;
    public ISO8583PacketImp(){
        fields =new HashMap<Integer,String>();
    }

    protected Map<Integer, String> getFields() {
        return fields;
    }

    protected void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    protected void setLastError(int lastError) {
        this.lastError = lastError;
    }

    protected String getApplicationName() {
        return applicationName;
    }

    protected String getAreaName() {
        return area;
    }

    public String getError() {
        return error;
    }
    /**
     * Takes bits 8 to 15: 0x23FF gives 35. Only field numbers up to 255 survive this.
     */
    private int getErrorField(int error){
        return (error>>8)&0xFF;
    }

    /**
     * & is replaced first; replacing it later would turn the & inside the other entities into
     * &amp;amp;.
     */
    private static String escapeXml(String value){
        if(value==null)
            return null;
        return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")
                .replace("\"","&quot;").replace("'","&apos;");
    }
    @Override
    public boolean setField(int fieldIndex, String fieldValue) {
        fields.put(fieldIndex,fieldValue);
        return true;
    }

    @Override
    public String getField(int fieldIndex) {
        return fields.get(fieldIndex);
    }

    @Override
    public boolean setData(String fieldIndex, String fieldValue) {
        // The index string is parsed as decimal, so "039" and "39" reach the same field;
        // non-numeric text throws NumberFormatException.
        return setField(Integer.parseInt(fieldIndex),fieldValue);
    }

    @Override
    public String getData(String fieldIndex) {
        return getField(Integer.parseInt(fieldIndex));
    }

    @Override
    public void removeField(int fieldIndex) {
        fields.remove(fieldIndex);
    }

    @Override
    public String toXML() {
        //组建XML格式
        StringBuilder builder=new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>\n");
        builder.append("<Packet>\n");
        builder.append(String.format("<version>%s</version>\n",version));
        if(applicationName!=null)
            builder.append(String.format("<application>%s</application>\n",applicationName));
        if(area!=null)
            builder.append(String.format("<area>%s</area>\n",area));
        //对域进行排序
        List<Integer> fieldIndexs=new LinkedList<Integer>();
        for(Map.Entry<Integer,String> entry:fields.entrySet()){
            int fieldIndex=entry.getKey();
            fieldIndexs.add(fieldIndex);
        }
        Collections.sort(fieldIndexs);

        for(int fieldIndex:fieldIndexs){
            // A null value is written as the text "null", since escapeXml passes null through to
            // String.format.
            builder.append(String.format("<field id=\"%d\" value=\"%s\"/>\n",fieldIndex,escapeXml(fields.get(fieldIndex))));
        }
        builder.append("</Packet>\n");
        return builder.toString();
    }

    @Override
    public boolean fromXML(String xml) {
        DocumentBuilderFactory docFactory=DocumentBuilderFactory.newInstance();
        //禁止DOCTYPE及外部实体,解析器不支持时忽略
        try{
            // Turning off DOCTYPE here, and entity expansion below, keeps the parser from
            // resolving declared or external entities; a parser without the feature keeps its
            // default.
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
        }
        docFactory.setExpandEntityReferences(false);
        Document doc=null;
        try{
            DocumentBuilder builder=docFactory.newDocumentBuilder();
            doc=builder.parse(new InputSource(new StringReader(xml.toString())));
            Element element=doc.getDocumentElement();
            NodeList list= element.getElementsByTagName("field");
            for(int i=0;i<list.getLength();i++) {
                Element e=(Element) list.item(i);
                String fieldIndex=e.getAttribute("id");
                String fieldValue=e.getAttribute("value");
                if (fieldIndex == null || fieldValue == null)
                    return false;
                setField(Integer.parseInt(fieldIndex), fieldValue);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return false;
        } catch (SAXException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public byte[] toBinary() {
        byte[] bytes=null;
        List<byte[]> binaryPacket=new ArrayList<byte[]>();
        try {
            // On success the packed message is the first buffer PacketUtil puts in the list.
            int result= PacketUtil.pack(toXML(),binaryPacket);
            // lastError is set even on success, to 0. A RequestException returns null without
            // updating lastError or the message.
            setLastError(result);
            if(result!=0) {
                setPackError(result);
                return null;
            }
        } catch (RequestException e) {
            e.printStackTrace();
            return null;
        }
        bytes=binaryPacket.get(0);
        return bytes;
    }

    @Override
    public boolean fromBinary(byte[] bytes) {
        rawData = bytes;
        try {
            ArrayList<String> strArea=new ArrayList<String>();
            StringBuilder xml=new StringBuilder();
            // The application name and area set on this packet are passed to the unpacker, in that
            // order.
            strArea.add(applicationName);
            strArea.add(area);
            int result= PacketUtil.unpack(bytes, version, strArea, xml);
            setLastError(result);
            if(result!=0) {
                setUnPackError(result);
                return false;
            }
            // If the XML step fails, the method returns false with lastError still 0 and no
            // message set.
            if(!fromXML(xml.toString()))
                return false;
        } catch (RequestException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void clear() {
        fields.clear();
    }

    @Override
    public void setApplicationName(String organization) {
        this.applicationName=organization;
    }

    @Override
    public void setArea(String area) {
        this.area=area;
    }

    @Override
    public int getLastError() {
        return lastError;
    }

    @Override
    public byte[] getRawData() {
        return rawData;
    }

    @Override
    public byte[] getHeader() {
        return header;
    }

    @Override
    public void setHeader(byte[] header) {
        this.header = header;
    }

    /**
     * Both messages read the same code layout, naming a pack or unpack failure and the field
     * number from bits 8 to 15.
     */
    protected void setPackError(int error){
        this.error="打包失败, 域["+getErrorField(error)+"]错误";
    }
    protected void setUnPackError(int error){
        this.error="解包失败, 域["+getErrorField(error)+"]错误";
    }
}
