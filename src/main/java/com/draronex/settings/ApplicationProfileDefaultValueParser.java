package com.draronex.settings;

import android.content.Context;

import com.draronex.diagnostic.fwcom.DeviceCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Builds the default profile that ApplicationProfileStorage merges under profile.json. The fixed
 * values (every Boolean and Integer the code unboxes, units, cultures) ship in the asset
 * profile_default.json; the device identity comes from DeviceCompat, the culture from the system
 * locale, and the cloud addresses from AppConstant for that culture.
 */
public final class ApplicationProfileDefaultValueParser {

    public static final String DEFAULT_PROFILE_ASSET = "profile_default.json";

    public static ApplicationProfile getDefaultApplicationProfile(Context context) {
        ApplicationProfile profile = ApplicationProfile.fromJSON(readAsset(context, DEFAULT_PROFILE_ASSET));
        if (profile == null) {
            throw new IllegalStateException("no default profile in assets/" + DEFAULT_PROFILE_ASSET);
        }
        UserProfile userProfile = profile.getUserProfile();
        userProfile.setDeviceID(DeviceCompat.getDeviceID(context));
        userProfile.setSerialNo(DeviceCompat.getSerialNo(context));
        userProfile.setModel(DeviceCompat.getModel(context));
        userProfile.setCulture(getSystemCulture());
        AppConstant.getCultureModelProfileUrl(profile.getModelProfile(), userProfile.getCulture());
        return profile;
    }

    /**
     * The system language in the profile's form: Chinese keeps its region ("zh-CN", "zh-TW"),
     * every other language is its bare code ("en", "fr").
     */
    private static String getSystemCulture() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            return "zh-" + (locale.getCountry().isEmpty() ? "CN" : locale.getCountry());
        }
        return language.isEmpty() ? "en" : language;
    }

    private static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("cannot read assets/" + name, e);
        }
    }
}
