/*
 * Holds the settings for one diagnosis session and packs them into a single byte buffer.
 * serialize() works in two passes. First it encodes each string with a NUL terminator and adds up
 * the total length, counting the one-byte and four-byte numeric fields too. Then it copies
 * everything into one array in the same order. The layout is 12 NUL-terminated strings plus 18
 * fixed bytes. Most strings are UTF-8, but the title and vehicle info use a charset chosen from
 * the culture.
 */
package com.draronex.legacycore;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.MiscUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Java serialization covers every field. The byte layout from serialize() is separate from it and
 * holds only what that method writes, with numeric fields cut down to fixed widths.
 */
public class DiagnosisStartParameter implements Serializable {
    // 单位：公制
    public static final int UNIT_METRIC = 0x00;
    // 单位：英制
    public static final int UNIT_BRITISH = 0x01;
    // 单位：美式
    public static final int UNIT_AMERICAN = 0x02;
    // 模组路径
    private String displayDir;
    // 诊断目录
    private String diagnosisDir;
    // 语言
    private String culture;
    // 标题
    private String title;
    // 序列号
    private String serialNo;
    // 单位
    private int unit;
    // link目录
    private String linkDir;
    // 车型
    private int productMacroType;
    // vin码
    private String vin;
    // 车型信息
    private String vehicleInfo;
    // 是否支持扩展包1.5
    private boolean supportCommBox;
    // 选择的menu对应的id
    private String linkMenu;
    // 运行模式
    private int runMode;
    // 通讯路径
    private String scanPath;
	// 系统ID(0x14 0x~)
    private long systemId;

    // 用于存放诊断文件夹,翻译文件夹，动作测试文件夹，字符库文件夹
    private String userDir;

    /**
     * serialize() writes only the low 8 bits of this value, as the last byte of the buffer.
     */
    private int supportTopology; // 0表示topo可用，1表示动作测试可用

    public int getSupportTopology() {
        return supportTopology;
    }

    public void setSupportTopology(int supportTopology) {
        this.supportTopology = supportTopology;
    }

    public String getDisplayDir() {
        return displayDir;
    }

    public void setDisplayDir(String displayDir) {
        this.displayDir = displayDir;
    }

    public String getDiagnosisDir() {
        return diagnosisDir;
    }

    public void setDiagnosisDir(String diagnosisDir) {
        this.diagnosisDir = diagnosisDir;
    }

    public String getCulture() {
        return culture;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public int getUnit() {
        return unit;
    }

    /**
     * No check is made here. serialize() stores only the low byte, so values beyond the UNIT_
     * constants are cut down silently.
     */
    public void setUnit(int unit) {
        this.unit = unit;
    }

    public String getLinkDir() {
        return linkDir;
    }

    public void setLinkDir(String linkDir) {
        this.linkDir = linkDir;
    }

    public int getProductMacroType() {
        return productMacroType;
    }

    /**
     * Only the low 8 bits reach the buffer. For example, 300 is written as 44.
     */
    public void setProductMacroType(int productMacroType) {
        this.productMacroType = productMacroType;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getVehicleInfo() {
        return vehicleInfo;
    }

    public void setVehicleInfo(String vehicleInfo) {
        this.vehicleInfo = vehicleInfo;
    }

    public boolean isSupportCommBox() {
        return supportCommBox;
    }

    public void setSupportCommBox(boolean supportCommBox) {
        this.supportCommBox = supportCommBox;
    }

    public String getLinkMenu() {
        return linkMenu;
    }

    public void setLinkMenu(String linkMenu) {
        this.linkMenu = linkMenu;
    }

    public int getRunMode() {
        return runMode;
    }

    /**
     * Only the low byte reaches the buffer. For example, 0x1FF is written as 0xFF.
     */
    public void setRunMode(int runMode) {
        this.runMode = runMode;
    }

    public String getScanPath() {
        return scanPath;
    }

    public void setScanPath(String scanPath) {
        this.scanPath = scanPath;
    }

	public long getSystemId() {
        return systemId;
    }

    /**
     * The buffer keeps only the low 32 bits, written big-endian. Higher bits are dropped.
     */
    public void setSystemId(long systemId) {
        this.systemId = systemId;
    }

    public String getUserDir() {
        return userDir;
    }

    public void setUserDir(String userDir) {
        this.userDir = userDir;
    }

    /**
     * Returns null if a required string cannot be encoded. Otherwise it returns a new array whose
     * length equals the sum computed in the first pass.
     */
    public byte[] serialize() {
        // MDB文件名
        final String MDB = "_DATA.MDB";
        byte[] display = null;
        // These two start as empty arrays instead of null because their catch blocks do not
        // return. An encoding failure therefore adds zero bytes instead of aborting.
        byte[] diagnosis = new byte[0];
        byte[] culture = new byte[0];
        byte[] title = null;
        byte[] serialNo = null;
        byte[] mdb = null;
        byte[] linkDir = null;
        byte[] vin = null;
        byte[] vehicleInfo = null;
        byte[] linkMenu = null;
        byte[] scanPath = null;
        byte[] userDir = null;

        try {
            // String concatenation turns a null displayDir into the text "null". Only the fields
            // checked with TextUtils.isEmpty below fall back to an empty string.
            display = (displayDir + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        int len = display.length;

        try {
            diagnosis = (diagnosisDir + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        len += diagnosis.length;

        try {
            culture = (this.culture + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        len += culture.length;

        try {
            // The charset name comes from the culture, so the byte count can differ from UTF-8. An
            // unsupported charset name makes the whole method return null.
            title = (this.title + "\0").getBytes(
                    MiscUtils.cultureToCharsetName(this.culture));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        len += title.length;

        try {
            // An empty or null value gives a single 0 byte, while "ABC" gives the 4 bytes A, B, C,
            // 0. The same rule applies to every guarded string below.
            serialNo = ((TextUtils.isEmpty(this.serialNo) ? ""
                    : this.serialNo) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        len += serialNo.length;
        // log标志位
        len += 1;
        // log模式
        len += 1;
        // 单位
        len += 1;

        try {
            mdb = ((TextUtils.isEmpty(MDB) ? ""
                    : MDB) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        len += mdb.length;
        // Reserves the zero fileBegin byte that is written right after the MDB name.
        len += 1;

        try {
            linkDir = ((TextUtils.isEmpty(this.linkDir) ? ""
                    : this.linkDir) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        len += linkDir.length;
        // Reserves the single productMacroType byte that follows linkDir.
        len += 1;

        try {
            vin = ((TextUtils.isEmpty(this.vin) ? ""
                    : this.vin) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        len += vin.length;

        try {
            // Like the title, this uses the culture's charset, and a failure here also returns
            // null.
            vehicleInfo = ((TextUtils.isEmpty(this.vehicleInfo) ? ""
                    : this.vehicleInfo) + "\0").getBytes(MiscUtils
                    .cultureToCharsetName(this.culture));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        len += vehicleInfo.length;
        // These five bytes are the 4-byte box ID and the supportCommBox flag, in that order.
        len += 1;
        len += 1;
        len += 1;
        len += 1;
        len += 1;

        try {
            linkMenu = ((TextUtils.isEmpty(this.linkMenu) ? ""
                    : this.linkMenu) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        len += linkMenu.length;
        // Reserves the runMode byte that follows linkMenu.
        len += 1;

        try {
            scanPath = ((TextUtils.isEmpty(this.scanPath) ? ""
                    : this.scanPath) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        len += scanPath.length;
        // Reserves the four systemId bytes that follow scanPath.
        len += 4;

         // 用于存放诊断文件夹,翻译文件夹，动作测试文件夹，字符库文件夹
        len += 1;
        // The len += 1 just above reserves the diagnosisMethod byte, which is written before
        // userDir.
        try {
            userDir = ((TextUtils.isEmpty(this.userDir) ? ""
                    : this.userDir) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        len += userDir.length;

        // Two trailing bytes: a constant 1, then supportTopology.
        len += 1;
        len += 1;//topologyMenu

        // Each length added above must match one write below, in the same order. If one is
        // missing, the copy overruns the array or leaves stray zero bytes at the end.
        byte[] result = new byte[len];

        int index = 0;
        // 各个参数字符串之间用0分隔，并且字符串以0结尾
        System.arraycopy(display, 0, result, index, display.length);
        index += display.length;
        System.arraycopy(diagnosis, 0, result, index, diagnosis.length);
        index += diagnosis.length;
        System.arraycopy(culture, 0, result, index, culture.length);
        index += culture.length;
        System.arraycopy(title, 0, result, index, title.length);
        index += title.length;
        System.arraycopy(serialNo, 0, result, index, serialNo.length);
        index += serialNo.length;

        // 打开或关闭log，1为打开
        result[index] = 1;
        index++;
        // The log mode byte is fixed. It is not taken from any field.
        result[index] = 12; // level.
        Log.e("param", "log----" + result[index]);
        index++;
        // 单位
        result[index] = (byte) unit;
        index++;
        System.arraycopy(mdb, 0, result, index, mdb.length);
        index += mdb.length;
        // fileBegin
        result[index] = 0;
        index++;

        System.arraycopy(linkDir, 0, result, index, linkDir.length);
        index += linkDir.length;
        // 将车型id写入
        result[index] = (byte) productMacroType;
        index++;
        System.arraycopy(vin, 0, result, index, vin.length);
        index += vin.length;

        System.arraycopy(vehicleInfo, 0, result, index, vehicleInfo.length);
        index += vehicleInfo.length;

        // 按照检测盒属性顺序列出.
        // 检测盒ID （4 bytes）
        result[index] = 0x00;
        // The box ID never comes from a field, so all four bytes are always zero.
        index++;
        result[index] = 0x00;
        index++;
        result[index] = 0x00;
        index++;
        result[index] = 0x00;
        index++;

        // 是否支持扩展包1.5
        result[index] = (byte) (supportCommBox ? 1 : 0);
        index++;

        System.arraycopy(linkMenu, 0, result, index, linkMenu.length);
        index += linkMenu.length;
        // The mask keeps only the low byte of runMode.
        result[index] = (byte) (runMode & 0xFF);
        index++;
        System.arraycopy(scanPath, 0, result, index, scanPath.length);
        index += scanPath.length;
		// Written big-endian. For example, systemId 0x14A0B1C2 becomes the bytes 14 A0 B1 C2.
		result[index++] = (byte) ((systemId & 0xFF000000) >> 24);
        result[index++] = (byte) ((systemId & 0x00FF0000) >> 16);
        result[index++] = (byte) ((systemId & 0x0000FF00) >> 8);
        result[index++] = (byte) ((systemId & 0x000000FF) >> 0);
        // Always written as 1, whatever the other settings are.
        result[index++] = (byte) 1; // diagnosisMethod默认传1
        System.arraycopy(userDir, 0, result, index, userDir.length);
        index += userDir.length;

        // This constant 1 fills the first of the two trailing bytes reserved above.
        result[index] = 1;
        ++index;

        result[index] = (byte) (supportTopology & 0xFF);
        ++index;

        // At this point index equals len, so every reserved byte has been written.
        return result;
    }
}
