/*
 * Holds one user's settings profile as a fastjson bean and tracks, through one shared flag,
 * whether a tracked setter has altered it since the flag was last cleared. fromJSON and toString
 * convert between the bean and JSON text, and upgrade merges a freshly built default profile into
 * one read back from storage. Most setters compare the old and new values and latch the changed
 * flag, which callers read with isChanged and reset with setChanged. Favourite Bluetooth devices,
 * matched by mac, are kept in an array beside a separate last-used device held as a copy, so the
 * add, rename and remove methods keep the two in step.
 */
package com.draronex.settings;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.diagnostic.fwcom.socket.BroadcastResponse;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Implements Serializable so the profile can also go through Java serialization; the nested
 * FavouriteBluetoothDevice does the same, which its array field needs.
 */
public class UserProfile implements Serializable {

    /**
     * Excluded from JSON in both directions, so it never appears in toString output. Once true it
     * stays true through later setter calls until setChanged resets it.
     */
    @JSONField(deserialize = false, serialize = false)
    private boolean changed;

    /**
     * Constants for the unit field; setUnit accepts any string, and upgrade only copies the
     * default unit when the stored one is empty, so these values are not checked against here.
     */
    public static final String UNIT_METRIC = "Metric";
    public static final String UNIT_BRITISH = "British";
    public static final String UNIT_AMERICAN = "American";

    private String deviceID;
    private String serialNo;
    /**
     * Starts as an empty string rather than null, so upgrade treats a newly built profile's value
     * as empty and copies the default over it.
     */
    private String vciSerialNo = "";
    private String culture;
    private String preCulture;
    private String unit;
    private String company;
    private String address;
    private String website;
    private String tel;
    private String email;
    private String logo1;
    private String logo2;
    private String fax;
    private String license1;
    private String license2;
    private String license3;
    private String remarks;
    private String contacts;
    private boolean autoDownloadAndInstallAvailableNewPackages;

    private String nickName;
    private String accountName;
    private String VINDBVersion;
    private String AutoScannerVIN;
    /**
     * Public and boxed: null means not yet set, which is the case upgrade fills from the defaults.
     * Code writing the field directly skips the comparison done in setDieselHybrid.
     */
    public Boolean dieselHybrid;
    private BroadcastResponse bocshResponse;
    private String CheckBluetooth;
    private String CFG;
    private String model;
    /**
     * Starts at 1, which stays in place when parsed JSON carries no value for it.
     */
    private int NetworkCardNumbers = 1;

    public String getCFG() {
        return CFG;
    }

    /**
     * Same latch as the other tracked setters: only while changed is still false is the new value
     * compared with the old, with null handled on either side. Example: CFG null, setting "A" sets
     * changed; had it already been "A", changed stays false. Once set, a later call back to the
     * old value does not clear it.
     */
    public void setCFG(String cfg) {
        if (!changed) {
            if (CFG != null) {
                changed = !CFG.equals(cfg);
            } else {
                changed = (cfg != null);
            }
        }

        CFG = cfg;
    }

    /**
     * Static, so one value is shared by every instance in the process and is not part of a stored
     * profile.
     */
    @JSONField(deserialize = false, serialize = false)
    private static int mExpertTypeTemp;

    public static int getExpertTypeTemp() {
        return mExpertTypeTemp;
    }

    public static void setExpertTypeTemp(int iType) {
        mExpertTypeTemp = iType;
    }

    /**
     * Returns null both for null or empty input and for any parse failure, whose stack trace is
     * printed, so the result alone does not tell a missing profile from an unreadable one.
     */
    public static UserProfile fromJSON(String json) {
        try {
            if (TextUtils.isEmpty(json))
                return null;
            return JSON.parseObject(json, UserProfile.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Takes missing or mismatching values over from the defaults; returns true if the stored profile was modified
    public static boolean upgrade(UserProfile defaultValue, UserProfile loadFromStorage) {
        // With either side missing nothing is merged and false is returned.
        if (defaultValue == null || loadFromStorage == null)
            return false;

        boolean modified = false;

        // deviceID, serialNo and model are overwritten whenever the stored value is empty or
        // differs from the default, so the default always wins for them. Example: stored serialNo
        // "X1" with default "X2" becomes "X2" and modified turns true.
        if (TextUtils.isEmpty(loadFromStorage.deviceID) || !loadFromStorage.deviceID.equals(defaultValue.deviceID)) {
            loadFromStorage.deviceID = defaultValue.deviceID;
            modified = true;
        }

        if (TextUtils.isEmpty(loadFromStorage.serialNo) || !loadFromStorage.serialNo.equals(defaultValue.serialNo)) {
            loadFromStorage.serialNo = defaultValue.serialNo;
            modified = true;
        }

        // The remaining strings are filled only when blank, so values already stored survive. A
        // blank stored value counts as modified even if the default is blank too: stored culture
        // "" with default null leaves culture null and still returns true.
        if (TextUtils.isEmpty(loadFromStorage.culture)) {
            loadFromStorage.culture = defaultValue.culture;
            modified = true;
        }

        if (TextUtils.isEmpty(loadFromStorage.unit)) {
            loadFromStorage.unit = defaultValue.unit;
            modified = true;
        }

        if (TextUtils.isEmpty(loadFromStorage.model) || !loadFromStorage.model.equals(defaultValue.model)) {
            loadFromStorage.model = defaultValue.model;
            modified = true;
        }

        if (TextUtils.isEmpty(loadFromStorage.company)) {
            loadFromStorage.company = defaultValue.company;
            modified = true;
        }

        if (TextUtils.isEmpty(loadFromStorage.address)) {
            loadFromStorage.address = defaultValue.address;
            modified = true;
        }

        if (TextUtils.isEmpty(loadFromStorage.website)) {
            loadFromStorage.website = defaultValue.website;
            modified = true;
        }

        if (TextUtils.isEmpty(loadFromStorage.tel)) {
            loadFromStorage.tel = defaultValue.tel;
            modified = true;
        }

        if (TextUtils.isEmpty(loadFromStorage.email)) {
            loadFromStorage.email = defaultValue.email;
            modified = true;
        }

        if (TextUtils.isEmpty(loadFromStorage.contacts)) {
            loadFromStorage.contacts = defaultValue.contacts;
            modified = true;
        }

        if (TextUtils.isEmpty(loadFromStorage.nickName)) {
            loadFromStorage.nickName = defaultValue.nickName;
            modified = true;
        }

        if (TextUtils.isEmpty(loadFromStorage.accountName)) {
            loadFromStorage.accountName = defaultValue.accountName;
            modified = true;
        }

        if (TextUtils.isEmpty(loadFromStorage.AutoScannerVIN)) {
            loadFromStorage.AutoScannerVIN = defaultValue.AutoScannerVIN;
            modified = true;
        }

        if (TextUtils.isEmpty(loadFromStorage.VINDBVersion)) {
            loadFromStorage.VINDBVersion = defaultValue.VINDBVersion;
            modified = true;
        }

        if(TextUtils.isEmpty(loadFromStorage.vciSerialNo)){
            loadFromStorage.vciSerialNo=defaultValue.vciSerialNo;
            modified=true;
        }

        // The two object fields are checked for null rather than emptiness, since they are not
        // strings.
        if(loadFromStorage.dieselHybrid==null){
            loadFromStorage.dieselHybrid=defaultValue.dieselHybrid;
            modified=true;
        }

        if (loadFromStorage.bocshResponse == null) {
            loadFromStorage.bocshResponse = defaultValue.bocshResponse;
            modified = true;
        }

        // Fields are assigned directly, so the changed flag is not touched; only this return value
        // reports that the merge altered the stored profile.
        return modified;
    }

    public String getCheckBluetooth() {
        return CheckBluetooth;
    }

    public void setCheckBluetooth(String mCheckBluetooth) {
        if (!changed) {
            if (CheckBluetooth != null) {
                changed = !CheckBluetooth.equals(mCheckBluetooth);
            } else {
                changed = (mCheckBluetooth != null);
            }
        }

        CheckBluetooth = mCheckBluetooth;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public BroadcastResponse getBocshResponse() {
        return bocshResponse;
    }

    /**
     * Compares with BroadcastResponse.eq rather than equals; when the current value is null, any
     * non-null argument counts as a change.
     */
    public void setBocshResponse(BroadcastResponse boshSn) {
        if (!changed) {
            if (bocshResponse != null) {
                changed = !bocshResponse.eq(boshSn);
            } else {
                changed = (boshSn != null);
            }
        }
        bocshResponse = boshSn;
    }

    public String getAutoScannerVIN() {
        return AutoScannerVIN;
    }

    public void setAutoScannerVIN(String mAutoScannerVIN) {
        if (!changed) {
            if (AutoScannerVIN != null) {
                changed = !AutoScannerVIN.equals(mAutoScannerVIN);
            } else {
                changed = (mAutoScannerVIN != null);
            }
        }
        AutoScannerVIN = mAutoScannerVIN;
    }

    public String getVINDBVersion() {
        return VINDBVersion;
    }

    public void setVINDBVersion(String VINDBVersion) {
        if (!changed) {
            if (this.VINDBVersion != null) {
                changed = !this.VINDBVersion.equals(VINDBVersion);
            } else {
                changed = (VINDBVersion != null);
            }
        }
        this.VINDBVersion = VINDBVersion;
    }

    public Boolean getDieselHybrid() {
        return dieselHybrid;
    }

    /**
     * Boolean.equals treats a null argument as different, so clearing a set value marks the
     * profile changed.
     */
    public void setDieselHybrid(Boolean dieselHybrid) {
        if (!changed) {
            if (this.dieselHybrid != null) {
                changed = !this.dieselHybrid.equals(dieselHybrid);
            } else {
                changed = (dieselHybrid != null);
            }
        }
        this.dieselHybrid = dieselHybrid;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        if (!changed) {
            if (this.deviceID != null) {
                changed = !this.deviceID.equals(deviceID);
            } else {
                changed = (deviceID != null);
            }
        }
        this.deviceID = deviceID;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        if (!changed) {
            if (this.serialNo != null) {
                changed = !this.serialNo.equals(serialNo);
            } else {
                changed = (serialNo != null);
            }
        }
        this.serialNo = serialNo;
    }

    public String getVciSerialNo() {
        return vciSerialNo;
    }

    public void setVciSerialNo(String vciSerialNo) {
        this.vciSerialNo = vciSerialNo;
    }

    public String getCulture() {
        return culture;
    }

    public void setCulture(String culture) {
        if (!changed) {
            if (this.culture != null) {
                changed = !this.culture.equals(culture);
            } else {
                changed = (culture != null);
            }
        }

        this.culture = culture;
    }

    public String getPreCulture() {
        return preCulture;
    }

    public void setPreCulture(String preCulture) {
        if (!changed) {
            if (this.preCulture != null) {
                changed = !this.preCulture.equals(preCulture);
            } else {
                changed = (preCulture != null);
            }
        }

        this.preCulture = preCulture;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        if (!changed) {
            if (this.unit != null) {
                changed = !this.unit.equals(unit);
            } else {
                changed = (unit != null);
            }
        }

        this.unit = unit;
    }

    public int getNetworkCardNumbers() {
        return NetworkCardNumbers;
    }

    /**
     * The annotation binds this method to the JSON key networkCardNumbers, as its name does not
     * follow the setXxx form; the primitive values are compared with != directly.
     */
    @JSONField(name = "networkCardNumbers")
    public void seNetworkCardNumbers(int iNetworkCardNumbers) {
        if (!changed) {
            changed = (NetworkCardNumbers != iNetworkCardNumbers);

        }
        this.NetworkCardNumbers = iNetworkCardNumbers;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        if (!changed) {
            if (this.company != null) {
                changed = !this.company.equals(company);
            } else {
                changed = (company != null);
            }
        }

        this.company = company;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        if (!changed) {
            if (this.address != null) {
                changed = !this.address.equals(address);
            } else {
                changed = (address != null);
            }
        }

        this.address = address;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        if (!changed) {
            if (this.website != null) {
                changed = !this.website.equals(website);
            } else {
                changed = (website != null);
            }
        }

        this.website = website;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        if (!changed) {
            if (this.tel != null) {
                changed = !this.tel.equals(tel);
            } else {
                changed = (tel != null);
            }
        }

        this.tel = tel;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        if (!changed) {
            if (this.email != null) {
                changed = !this.email.equals(email);
            } else {
                changed = (email != null);
            }
        }

        this.email = email;
    }

    public String getLogo1() {
        return logo1;
    }

    public void setLogo1(String logo1) {
        if (!changed) {
            if (this.logo1 != null) {
                changed = !this.logo1.equals(logo1);
            } else {
                changed = (logo1 != null);
            }
        }

        this.logo1 = logo1;
    }

    public String getLogo2() {
        return logo2;
    }

    public void setLogo2(String logo2) {
        if (!changed) {
            if (this.logo2 != null) {
                changed = !this.logo2.equals(logo2);
            } else {
                changed = (logo2 != null);
            }
        }

        this.logo2 = logo2;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        if (!changed) {
            if (this.fax != null) {
                changed = !this.fax.equals(fax);
            } else {
                changed = (fax != null);
            }
        }

        this.fax = fax;
    }

    public String getLicense1() {
        return license1;
    }

    public void setLicense1(String license1) {
        if (!changed) {
            if (this.license1 != null) {
                changed = !this.license1.equals(license1);
            } else {
                changed = (license1 != null);
            }
        }

        this.license1 = license1;
    }

    public String getLicense2() {
        return license2;
    }

    public void setLicense2(String license2) {
        if (!changed) {
            if (this.license2 != null) {
                changed = !this.license2.equals(license2);
            } else {
                changed = (license2 != null);
            }
        }

        this.license2 = license2;
    }

    public String getLicense3() {
        return license3;
    }

    public void setLicense3(String license3) {
        if (!changed) {
            if (this.license3 != null) {
                changed = !this.license3.equals(license3);
            } else {
                changed = (license3 != null);
            }
        }

        this.license3 = license3;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        if (!changed) {
            if (this.remarks != null) {
                changed = !this.remarks.equals(remarks);
            } else {
                changed = (remarks != null);
            }
        }

        this.remarks = remarks;
    }

    public String getContacts() {
        return contacts;
    }

    public void setContacts(String contacts) {
        if (!changed) {
            if (this.contacts != null) {
                changed = !this.contacts.equals(contacts);
            } else {
                changed = (contacts != null);
            }
        }

        this.contacts = contacts;
    }

    public boolean isAutoDownloadAndInstallAvailableNewPackages() {
        return autoDownloadAndInstallAvailableNewPackages;
    }

    public void setAutoDownloadAndInstallAvailableNewPackages(boolean autoDownloadAndInstallAvailableNewPackages) {
        if (!changed) {
            changed = (this.autoDownloadAndInstallAvailableNewPackages != autoDownloadAndInstallAvailableNewPackages);
        }
        this.autoDownloadAndInstallAvailableNewPackages = autoDownloadAndInstallAvailableNewPackages;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        if (!changed) {
            if (this.nickName != null) {
                changed = !this.nickName.equals(nickName);
            } else {
                changed = (nickName != null);
            }
        }

        this.nickName = nickName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        if (!changed) {
            if (this.accountName != null) {
                changed = !this.accountName.equals(accountName);
            } else {
                changed = (accountName != null);
            }
        }

        this.accountName = accountName;
    }

    /**
     * Entry for one paired device: mac is what the add, exists and remove-by-mac methods match on,
     * name is what the rename and remove-by-name methods match on.
     */
    public static class FavouriteBluetoothDevice implements Serializable {
        private String mac;
        private String name;

        public String getName() {
            return this.name;
        }

        public void setName(String value) {
            this.name = value;
        }

        public String getMac() {
            return this.mac;
        }

        public void setMac(String value) {
            this.mac = value;
        }
    }

    /**
     * Written to JSON but marked so fastjson skips it when parsing; favourites reach a parsed
     * profile only through the setter or the add method afterwards.
     */
    @JSONField(deserialize = false)
    private FavouriteBluetoothDevice[] favouriteBluetoothDevices;
    /**
     * Holds its own copy when set through setLastBluetoothDevice, not the array element, so later
     * edits to one are not seen by the other.
     */
    private FavouriteBluetoothDevice lastBluetoothDevice;

    public FavouriteBluetoothDevice[] getFavouriteBluetoothDevices() {
        return favouriteBluetoothDevices;
    }

    public void setFavouriteBluetoothDevices(FavouriteBluetoothDevice[] devices) {
        this.favouriteBluetoothDevices = devices;
    }

    /**
     * Adds to the end unless a device with the same mac is already present, in which case nothing
     * changes, not even the stored name. Example: [A, B] plus C gives [A, B, C] and sets changed;
     * adding another device with A's mac leaves the array and the flag as they were.
     */
    public void addFavouriteBluetoothDevice(FavouriteBluetoothDevice device) {
        if (device == null)
            return;
        // A null or empty array is replaced by a one-element array holding the device.
        if (favouriteBluetoothDevices == null || favouriteBluetoothDevices.length == 0) {
            favouriteBluetoothDevices = new FavouriteBluetoothDevice[1];
            favouriteBluetoothDevices[0] = device;

            changed = true;
        } else {
            FavouriteBluetoothDevice temp = null;

            for (int i = 0; i < favouriteBluetoothDevices.length; i++) {
                if (favouriteBluetoothDevices[i].mac.equals(device.mac)) {
                    temp = favouriteBluetoothDevices[i];
                    break;
                }
            }

            if (temp == null) {
                // Arrays cannot grow, so a copy one slot longer replaces the old array.
                FavouriteBluetoothDevice[] devices = new FavouriteBluetoothDevice[favouriteBluetoothDevices.length + 1];

                for (int i = 0; i < favouriteBluetoothDevices.length; i++)
                    devices[i] = favouriteBluetoothDevices[i];

                devices[devices.length - 1] = device;
                favouriteBluetoothDevices = devices;

                changed = true;
            }
        }
    }

    /**
     * Renames the first favourite whose name equals oldName; blank arguments, no favourites or no
     * match return false without touching changed.
     */
    public boolean changeFavouriteBluetoothDeviceName(String oldName, String newName) {
        if (TextUtils.isEmpty(oldName) || TextUtils.isEmpty(newName))
            return false;

        if (favouriteBluetoothDevices == null || favouriteBluetoothDevices.length == 0)
            return false;

        FavouriteBluetoothDevice temp = null;

        for (int i = 0; i < favouriteBluetoothDevices.length; i++) {
            if (favouriteBluetoothDevices[i].name.equals(oldName)) {
                temp = favouriteBluetoothDevices[i];
                break;
            }
        }

        if (temp == null)
            return false;

        temp.name = newName;

        // The last device is a separate copy, so it must be renamed here as well when its mac
        // matches, or it would keep the old name.
        if (lastBluetoothDevice != null && lastBluetoothDevice.mac.equals(temp.mac)) {
            lastBluetoothDevice.name = newName;
        }

        changed = true;

        return true;
    }

    /**
     * Every entry with that name is dropped, since the loop does not stop at the first match; temp
     * ends up as the last of them, and only its mac is checked against the last device.
     */
    public boolean removeFavouriteBluetoothDeviceByName(String name) {
        if (TextUtils.isEmpty(name))
            return false;

        if (favouriteBluetoothDevices == null || favouriteBluetoothDevices.length == 0)
            return false;

        ArrayList<FavouriteBluetoothDevice> list = new ArrayList<>();

        FavouriteBluetoothDevice temp = null;

        for (int i = 0; i < favouriteBluetoothDevices.length; i++) {
            if (favouriteBluetoothDevices[i].name.equals(name))
                temp = favouriteBluetoothDevices[i];
            else
                list.add(favouriteBluetoothDevices[i]);
        }

        if (temp == null) {
            list.clear();

            return false;
        }

        favouriteBluetoothDevices = list.toArray(new FavouriteBluetoothDevice[0]);

        // If the last-used device was removed, the first remaining favourite takes its place, or
        // null if none is left. Example: [A, B, C] with last B, removing B gives [A, C] and last
        // A. Unlike setLastBluetoothDevice this stores the array element itself, not a copy.
        if (lastBluetoothDevice != null && lastBluetoothDevice.mac.equals(temp.mac)) {
            lastBluetoothDevice = null;

            if (list.size() > 0) {
                lastBluetoothDevice = list.get(0);
            }
        }

        list.clear();
        changed = true;

        return true;
    }

    /**
     * Same as the removal by name but matching on mac; every entry with that mac is dropped.
     */
    public boolean removeFavouriteBluetoothDeviceByMac(String mac) {
        if (TextUtils.isEmpty(mac))
            return false;

        if (favouriteBluetoothDevices == null || favouriteBluetoothDevices.length == 0)
            return false;

        ArrayList<FavouriteBluetoothDevice> list = new ArrayList<>();

        FavouriteBluetoothDevice temp = null;

        for (int i = 0; i < favouriteBluetoothDevices.length; i++) {
            if (favouriteBluetoothDevices[i].mac.equals(mac))
                temp = favouriteBluetoothDevices[i];
            else
                list.add(favouriteBluetoothDevices[i]);
        }

        if (temp == null) {
            list.clear();

            return false;
        }

        favouriteBluetoothDevices = list.toArray(new FavouriteBluetoothDevice[0]);

        if (lastBluetoothDevice != null && lastBluetoothDevice.mac.equals(temp.mac)) {
            lastBluetoothDevice = null;

            if (list.size() > 0) {
                lastBluetoothDevice = list.get(0);
            }
        }

        list.clear();
        changed = true;

        return true;
    }

    /**
     * Linear scan that returns true as soon as one favourite has that mac; blank input or no
     * favourites give false.
     */
    public boolean existsFavouriteBluetoothDeviceByMac(String mac) {
        if (TextUtils.isEmpty(mac))
            return false;

        if (favouriteBluetoothDevices == null || favouriteBluetoothDevices.length == 0)
            return false;

        FavouriteBluetoothDevice temp = null;

        for (int i = 0; i < favouriteBluetoothDevices.length; i++) {
            if (favouriteBluetoothDevices[i].mac.equals(mac)) {
                temp = favouriteBluetoothDevices[i];
                break;
            }
        }

        if (temp != null) {
            return true;
        }

        return false;
    }

    public FavouriteBluetoothDevice getLastBluetoothDevice() {
        return lastBluetoothDevice;
    }

    /**
     * Change detection looks only at mac, so passing the same device with a new name stores the
     * new name without setting changed.
     */
    public void setLastBluetoothDevice(FavouriteBluetoothDevice value) {
        if (!changed) {
            if (this.lastBluetoothDevice != null) {
                changed = value == null || !this.lastBluetoothDevice.mac.equals(value.mac);
            } else {
                changed = (value != null);
            }
        }

        // Copies the device instead of keeping the caller's reference
        if (value != null) {
            // A fresh instance is created each time, so any other holder of the previous object
            // keeps its own mac and name.
            this.lastBluetoothDevice = new FavouriteBluetoothDevice();

            this.lastBluetoothDevice.setMac(value.getMac());
            this.lastBluetoothDevice.setName(value.getName());
        } else
            this.lastBluetoothDevice = null;
    }

    /**
     * Only a device already among the favourites can become the last device; a mac not in the
     * list, or no list at all, leaves the current one in place. The match goes through
     * setLastBluetoothDevice, so a copy is stored and the mac comparison applies.
     */
    public void setLastBluetoothDeviceByMac(String value) {
        if (favouriteBluetoothDevices == null)
            return;

        FavouriteBluetoothDevice info = null;

        for (int i = 0; i < favouriteBluetoothDevices.length; i++) {
            if (favouriteBluetoothDevices[i].mac.equals(value)) {
                info = favouriteBluetoothDevices[i];
                break;
            }
        }

        if (info != null)
            setLastBluetoothDevice(info);
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Setters never reset the flag themselves; passing false here is the one way to clear it after
     * the changes have been handled.
     */
    public void setChanged(boolean value) {
        changed = value;
    }

    @Override
    public String toString() {
        // WriteMapNullValue writes null fields as explicit nulls instead of omitting them, while
        // changed stays out because of its annotation.
        return JSON.toJSONString(this, SerializerFeature.WriteMapNullValue);
    }
}
