/*
 * Writes the app's log messages into a rotating set of files in a private "log" directory and can
 * replay them over a serial port. Files are named by an eight-digit hexadecimal id. init continues
 * appending to the highest existing id, and idList tracks the ids on disk in ascending order.
 * onOutput rolls to the next id when the current file passes MAX_SIZE and deletes the oldest file
 * once MAX_LOG_NUM exist. init must run before onOutput, which is synchronized so that rotations
 * and writes from different threads do not interleave.
 */
package com.landicorp.android.unionpay.util;

import android.content.Context;

import com.landicorp.android.eptapi.device.SerialPort;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 应用日志记录
 */
public class LogMsgHandler implements Log.MessageHandler {
    private File logDir;
    private File logFile;
    /**
     * Ids of the log files kept on disk, oldest first; once openWriter has added it, the current
     * file's id is the last entry.
     */
    private ArrayList<Integer> idList;
    private int currentFileId, logCount;
    private FileWriter logWriter;
    /**
     * 300 KB per file and ten files at most, so the directory holds roughly 3 MB.
     */
    private static int MAX_SIZE = 300 * 1024, MAX_LOG_NUM = 10;
    private static LogMsgHandler instance = new LogMsgHandler();

    public static LogMsgHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        logDir = context.getDir("log", Context.MODE_PRIVATE);
        idList = new ArrayList<Integer>();
        // 取最近现有的日志ID
        for (String f : logDir.list()) {
            try {
                // Names that are not hexadecimal numbers are skipped.
                idList.add(Integer.parseInt(f, 16));
            } catch (NumberFormatException ex) {
            }
        }
        if (!idList.isEmpty()) {
            Collections.sort(idList);
            // The highest id becomes current and is removed here because openWriter adds it back.
            currentFileId = idList.remove(idList.size() - 1);
            // At Integer.MAX_VALUE, all files are cleared and numbering restarts at id 1, since
            // incrementing further would overflow.
            if (currentFileId == Integer.MAX_VALUE) {//整一轮流转重置日志
                deleteLogFiles();
            }
        } else {
            currentFileId = 1;
        }
        openWriter(currentFileId);
    }

    private LogMsgHandler() {
        ;
    }

    private void openWriter(int fileId) {
        try {
            if (logWriter != null) {
                logWriter.close();
            }
            logFile = new File(getFilePathById(fileId));
            // Append mode keeps earlier content when init resumes an existing file.
            logWriter = new FileWriter(logFile, true);
            idList.add(fileId);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void reopenWriter() {
        // Removes the current id first, so openWriter's add does not list it twice when the file
        // is recreated.
        idList.remove(Integer.valueOf(currentFileId));
        openWriter(currentFileId);
    }

    private String getFilePathById(int fileId) {
        // Zero-padded upper-case hex, so id 26 becomes "0000001A"; the fixed width makes the
        // string sort in outputLogToSerialPort follow id order.
        return new StringBuilder(logDir.getAbsolutePath()).append("/").append(String.format("%08X", fileId)).toString();
    }

    public void outputLogToSerialPort(String portName) {
        SerialPort port = new SerialPort(portName);
        if (port.open() == 0) {
            port.init(8, 78, 8);
            byte[] buffer = new byte[512];
            File[] files = logDir.listFiles();
            List<String> filePaths = new ArrayList<String>();
            for (File file : files) {
                filePaths.add(file.getAbsolutePath());
            }
            Collections.sort(filePaths);
            try {
                for (String path : filePaths) {
                    BufferedInputStream in = new BufferedInputStream(new FileInputStream(path));
                    try {
                        // The file is sent in chunks of up to 512 bytes, each written with timeout
                        // argument 2000 and followed by a 100 ms pause.
                        while (in.available() > 0) {
                            int len = in.read(buffer);
                            port.write(BytesUtil.subBytes(buffer, 0, len), 2000);
                            try {
                                Thread.sleep(100, 0);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        in.close();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                port.close();
            }
        }
    }

    private void selectNextFile() {
        // With ten ids listed, the first (oldest) file is deleted before the next one opens, which
        // keeps the count at ten.
        if (idList.size() >= MAX_LOG_NUM) {//太多日志删最旧的一个文件
            new File(getFilePathById(idList.remove(0))).delete();
        }
        openWriter(++currentFileId);
    }

    public void deleteLogFiles() {
        for (File f : logDir.listFiles()) {
            f.delete();
        }
        currentFileId = 1;
        idList.clear();
    }

    @Override
    public synchronized int onOutput(int priority, String tag, String msg, Throwable tr) {
        // Priority 2 (level I) messages are kept only when the tag starts with "L2 kern log".
        // Priorities 3 and above are always kept, and 0 and 1 are dropped.
        if (priority == 2 ? tag.startsWith("L2 kern log") : priority >= 3) {
            try {
                // Recreates the file if it was deleted. Size is checked before writing, so a file
                // can end slightly above MAX_SIZE.
                if (!logFile.exists()) {//检查文件是否被删除
                    reopenWriter();
                } else if (logFile.length() > MAX_SIZE) {//检查文件是否超过限制
                    selectNextFile();
                }
                // Each line reads "[dd/HH:mm:ss-L]tag / msg", where L is the level letter.
                logWriter.append('[').append(getCurrentDateTime()).append('-');
                logWriter.append(getLevelName(priority)).append(']');
                logWriter.append(tag).append(" / ").append(msg);
                logWriter.append('\n');
                // Flushing every line keeps the file on disk current for the size check and for
                // serial replay.
                logWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Always returns 0, whether or not the message was written.
        return 0;
    }

    private String getLevelName(int priority) {
        String levelName;
        switch (priority) {
            case 0:
                levelName = "V";
                break;
            case 1:
                levelName = "D";
                break;
            case 2:
                levelName = "I";
                break;
            case 3:
                levelName = "W";
                break;
            case 4:
                levelName = "E";
                break;
            case 5:
                levelName = "F";
                break;
            default:
                // Priorities outside 0 to 5 get an empty level letter.
                levelName = "";
                break;
        }
        return levelName;
    }

    private String getCurrentDateTime() {
        // Only the day of month and the time are recorded, without month or year.
        return new SimpleDateFormat("dd/HH:mm:ss").format(new Date());
    }
}
