/*
 * Computes an 8-byte MAC with the pinpad. All bytes except the last 8 are XORed into one 8-byte
 * block, whose 16-character hex form is split in half. The left half's ASCII bytes go through
 * calcMAC, that result is XORed with the right half's ASCII bytes and put through calcMAC again,
 * and the first 8 hex characters become the MAC. checkMac recomputes it and compares it with the
 * data's tail.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.BytesUtil;

public class ECBMacCaculator implements MacCalculator
{
	private Pinpad pinpad;
	
	public ECBMacCaculator(Pinpad pinpad)
	{
		this.pinpad = pinpad;
	}
	
	public byte[] calculateMac(ISO8583Packet packet, byte[] data)
	{
		byte[] result = null;
		// Returns null when the pinpad will not open or either calcMAC call returns null; after a
		// successful open, every path closes it.
		if(pinpad.open())
		{
			// 除去结尾8字节MAC位后，按8字节分组异或
			byte[] ansis = new byte[8];
			// Byte i is folded into slot i & 7, so with 20 bytes, bytes 0 to 11 are used and bytes
			// 0 and 8 share slot 0.
			for(int i = 0 ;i < data.length - 8; i++)
			{
				ansis[i&7]^=data[i];
			}
			String hex = BytesUtil.bytes2HexString(ansis);
			String left = hex.substring(0,8);
			result = pinpad.calcMAC(0, 108, left.getBytes());
			if(result == null)
			{
				pinpad.close();
				return result;
			}
			String right = hex.substring(8);
			byte[] rights = right.getBytes();
			for(int i = 0; i < 8; i++)
			{
				result[i] ^= rights[i];
			}
			result = pinpad.calcMAC(0, 108, result);
			if(result == null)
			{
				pinpad.close();
				return result;
			}
			hex = BytesUtil.bytes2HexString(result);
			result = hex.substring(0, 8).getBytes();
			pinpad.close();
		}
		return result;
	}
	
	public boolean checkMac(ISO8583Packet packet, byte[] data)
	{
		boolean result = false;
		byte[] mac = calculateMac(packet, data);
		if(mac != null)
		{
			int tailStartIndex = data.length - mac.length;
			for(int i = 0; i < mac.length; i++)
			{
				if(mac[i] != data[i+ tailStartIndex])
				{
					return result;
				}
			}
			result = true;
		}
		return result;
	}
}
