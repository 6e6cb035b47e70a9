/*
 * Shows a device information screen as a list of name and value rows. Init collects the values
 * from Settings.System keys, /proc/meminfo, file system statistics, display metrics, a system
 * property and package info, then binds them through a CommonAdapter. BaseActivity runs OnCreate,
 * which sets the layout and finds the list, before Init, so lv_list is ready when the adapter is
 * attached.
 */
package com.draronex.xsettings.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ListView;

import com.draronex.xsettings.R;
import com.draronex.xsettings.adapter.CommonAdapter;
import com.draronex.xsettings.adapter.ViewHolder;
import com.draronex.xsettings.common.AboutModel;
import com.draronex.xsettings.common.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class AboutActivity extends BaseActivity {
    ListView  lv_list = null;

    @Override
    protected void OnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about);
        lv_list = findViewById(R.id.lv_list);
        setTitle(GetString(R.string.lab_text_about));
    }

    @Override
    protected void Init() {
        ArrayList<AboutModel> list = new ArrayList<>();
        AboutModel temp = new AboutModel();
        temp.Name = getString(R.string.devicename);
        temp.attr = getModel();
        list.add(temp);
        temp = new AboutModel();
        temp.Name = getString(R.string.serialnumber);
        temp.attr = getSerialNo();
        list.add(temp);
        temp = new AboutModel();
        temp.Name = getString(R.string.storage);
        // The value comes from getTotalRam, the first /proc/meminfo figure rounded up to whole
        // gigabytes.
        temp.attr = getTotalRam();
        list.add(temp);
        temp = new AboutModel();
        temp.Name = getString(R.string.spaceavailable);
        temp.attr = getAvailableInternalMemorySize();
        list.add(temp);
        // This row is added only when /diagnose/Draronex exists and reports free space above zero.
        long Hide_Size =getHideSize();
        if (Hide_Size >0 ){
            temp = new AboutModel();
            temp.Name = getString(R.string.hide_size);
            temp.attr = Byte2HumanString(Hide_Size) ;
            list.add(temp);
        }
        temp = new AboutModel();
        temp.Name = getString(R.string.resolution_ratio);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width and height are shown in physical pixels, e.g. 800x600 pixels shows 800X600.
        temp.attr = dm.widthPixels + "X" + dm.heightPixels;
        list.add(temp);

        temp = new AboutModel();
        temp.Name = getString(R.string.os_version);
        temp.attr = getSystemVersion();
        list.add(temp);


        temp = new AboutModel();
        temp.Name = getString(R.string.app_version);
        String ui_version = getUiVerName();
        // Example: version 1.2 with a UI name B shows 1.2_B, and an empty UI name shows just 1.2.
        temp.attr = getVerName() + ui_version;
        list.add(temp);
        temp = new AboutModel();
        temp.Name = getString(R.string.characteristic_value);
        temp.attr = getCharacters();
        list.add(temp);
        // Each row binds the item's Name and attr into the lab_name and lab_att text views.
        CommonAdapter<AboutModel> dialogAdapter = new CommonAdapter<AboutModel>(this, R.layout.layout_about_item, list) {
            @Override
            protected void convert(ViewHolder viewHolder, AboutModel item, int position) {
                viewHolder.setText(R.id.lab_name, item.Name);
                viewHolder.setText(R.id.lab_att, item.attr);
            }
        };
        lv_list.setAdapter(dialogAdapter);
    }

    /**
     * Nothing is loaded later; every row is built in Init.
     */
    @Override
    protected void Loding() {

    }

    /**
     * Reads the first line of /proc/meminfo and takes its second whitespace-separated field as a
     * kilobyte count; if reading fails, firstLine stays null and the result is 0GB.
     */
    public String getTotalRam() {
        String path = "/proc/meminfo";
        String firstLine = null;
        int totalRam = 0;
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader br = new BufferedReader(fileReader, 8192);
            firstLine = br.readLine().split("\\s+")[1];
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (firstLine != null) {
            // Dividing kB by 1024*1024 gives GB, rounded up: 3915776 kB / 1048576 = 3.73, shown as
            // 4GB.
            totalRam = (int) Math.ceil((Float.valueOf(firstLine) / (1024 * 1024)));
        }
        return totalRam + "GB";
    }

    /**
     * Returns the installed versionName, or an empty string if the package lookup fails.
     */
    public String getVerName() {
        String verName = "";
        try {
            verName = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * Prefixes the constant with an underscore only when it is non-empty.
     */
    public String getUiVerName(){
        String verName= Constants.UI_VERSION_NAME;
        if(!TextUtils.isEmpty(verName)){
            verName="_"+verName;
        }
        return verName;
    }

    /**
     * Bytes free to the app on the data partition, computed as available blocks times block size.
     */
    public String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return Byte2HumanString(availableBlocks * blockSize);
    }

    /**
     * Reads ro.product.version by calling the static get of the SystemProperties class through
     * reflection; any failure returns an empty string.
     */
    public String getSystemVersion() {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return get.invoke(c, "ro.product.version").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Picks the largest unit the value strictly exceeds, dividing by 1024 per step and keeping two
     * decimals: 1610612736 bytes prints 1.50 GB, while exactly 1024 prints 1024.00 B.
     */
    String Byte2HumanString(long value) {
        String formatted;
        if (value > 1024 * 1024 * 1024) {
            formatted = String.format(Locale.ENGLISH, "%.2f GB", value * 1.0 / 1024 / 1024 / 1024);
        } else if (value > 1024 * 1024) {
            formatted = String.format(Locale.ENGLISH, "%.2f MB", value * 1.0 / 1024 / 1024);
        } else if (value > 1024) {
            formatted = String.format(Locale.ENGLISH, "%.2f KB", value * 1.0 / 1024);
        } else {
            formatted = String.format(Locale.ENGLISH, "%.2f B", (double) value);
        }
        return formatted;
    }

    /**
     * Reads the device type from Settings.System and shows N/A when the key is absent.
     */
    protected String getModel() {
        String model = Settings.System.getString(getContentResolver(),
                "draronex_devicetype");
        if (model == null) {
            model = "N/A";
        }
        return model;
    }

    /**
     * Same lookup for the serial number key, with the same N/A fallback.
     */
    protected String getSerialNo() {
        String serialNo = Settings.System
                .getString(getContentResolver(), "draronex_serialno");
        if (serialNo == null) {
            serialNo = "N/A";
        }
        return serialNo;
    }

    /**
     * Same lookup for the characteristic value key.
     */
    protected String getCharacters() {
        String characters = Settings.System.getString(getContentResolver(),
                "draronex_characters");
        if (characters == null) {
            characters = "N/A";
        }
        return characters;
    }

    /**
     * The existence check keeps StatFs from being built for a missing path; a missing directory
     * returns 0.
     */
    private long getHideSize(){
         File file = new File("/diagnose/Draronex");
        if (file.exists()) {
            return getAvailSpace("/diagnose/Draronex");
        }
        return 0;
    }

    /**
     * 通过路径返回存储空间
     */
    private long getAvailSpace(String path) {
        // Uses the same block arithmetic as getAvailableInternalMemorySize but returns raw bytes
        // for the caller to format.
        StatFs statFs = new StatFs(path);
        long blockSize = statFs.getBlockSizeLong();
        return  statFs.getAvailableBlocksLong() * blockSize;
    }
}
