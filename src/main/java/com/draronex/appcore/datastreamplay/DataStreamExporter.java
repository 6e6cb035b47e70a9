/*
 * Buffers diagnostic readings as CSV lines in memory while the machine runs, then writes them to
 * one file when it stops. onStart empties the buffer, resets the clock and opens the target file.
 * record builds a name line and a unit line from the first message of a run, then adds one
 * timestamped row per message. onStop calls export, which joins the lines and writes them in one
 * call, and then closes the handle.
 */
package com.draronex.appcore.datastreamplay;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.LinkedList;

public class DataStreamExporter extends MachineBase {

    /**
     * List of CSV data strings
     */
    public LinkedList<String> datas = new LinkedList<String>();
    /**
     * Comma-separated unit text, with "N/A" for any item that has no unit.
     */
    private String units = "";
    /**
     * Set once the name and unit lines have been added for the current run.
     */
    private boolean addHead = false;
    /**
     * elapsedRealtime counts milliseconds since boot, independent of the calling thread, so the
     * Time column is elapsed time.
     */
    private long startTime = SystemClock.elapsedRealtime();
    private String exportTitle = "";
    /**
     * Opened in onStart and closed in onStop; it stays null if opening fails.
     */
    private RandomAccessFile randomAccessFile;
    /**
     * CSV file save path
     */
    public String exportFile = "";

    /**
     * DataStreamExporter constructor
     *
     * @param sourceFile unused
     * @param exportFile CSV file path
     */
    public DataStreamExporter(String sourceFile, String exportFile) {
        this.exportFile = exportFile;
    }

    @Override
    protected void onStart() throws Exception {
        if (datas != null) datas.clear();
        startTime = SystemClock.elapsedRealtime();
        // A FileNotFoundException is only printed, so start goes on without a file handle.
        try {
            File file = new File(exportFile);
            if (!file.exists()) {
                FileUtils.createFile(file);
                file.createNewFile();
            }
            randomAccessFile = new RandomAccessFile(file, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // The buffered lines are written before the handle is closed.
        export();
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            randomAccessFile = null;
        }
    }

    public void record(CDSMessage cdsMessage) {
        // Messages that arrive outside a run are dropped, and anything still buffered is thrown
        // away.
        if (!isRunning()) {
            if (datas != null) datas.clear();
            return;
        }
        if (cdsMessage == null) {
            return;
        }
        CDSMessage.CDSItem[] items = cdsMessage.items;
        if (null == items || 0 == items.length) {
            return;
        }

        // The header comes from the first message that has items. For example, names "RPM" and
        // "Speed" with units "rpm" and empty give "Time,RPM,Speed," and "ms,rpm,N/A,". A comma
        // inside a name becomes a colon.
        if (!addHead) {
            for (CDSMessage.CDSItem item : items) {
                if (item.name.contains(",")) {
                    item.name = item.name.replaceAll(",",":");
                }
                exportTitle += item.name + ",";
                units += TextUtils.isEmpty(item.unit) ? "N/A," : item.unit + ",";
                addHead = true;
            }
            exportTitle = "Time,"+exportTitle;
            // The list then holds the name line, the unit line and one row per message, in that
            // order.
            datas.add(exportTitle);
            units = "ms,"+units;
            datas.add(units);
        }
        // Each row starts with the milliseconds since onStart, for example "1520,900,N/A," when
        // the second value is empty. Values follow that message's item order, with no check
        // against the header.
        if (addHead) {
            String value = "";
            for (CDSMessage.CDSItem item : items) {
                if (TextUtils.isEmpty(item.value)) {
                    item.value = "N/A";
                }
                value += item.value + ",";
            }
            String line = (SystemClock.elapsedRealtime() - startTime) + "," + value ;
            datas.add(line);
        }


    }

    public void export() {
        // Resets the clock and the header flag so the next run builds a new header.
        startTime = -1;
        addHead = false;
        if (datas == null || datas.size() == 0) {
            return;
        } else {
            Iterator<String> it = datas.iterator();
            // Each line gets a newline, and the trailing comma of every line is kept.
            String text = "";
            while (it.hasNext()) {
                text += it.next() + "\n";
            }
            boolean ret = FileUtils.writeFile(exportFile, text, false, "UTF-8");
            Log.e("CSV文件写入", "写入结果 "+ret);
            // With the list dropped, any later export call returns at the null check.
            datas = null;
            exportFile = null;
            exportTitle = null;
        }
    }
}
