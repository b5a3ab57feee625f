/*
 * Builds one POS status string from a fixed, ordered list of entries, each written as its id
 * followed by its value, and stores the result under "posStatus". Most values are comm-area or
 * persisted settings read when the list is built, and each entry's format override shapes them
 * into a fixed form such as "1"/"0" or a padded field. Three entries instead override getValue to
 * probe the pin pad, the printer or the modem while the string is being assembled. Entry 51 also
 * writes the current time under "lastGetStatusTime".
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.communicate.ModemDevice;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class GetPosStatus {

    /**
     * One status entry. toString emits id followed by format(getValue()), so subclasses override
     * getValue for live readings or format for width and encoding rules.
     */
    class StatusInfo {

        private String id;
        private String value;

        public StatusInfo(int id, String value) {
            // An int id is zero-padded to two digits, so 5 becomes "05".
            this.id = String.format("%02d", id);
            this.value = value;
        }

        public StatusInfo(String id) {
            this.id = id;
        }

        public StatusInfo(String id, String value) {
            this.id = id;
            this.value = value;
        }

        public String getValue() {
            // A missing setting becomes "", so the format overrides below never receive null.
            return this.value == null ? "" : this.value;
        }

        @Override
        public String toString() {
            return this.id + format(getValue());
        }

        public String format(String value) {
            return value;
        }

    }

    public String execute(final TransactionContext context) {

        List<StatusInfo> allStatus = Arrays.asList(new StatusInfo[]{

                new StatusInfo("01") { // 密码键盘是否正常

                    @Override
                    public String getValue() {
                        // If the pin pad is closed, it is opened only to test it and then closed
                        // again; if it was already open, it is left as it is and reported as "1".
                        if (!context.getPinpad().isOpen()) {
                            if (!context.getPinpad().open()) {
                                return "0";
                            }
                            context.getPinpad().close();
                        }
                        return "1";
                    }

                },
                new StatusInfo("02", "1"), // 磁卡设备是否正常 ?
                new StatusInfo("03", "1"), // 非接设备是否正常 ?
                new StatusInfo("04") { // 打印是否正常

                    @Override
                    public String getValue() {
                        try {
                            // A printer status of 0 gives "1" and any other status gives "0"; a
                            // RequestException is printed and still reported as "1".
                            return (Printer.getInstance().getStatus() == 0) ? "1"
                                    : "0";
                        } catch (RequestException e) {
                            e.printStackTrace();
                        }

                        return "1";
                    }
                },

                new StatusInfo("05", "1"), // EVM是否正常 ?

                new StatusInfo("11", "60"), // 提示屏保倒计时
                new StatusInfo("12", context.getAreaValue("comm",
                        "timeout")) { // 通讯超时时间
                    @Override
                    public String format(String value) {
                        // Longer than two characters gives "99"; otherwise the value is padded
                        // with '0' to two characters.
                        return value.length() > 2 ? "99" : FieldTypeUtil
                                .addPadding(value, false, '0', 2);
                    }
                },
                new StatusInfo("13", context.getAreaValue("comm",
                        "modem.recallTimes")) { // Modem拨号参数重复次数
                    @Override
                    public String format(String value) {
                        // Anything but a single character, including an empty setting, becomes
                        // "3".
                        return value.length() != 1 ? "3" : value;
                    }
                },
                new StatusInfo("14", context.getAreaValue("comm",
                        "modem.phone1")) { // 第一拨号号码
                    @Override
                    public String format(String value) {
                        // Padded with spaces to 14 characters, as are the other dial numbers
                        // below.
                        return FieldTypeUtil.addPadding(value, true, ' ', 14);
                    }
                },
                new StatusInfo("15", context.getAreaValue("comm",
                        "modem.phone2")) { // 第二拨号号码
                    @Override
                    public String format(String value) {
                        return FieldTypeUtil.addPadding(value, true, ' ', 14);
                    }
                },
                new StatusInfo("16", context.getAreaValue("comm",
                        "modem.phone3")) { // 第三拨号号码
                    @Override
                    public String format(String value) {
                        return FieldTypeUtil.addPadding(value, true, ' ', 14);
                    }
                },
                new StatusInfo("17", context.getAreaValue("comm",
                        "managePhone")) { // 管理号码
                    @Override
                    public String format(String value) {
                        return FieldTypeUtil.addPadding(value, true, ' ', 14);
                    }
                },
                new StatusInfo("18", context.getPersistenceValue("fee")) { // 是否启用小费交易
                    @Override
                    public String format(String value) {
                        // Only the exact string "true" yields "1"; an empty or missing setting
                        // yields "0".
                        return "true".equals(value) ? "1" : "0";
                    }
                },
                new StatusInfo("19", context.getPersistenceValue("feeRate")) { // 小费百分比率
                    @Override
                    public String format(String value) {
                        return value.length() > 2 ? "99" : FieldTypeUtil
                                .addPadding(value, false, '0', 2);
                    }
                },
                new StatusInfo("20", context.getPersistenceValue("handInput")) { // 是否启用卡号手输
                    @Override
                    public String format(String value) {
                        return "true".equals(value) ? "1" : "0";
                    }
                },
                new StatusInfo("21", context.getPersistenceValue("autoLogout")) { // 是否开启自动退出
                    @Override
                    public String format(String value) {
                        return "true".equals(value) ? "1" : "0";
                    }
                },
                new StatusInfo("23", context.getPersistenceValue("reversalMaxTimes")) { // 最大冲正次数
                    @Override
                    public String format(String value) {
                        // A value of two or more characters is capped to "9", and an empty one
                        // becomes "0".
                        if (value.length() > 1)
                            value = "9";
                        else if (value.isEmpty())
                            value = "0";
                        return value;
                    }
                },
                new StatusInfo("25", context.getPersistenceValue("pinpad.mainkeyIndex")) { // 主密钥序号 ( 0->9)
                    @Override
                    public String format(String value) {
                        // The stored index is one-based and the output is zero-based: "1" gives
                        // "0", and "11" gives "10", which is capped to "9". "0" gives "-1", which
                        // also becomes "9". Empty gives "0"; another non-numeric value makes
                        // parseInt throw.
                        value = value.isEmpty() ? "" : String.format("%d", Integer.parseInt(value) - 1);
                        return value.length() > 1 ? "9"
                                : value.isEmpty() ? "0" : value;
                    }
                },

                new StatusInfo("27", "10"), // 主密钥分散等级 ( 0->9)
                new StatusInfo("51") { // 距上次获取状态天数、拨号总次数及拨号成功率
                    @Override
                    public String getValue() {
                        // Concatenates three fixed-width parts, 4 + 5 + 3 characters, to give a
                        // 12-character value.
                        return getPastTime() + getTotalDialCount()
                                + getDialSuccessRate();
                    }

                    private String getPastTime() {
                        // When a persisted time exists, the new time is written with setValue, not
                        // as a persistence value. Elapsed milliseconds are divided by 86,400,000
                        // and truncated, so 2 days 5 hours gives "0002". A missing time, a
                        // negative difference or more than 9999 days gives "0000"; a non-numeric
                        // stored time makes parseLong throw.
                        String lastTime = context
                                .getPersistenceValue("lastGetStatusTime");
                        if (lastTime != null) {
                            long nowTime = (new Date()).getTime();
                            context.setValue("lastGetStatusTime",
                                    String.valueOf(nowTime));
                            long pastTime = (new Date()).getTime()
                                    - Long.parseLong(lastTime);
                            if (pastTime >= 0) {
                                pastTime /= 24 * 60 * 60 * 1000; // 毫秒->天
                                return (pastTime > 9999) ? "0000" : String
                                        .format("%04d", pastTime);
                            }
                        }
                        return "0000";
                    }

                    private String getTotalDialCount() {
                        // Zero-padded to five digits; a total of 100000 or more formats to six
                        // characters and is replaced by "99999".
                        String count = String.format("%05d",
                                ModemDevice.getInstance().getTotalDialCount());
                        return (count.length() > 5) ? "99999" : count;
                    }

                    private String getDialSuccessRate() {
                        int totalDialCount = ModemDevice.getInstance()
                                .getTotalDialCount();
                        int successDialCount = ModemDevice.getInstance()
                                .getSuccessDialCount();
                        // Reported as a rounded percentage in three digits: 7 successes out of 9
                        // gives 77.78, which becomes "078", and 9 of 9 gives "100". A zero total
                        // or zero successes gives "000", which also avoids dividing by zero.
                        return (totalDialCount == 0 || successDialCount == 0) ? "000"
                                : String.format("%03.0f", successDialCount
                                / (float) totalDialCount * 100);
                    }

                }

        });

        StringBuilder posStatusInfo = new StringBuilder();
        // Appending calls toString on each entry, so the live probes in entries 01, 04 and 51 run
        // here, in list order.
        for (StatusInfo status : allStatus) {
            posStatusInfo.append(status);
        }

        context.setValue("posStatus", posStatusInfo.toString());
        return "success";

    }

}
