package com.draronex.settings;

import android.content.Context;

public class ApplicationSettings {
    static ApplicationSettings instance;

    /**
     * Gets instance.
     *
     * @param context the context
     * @return the instance
     */
    public synchronized static ApplicationSettings getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationSettings(context);
        }

        return instance;
    }


    private Context context;


    /**
     * Instantiates a new Application settings.
     *
     * @param context the context
     */
    ApplicationSettings(Context context) {
        this.context = context;

    }

    /**
     * Gets application profile.
     *
     * @param refresh the refresh
     * @return the application profile
     */
    public ApplicationProfile getApplicationProfile(boolean refresh) {
        return ApplicationProfileStorage.load(context, refresh);
    }

    /**
     * Gets user profile.
     *
     * @return the user profile
     */
    public UserProfile getUserProfile() {
        return getApplicationProfile(false).getUserProfile();
    }

    /**
     * Gets model profile.
     *
     * @return the model profile
     */

    public ModelProfile getModelProfile() {
        ApplicationProfile appProp = getApplicationProfile(false);
        return AppConstant.getCultureModelProfileUrl(appProp.getModelProfile(),appProp.getUserProfile().getCulture());
    }

    /**
     * Gets ui package.
     *
     * @return the ui package
     */
    public UIPackage getUIPackage() {
        return getApplicationProfile(false).getUiPackage();
    }

    /**
     * Gets area allow info.
     *
     * @return the area allow info
     */
    public String getAreaAllowInfo() {
        return ApplicationProfileStorage.getAreaAllowInfoJsonCfg();
    }

    /**
     * Save area allow info.
     *
     * @param strCfgJson the str cfg json
     */
    public void saveAreaAllowInfo(String strCfgJson) {
        ApplicationProfileStorage.saveAreaAllowInfoJsonCfg(strCfgJson);
    }

    /**
     * Gets adas profile.
     *
     * @return the adas profile
     */
    public AdasProfile getAdasProfile() {
        return ApplicationProfileStorage.getAdasCfg();
    }

    /**
     * Sets adas profile.
     *
     * @param adasProfile the adas profile
     */
    public void setAdasProfile(AdasProfile adasProfile) {
        ApplicationProfileStorage.saveAdasCfg(adasProfile);
    }

    /**
     * Clear adas profile.
     */
    public void clearAdasProfile() {
        ApplicationProfileStorage.clearAdasCfg();
    }

    /**
     * Gets getThirdActivateProfile.
     *
     * @param clazz the clazz
     * @return the third activate profile
     */
    public <T> T getThirdActivateProfile(Class<T> clazz) {
        return ApplicationProfileStorage.getThirdActivateProfile(clazz);
    }

    /**
     * Save getThirdActivateProfile boolean.
     *
     * @param <T>          the type parameter
     * @param strTIActivateJson the tiActivateJson
     * @return the boolean
     */
    public <T> boolean saveThirdActivateCfg(T strTIActivateJson) {
        return ApplicationProfileStorage.saveThirdActivateCfg(strTIActivateJson);
    }

    /**
     * Clear third activate profile.
     */
    public void clearThirdActivate() {
        ApplicationProfileStorage.clearThirdActivate();
    }



    /**
     * Persist boolean.
     *
     * @return the boolean
     */
    public boolean persist() {
        return ApplicationProfileStorage.save();
    }

    /**
     * Sync.
     */
    public void sync() {
    }

}
