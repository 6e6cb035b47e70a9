/*
 * Appends timestamped lines to a per-day file, named yyMMdd, inside the folder passed to the
 * constructor. ensureLogFile opens or switches to today's file, append writes to whatever file is
 * open, closeLogFile releases it, and removeLogFilesBefore deletes older files by modification
 * time. fileChangeLock guards the open handle and its name across these calls. append is silently
 * dropped while no file is open, so ensureLogFile must run first and again after the date changes.
 */
package com.draronex.diagnostic.fwcom.log;

import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SimpleFileLogger {

    /**
     * Shared by all instances and locked during each format call, because SimpleDateFormat is not
     * thread-safe.
     */
    static SimpleDateFormat TimeFormat = DateTimeUtils.getSimpleDateFormat("HH:mm:ss.SSS");
    static SimpleDateFormat DateFormat = DateTimeUtils.getSimpleDateFormat("yyMMdd");
    private String logRepo;
    private String currentFileName;
    private Object fileChangeLock;
    private RandomAccessFile randomAccessFile;

    public SimpleFileLogger(String logRepo) {
        this.logRepo = logRepo;
        fileChangeLock = new Object();
    }

    /**
     * If today's name equals the open one, returns true without touching the file; if it differs
     * or no file is open, opens today's file.
     */
    public boolean ensureLogFile() {
        String fileName;
        synchronized (DateFormat) {
            fileName = DateFormat.format(new Date());
        }
        if (!TextUtils.isEmpty(currentFileName)) {
            if (!currentFileName.equals(fileName)) {
                return createLogFile(fileName);
            } else {
                return true;
            }
        } else {
            return createLogFile(fileName);
        }
    }

    /**
     * Clears currentFileName, so the next ensureLogFile call reopens a file.
     */
    public void closeLogFile() {
        synchronized (fileChangeLock) {
            try {
                if (this.randomAccessFile != null) {
                    this.randomAccessFile.close();
                    this.randomAccessFile = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.currentFileName = null;
        }
    }

    /**
     * Creates the file if it is missing, closes any previous handle and opens the new one. Returns
     * false if creation or opening fails, leaving currentFileName as it was.
     */
    private boolean createLogFile(String date) {
        synchronized (fileChangeLock) {
            String logFile = logRepo + "/" + date;
            if (!FileUtils.fileExists(logFile)) {
                if (!FileUtils.createFile(logFile)) {
                    return false;
                }
            }

            try {
                if (this.randomAccessFile != null) {
                    this.randomAccessFile.close();
                    this.randomAccessFile = null;
                }
                // Opening in "rw" mode does not truncate, and append seeks to the end, so the
                // earlier lines of a same-day file are kept.
                this.randomAccessFile = new RandomAccessFile(logFile, "rw");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            currentFileName = date;
        }
        return true;
    }

    /**
     * 清除早先的日志
     *
     * @param year  年份
     * @param month 月份
     * @param day   日
     */
    public synchronized void removeLogFilesBefore(int year, int month, int day) {
        // The date is compared as a whole: a file is deleted only if its date is before year,
        // month and day. MONTH is zero-based, so month must be too.
        Calendar ca = Calendar.getInstance();
        //清除早于此时间的日志
        ArrayList<File> files = FileUtils.getListFiles(logRepo, null);
        // Only each file's last-modified date is compared, never its name. For example, within the
        // given year, a file modified in an earlier month is deleted whatever its day.
        for (int i = 0; i < files.size(); ++i) {
            File f = files.get(i);
            ca.setTimeInMillis(f.lastModified());
            if (ca.get(Calendar.YEAR) < year
                    || (ca.get(Calendar.YEAR) == year && (ca.get(Calendar.MONTH) < month
                    || (ca.get(Calendar.MONTH) == month && ca.get(Calendar.DAY_OF_MONTH) < day)))) {
                f.delete();
            }
        }
        files.clear();
    }

    public void append(String text) {
        int length;
        if (!TextUtils.isEmpty(text)) {
            // 15 is the 12-character "HH:mm:ss.SSS" time, a space and "\r\n"; it only sizes the
            // builder.
            length = 15 + text.length();
        } else {
            length = 15;
        }
        StringBuilder builder = new StringBuilder(length);
        synchronized (TimeFormat) {
            builder.append(TimeFormat.format(new Date()));
        }
        builder.append(" ");
        if (!TextUtils.isEmpty(text)) {
            builder.append(text);
        }
        builder.append("\r\n");
        synchronized (fileChangeLock) {
            if (randomAccessFile != null) {
                try {
                    // Seeks to the current length before every write, so each line lands at the
                    // end even though the file was opened at position 0.
                    randomAccessFile.seek(randomAccessFile.length());
                    // Lines are encoded as UTF-8; on an I/O error the exception is printed and the
                    // line is lost.
                    randomAccessFile.write(builder.toString().getBytes("UTF-8"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
