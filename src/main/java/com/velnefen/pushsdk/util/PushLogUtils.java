/*
 * Static logging helpers that send each message to the Android log under one tag when sDebug is
 * on, and would also append it to a daily file when sSaveLog is on. File output goes log2File,
 * then saveFile, where creating a new day's file first runs handleLog to prune old files. The file
 * path holds only while external storage is mounted. sSaveLog starts false and setSaveLog ignores
 * its argument, so only the Android log is written.
 */
package com.velnefen.pushsdk.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Push sdk 日志
 */

public class PushLogUtils {
    private static String sTag = "PushSDK";
    private static boolean sDebug = true;
    private static boolean sSaveLog = false;

    private static String sLogLock = "";

    /**
     * 日志
     *
     * @param msg
     */
    public static void v(String msg) {
        if (sDebug) {
            Log.v(sTag, msg);
            if (sSaveLog) {
                log2File(msg);
            }
        }
    }

    /**
     * 日志
     *
     * @param msg
     */
    public static void d(String msg) {
        if (sDebug) {
            Log.d(sTag, msg);
            if (sSaveLog) {
                log2File(msg);
            }
        }
    }

    /**
     * 日志
     *
     * @param msg
     */
    public static void i(String msg) {
        if (sDebug) {
            Log.i(sTag, msg);
            if (sSaveLog) {
                log2File(msg);
            }
        }
    }

    /**
     * 日志
     *
     * @param msg
     */
    public static void w(String msg) {
        if (sDebug) {
            Log.w(sTag, msg);
            if (sSaveLog) {
                log2File(msg);
            }
        }
    }

    /**
     * 日志
     *
     * @param tr
     */
    public static void w(Throwable tr) {
        if (sDebug) {
            Log.w(sTag, "", tr);
            if (null != tr && sSaveLog) {
                log2File(tr.getMessage());
            }
        }
    }

    /**
     * 日志
     *
     * @param msg
     * @param tr
     */
    public static void w(String msg, Throwable tr) {
        // A null msg skips this overload entirely, unlike e(String, Throwable), which logs
        // whatever it gets.
        if (sDebug && null != msg) {
            Log.w(sTag, msg, tr);
            if (sSaveLog) {
                if (null != tr) {
                    log2File(msg + "\n" + tr.getMessage());
                } else {
                    log2File(msg);
                }
            }
        }
    }

    /**
     * 日志
     *
     * @param msg
     */
    public static void e(String msg) {
        if (sDebug) {
            Log.e(sTag, msg);
            if (sSaveLog) {
                log2File(msg);
            }
        }
    }

    /**
     * 日志
     *
     * @param tr
     */
    public static void e(Throwable tr) {
        if (sDebug) {
            Log.e(sTag, "", tr);
            if (null != tr && sSaveLog) {
                log2File(tr.getMessage());
            }
        }
    }

    /**
     * 日志
     *
     * @param msg
     * @param tr
     */
    public static void e(String msg, Throwable tr) {
        if (sDebug) {
            Log.e(sTag, msg, tr);
            if (sSaveLog) {
                if (null != tr) {
                    log2File(msg + "\n" + tr.getMessage());
                } else {
                    log2File(msg);
                }
            }
        }
    }


    private static void log2File(String log) {
        // Serializes directory creation, cleanup and appends, so concurrent callers do not
        // interleave writes to the same daily file.
        synchronized (sLogLock) {
            String path = getLogDir();
            if (null == path) {
                return;
            }

            File pathFile = new File(path);
            if (!pathFile.exists() || !pathFile.isDirectory()) {
                pathFile.mkdirs();
            }

            // The file name is the day as yyyyMMdd, eight characters, so every message on one day
            // goes to one file, and handleLog can recognise log files by length.
            String file = formatTime(System.currentTimeMillis(), "yyyyMMdd");
            File f = new File(path + file);
            saveFile(log, f);
        }
    }

    private static void saveFile(String str, File file) {
        FileWriter writer = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
                // Cleanup runs only when a new daily file is created, so at most once per day.
                // Today's file has a valid eight-character name and is less than seven days old,
                // so the cleanup keeps it.
                handleLog();
            }
            // The true flag opens the file in append mode, so earlier lines of the day are kept;
            // each line is prefixed with a date and seconds timestamp.
            writer = new FileWriter(file, true);
            writer.write(formatTime(System.currentTimeMillis(), "yyyyMMdd HH:mm:ss") + "  " + str + "\n");
        } catch (IOException e) {
            Log.e(sTag, "", e);
        } finally {
            if (null != writer) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    Log.e(sTag, "", e);
                }
            }
        }
    }

    //按时间清理
    private static void handleLog() {
        String logDir = getLogDir();
        if (null == logDir) {
            return;
        }

        File f = new File(logDir);
        if (f.exists() && f.isDirectory()) {
            File[] files = f.listFiles();
            if (null == files) {
                return;
            }

            for (File file : files) {
                //名字非法的文件也删除
                String name = file.getName();
                // Any name whose length is not eight is deleted without parsing, for example a
                // seven-character name.
                if (null == name || 8 != name.length()) {
                    file.delete();
                } else {
                    Date date = parseTime(name, "yyyyMMdd");
                    // An eight-character name that fails to parse gives null and the file is kept.
                    if (null != date) {
                        long time = date.getTime();
                        // 7 * 24 * 3600 * 1000L is 604,800,000 ms, so a file whose date is seven
                        // or more days before now is deleted. The L on the last factor makes the
                        // whole product long.
                        if (0 == time || System.currentTimeMillis() - time >= 7 * 24 * 3600 * 1000L) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    private static String getLogDir() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        // Returns null when external storage is not mounted, and each caller then skips file work.
        // The trailing slash lets log2File append the file name directly.
        if (sdCardExist) {
            return Environment.getExternalStorageDirectory() + "/.Log/" + Constants.PUSH_PKG + "/sdklog/";
        } else {
            return null;
        }
    }

    private static String formatTime(long time, String template) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe and these helpers
        // may run from several threads.
        SimpleDateFormat format = new SimpleDateFormat(template, Locale.CHINA);
        return format.format(new Date(time));
    }

    private static Date parseTime(String time, String template) {
        SimpleDateFormat format = new SimpleDateFormat(template, Locale.CHINA);
        try {
            return format.parse(time);
        } catch (ParseException e) {
            Log.e(sTag, "", e);
            return null;
        }
    }

    public static void setTag(String tag) {
        sTag = tag;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void setSaveLog(boolean save) {
        //日志文件保存始终关闭
    }
}
