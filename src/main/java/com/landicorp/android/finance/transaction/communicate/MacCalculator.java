package com.landicorp.android.finance.transaction.communicate;

/**
 * MAC calculator of ISO8583 packets.
 */
public interface MacCalculator extends BaseMacCalculator<ISO8583Packet>
{
}
