/*
 * Caches one VCIProfile in a static field. The first get loads it lazily from the hot-update
 * config file, whose text passes through RemoteServiceProxy.desDecrypt before JSON parsing. Saving
 * runs the JSON through desEncrypt, writes the file and then replaces the cache. clearProfileCache
 * makes the next get read the file again. All three methods are synchronized on the class, so a
 * load and a save never run at the same time.
 */
package com.draronex.settings;

import android.text.TextUtils;

import com.draronex.dcloud.RemoteServiceProxy;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;

public class VCIProfileStorage {

    private static VCIProfile vciProfile;

    /**
     * A failed load is not cached. Empty file text, an empty decryption result or any exception
     * all return null, and each later call tries the file again.
     */
    public synchronized static VCIProfile getVCIProfile() {
        if (vciProfile != null) {
            return vciProfile;
        }
        try {
            String VCIFile = ProfileFileManager.getVCIHotUpdateConfigAbsoluteFile(ContextHolder.getContext());
            String encryptedProfileContent = FileUtils.readAllText(new File(VCIFile), "UTF-8");
            if (TextUtils.isEmpty(encryptedProfileContent)) {
                return null;
            }
            String vciContent = RemoteServiceProxy.desDecrypt(encryptedProfileContent);
            if (!TextUtils.isEmpty(vciContent)) {
                vciProfile = VCIProfile.fromJson(vciContent);
                return vciProfile;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * 刷新VCIProfile内容
     */
    public synchronized static boolean saveVCIProfile(VCIProfile profile) {
        // A null profile counts as success and leaves both the file and the cache untouched.
        if(profile == null) {
            return true;
        }
        try {
            String VCIFile = ProfileFileManager.getVCIHotUpdateConfigAbsoluteFile(ContextHolder.getContext());
            String vciContent = RemoteServiceProxy.desEncrypt(profile.toString());
            if (TextUtils.isEmpty(vciContent)) {
                return false;
            }
            // The cache changes only after the write succeeds, so a failed write keeps the
            // previously cached profile.
            if (FileUtils.writeFile(VCIFile, vciContent, false, "UTF-8")) {
                vciProfile = profile;
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * 清除缓存的VCIProfile
     */
    public synchronized static void clearProfileCache() {
        if (vciProfile != null) {
            vciProfile = null;
        }
    }

}
