package com.landicorp.android.eptapi.utils;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;

import java.util.List;

/**
 * Has the device service pack and unpack ISO8583 messages described as XML.
 * <p>
 * PACKET_MAKE_PACK: request GBK(xml); reply int result, then on 0 the packet bytes.
 * PACKET_UNPACK: request the packet bytes, GBK(version), int n, n x GBK(application or area,
 * may be null); reply int result, then on 0 GBK(xml). A result carries the field number in bits 8
 * to 15.
 */
public class PacketUtil {

	private PacketUtil() {
	}

	/**
	 * Adds the packet to out when the result is 0.
	 */
	public static int pack(String xml, List<byte[]> out) throws RequestException {
		Parcel in = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			in.writeByteArray(StringUtil.getGBK(xml));
			MasterController.getInstance().request(MasterController.PACKET_MAKE_PACK, in, reply);
			reply.setDataPosition(0);
			int result = reply.dataAvail() >= 4 ? reply.readInt() : -1;
			if (result == 0) {
				out.add(reply.createByteArray());
			}
			return result;
		} finally {
			in.recycle();
			reply.recycle();
		}
	}

	/**
	 * Appends the message's XML to xmlOut when the result is 0.
	 */
	public static int unpack(byte[] data, String version, List<String> appAndArea,
			StringBuilder xmlOut) throws RequestException {
		Parcel in = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			in.writeByteArray(data);
			in.writeByteArray(StringUtil.getGBK(version));
			in.writeInt(appAndArea.size());
			for (String s : appAndArea) {
				in.writeByteArray(StringUtil.getGBK(s));
			}
			MasterController.getInstance().request(MasterController.PACKET_UNPACK, in, reply);
			reply.setDataPosition(0);
			int result = reply.dataAvail() >= 4 ? reply.readInt() : -1;
			if (result == 0) {
				xmlOut.append(StringUtil.fromGBK(reply.createByteArray()));
			}
			return result;
		} finally {
			in.recycle();
			reply.recycle();
		}
	}
}
