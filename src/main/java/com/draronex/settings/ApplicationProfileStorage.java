/*
 * Holds the process-wide ApplicationProfile and several side configuration files, each stored at a
 * path given by ProfileFileManager. load must run before the other methods, because it stores the
 * Context they all pass to ProfileFileManager. save writes the profile only when it is marked
 * changed. The area-allow and ADAS files pass through desEncrypt and desDecrypt, while the
 * third-party activation file is plain JSON. The ADAS profile is cached in a static field after
 * the first successful read or write, and every method that touches these static fields is
 * synchronized on the class.
 */
package com.draronex.settings;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.RemoteServiceProxy;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.ralmezo.umeng.UMengHelper;

import java.io.File;
import java.util.Date;

public final class ApplicationProfileStorage {
    /**
     * Cached profile, replaced on the first load and on each load with refresh set, and returned
     * unchanged by every other load call.
     */
    static ApplicationProfile instance;

    /**
     * Context captured by load and used by every later file lookup here; it stays null until load
     * has run once.
     */
    static Context context;


    /**
     * ADAS cache, filled by getAdasCfg after a successful read or by saveAdasCfg after a
     * successful write, and never reset to null by this class.
     */
    private static AdasProfile adasProfile;

    /**
     * Gets profile file.
     *
     * @param context the context
     * @return the profile file
     */
    public static String getProfileFile(Context context) {
        return ProfileFileManager.getProfileFile( context);
    }

    /**
     * Load application profile.
     *
     * @param context the context
     * @param refresh the refresh
     * @return the application profile
     */
    public synchronized static ApplicationProfile load(Context context, boolean refresh) {
        // The profile is rebuilt only when nothing is cached or a refresh is requested; otherwise
        // the cached object is returned even if the file changed on disk since.
        if (instance == null || refresh) {
            ApplicationProfileStorage.context = context;
            String profileFile = getProfileFile(context);
            String text = FileUtils.readAllText(new File(profileFile), "UTF-8");
            // The defaults are installed first, so an empty or unparsable file still leaves a
            // usable instance; that instance is marked changed so the next save writes the
            // defaults out.
            ApplicationProfile defaultProfile = ApplicationProfileDefaultValueParser.getDefaultApplicationProfile(context);
            instance = defaultProfile;
            if (TextUtils.isEmpty(text)) {
                defaultProfile.setChanged(true);
            } else {
                ApplicationProfile profile = ApplicationProfile.fromJSON(text);
                if (profile == null) {
                    defaultProfile.setChanged(true);
                } else {
                    // fix the problem that may occur when skin file not exists.
                    if (profile.getUiPackage() != null && !FileUtils.fileExists(profile.getUiPackage().getPath()))
                        profile.setUiPackage(null);
                    // The boolean from upgrade, which receives both the defaults and the loaded
                    // profile, becomes the changed flag, so save rewrites the file only when
                    // upgrade reports a difference.
                    boolean hasChanged = ApplicationProfile.upgrade(defaultProfile, profile);
                    instance = profile;
                    profile.setChanged(hasChanged);
                }
            }
            // Favourite Bluetooth devices are cleared on every rebuild, whichever branch produced
            // the instance.
            instance.getUserProfile().setFavouriteBluetoothDevices(null);

            UIPackage uiPackage = instance != null ? instance.getUiPackage() : null;
            if (uiPackage != null) {
                UMengHelper.syncUIVersion(uiPackage.getVersionName());
            }
        }
        return instance;
    }

    /**
     * Save boolean.
     *
     * @return the boolean
     */
    public synchronized static boolean save() {
        return save(instance);
    }

    /**
     * Save boolean.
     *
     * @param profile the profile
     * @return the boolean
     */
    public synchronized static boolean save(ApplicationProfile profile) {
        // An unchanged profile is not written, so false means either that there was nothing to
        // save or that the write failed.
        if (!profile.isChanged())
            return false;
        String configPath = getProfileFile(context);
        String settingJSON = profile.toString();
        // The previous change time is kept so that a failed write can roll it back, leaving the
        // profile as it was before the call.
        Date lastChangeTime = profile.getLastChangeTime();
        profile.setLastChangeTime(new Date());
        boolean success = FileUtils.writeFile(configPath, settingJSON, false, "UTF-8");
        // Clearing the flag only on success makes repeated save calls no-ops until the profile is
        // marked changed again, while a failure keeps it pending.
        if (success)
            profile.setChanged(false);
        else
            profile.setLastChangeTime(lastChangeTime);
        return success;
    }

    /**
     * Gets area allow info json cfg.
     *
     * @return the area allow info json cfg
     */
    public synchronized static String getAreaAllowInfoJsonCfg() {
        // Any exception while locating, reading or decrypting becomes null, the same result as a
        // missing or empty file.
        try {
            final String areaAllowInfoFile = ProfileFileManager.getAreaAllowInfoAbsoluteFile(context);
            String text = FileUtils.readAllText(new File(areaAllowInfoFile), "UTF-8");
            if(TextUtils.isEmpty(text)) {
                return null;
            }
            // The file holds ciphertext written by saveAreaAllowInfoJsonCfg; an empty decryption
            // result is also reported as null.
            text = RemoteServiceProxy.desDecrypt(text);
            return TextUtils.isEmpty(text) ? null : text;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Save area allow info json cfg boolean.
     *
     * @param strCfgJson the str cfg json
     * @return the boolean
     */
    public synchronized static boolean saveAreaAllowInfoJsonCfg(String strCfgJson) {
        if (strCfgJson == null) {
            return false;
        }

        try {
            final String areaAllowInfoFile = ProfileFileManager.getAreaAllowInfoAbsoluteFile(context);
            // The text is encrypted before writing; an empty cipher result returns false and
            // leaves the existing file untouched.
            strCfgJson = RemoteServiceProxy.desEncrypt(strCfgJson);
            if(TextUtils.isEmpty(strCfgJson)) {
                return false;
            }

            return FileUtils.writeFile(areaAllowInfoFile, strCfgJson, false, "UTF-8");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gets adas cfg.
     *
     * @return the adas cfg
     */
    public synchronized static AdasProfile getAdasCfg() {
        // Once an ADAS profile has been loaded or saved, the cached object is returned without
        // reading the file, so later changes to the file are not seen.
        if(adasProfile != null) {
            return adasProfile;
        }

        try {
            final String adasFile = ProfileFileManager.getAdasAbsoluteFile(context);
            String text = FileUtils.readAllText(new File(adasFile), "UTF-8");
            if(TextUtils.isEmpty(text)) {
                return null;
            }

            text = RemoteServiceProxy.desDecrypt(text);
            if(!TextUtils.isEmpty(text)) {
                // Only a non-empty decryption is parsed and cached; null results are not cached,
                // so the next call reads the file again.
                adasProfile = AdasProfile.fromJson(text);
                return adasProfile;
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Save adas cfg boolean.
     *
     * @param adasProfile the adas profile
     * @return the boolean
     */
    public synchronized static boolean saveAdasCfg(AdasProfile adasProfile) {
        if(adasProfile == null) {
            // A null profile counts as success without writing anything or touching the cache.
            return true;
        }

        try {
            final String adasFile = ProfileFileManager.getAdasAbsoluteFile(context);
            String base64Str = adasProfile.toString();
            // The JSON from toString is encrypted with desEncrypt, the counterpart of the
            // desDecrypt step in getAdasCfg.
            base64Str = RemoteServiceProxy.desEncrypt(base64Str);
            if(TextUtils.isEmpty(base64Str)) {
                return false;
            }

            boolean saveState = FileUtils.writeFile(adasFile, base64Str, false, "UTF-8");
            if(saveState) {
                // The cache is replaced only after the write succeeds, so a failed save leaves the
                // previously cached profile in place.
                ApplicationProfileStorage.adasProfile = adasProfile;
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Clear adas cfg.
     */
    public synchronized static void clearAdasCfg() {
        if(adasProfile != null) {
            // The cached object is only deactivated, not dropped, so getAdasCfg keeps returning it
            // after the file is deleted.
            adasProfile.setActivate(false);
        }
        FileUtils.delete(ProfileFileManager.getAdasAbsoluteFile(context));
    }

    /**
     * Gets third activate profile.
     *
     * @param clazz the clazz
     * @return the third activate profile
     */
    public synchronized static <T> T getThirdActivateProfile(Class<T> clazz) {
        try {
            final String activateFile =  ProfileFileManager.getThirdActivateAbsoluteFile(context);
            String text = FileUtils.readAllText(new File(activateFile), "UTF-8");
            if(!TextUtils.isEmpty(text)) {
                // Unlike the ADAS and area files, this one is parsed as plain JSON into the
                // requested class; a parse error returns null.
                Object obj = JSON.parseObject(text, clazz);
                return (T)obj;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Save third activate cfg boolean.
     *
     * @param <T>          the type parameter
     * @param activateCfg the activate cfg
     * @return the boolean
     */
    public synchronized static <T> boolean saveThirdActivateCfg(T activateCfg) {
        if(activateCfg == null) {
            // A null configuration counts as success and nothing is written.
            return true;
        }

        try {
            final String activateFile =  ProfileFileManager.getThirdActivateAbsoluteFile(context);
            // Serialized with fastjson and written unencrypted, so getThirdActivateProfile can
            // read it back with the matching class.
            String activateCfgStr = JSON.toJSONString(activateCfg);
            return FileUtils.writeFile(activateFile, activateCfgStr, false, "UTF-8");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes the activation file; nothing is cached for it, so the next getThirdActivateProfile
     * goes straight to the file.
     */
    public synchronized static void clearThirdActivate() {
        FileUtils.delete(ProfileFileManager.getThirdActivateAbsoluteFile(context));
    }
}
