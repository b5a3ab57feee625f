/*
 * Maps a numeric printer status code to a Chinese description for display. Code 242 is the only
 * one whose text depends on terminal state.
 */
package com.landicorp.android.unionpay.util;

import com.landicorp.android.unionpay.setup.TerminalInfo;

public class GetPrinterErrorDescriptionUtil {
    public static String getPrinterErrorDescription(int result1) {
        String info;
        switch (result1) {
            case 224:
                info = "打印头抬起*(自助热敏打印机特有返回值)";
                break;
            case 225:
                info = "低压保护";
                break;
            case 227:
                info = "低温保护或AD出错*(自助热敏打印机特有返回值)";
                break;
            case 230:
                info = "打印机电源处于打开状态";
                break;
            case 238:
                info = "卡纸";
                break;
            case 240:
                info = "缺纸，不能打印";
                break;
            case 242:
                // The hardware error text is used when TerminalInfo reports an inner printer;
                // otherwise the text asks the user to check and reinitialise the printer.
                info = TerminalInfo.getInstance().hasInnerPrinter() ? "硬件错误" : "请检查打印机，稍后重试或重新初始化";
                break;
            case 243:
                info = "打印头过热";
                break;
            case 244:
                info = "纸张将要用尽，还允许打印*(单步进针打特有返回值)";
                break;
            case 245:
                info = "缓冲模式下所操作的位置超出范围";
                break;
            case 246:
                info = "没有找到黑标";
                break;
            case 247:
                info = "打印机处于忙状态";
                break;
            case 248:
                info = "黑标探测器检测到黑色信号";
                break;
            case 251:
                info = "打印机芯故障(过快或者过慢)";
                break;
            case 252:
                info = "自动定位没有找到对齐位置,纸张回到原来位置";
                break;
            case 253:
                info = "打印机未就绪";
                break;
            // Any unlisted value, zero and negatives included, gets the unknown-error text, so the
            // method never returns null.
            default:
                info = "未知错误";
                break;
        }

        return info;
    }
}
