/*
 * Persisted application profile holding change and sync times, the user and model profiles and the
 * UI package, stored as JSON. The setters for the sync time and the sub-objects raise a sticky
 * changed flag, and isChanged also folds in the user and model profiles' own flags, so a caller
 * can tell whether to save; setChanged sets or clears all three at once. upgrade fills whatever
 * one profile lacks from another.
 */
package com.draronex.settings;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;

import java.io.Serializable;
import java.util.Date;

public final class ApplicationProfile implements Serializable {

  /**
   * 最后数据修改时间
   */
  private Date lastChangeTime;

  /**
   * 最后一次与云同步时间
   */
  private Date lastSyncTime;

  /**
   * 用户配置信息
   */
  private UserProfile userProfile;

  /**
   * 模块配置信息
   */
  private ModelProfile modelProfile;

  /**
   * UIPackage
   */
  private UIPackage uiPackage;

  /**
   * App版本
   */
  @JSONField(deserialize = false)
  private String appVersionName;

  /**
   * App版本号
   */
  @JSONField(deserialize = false)
  private int appVersionCode;

  /**
   * App Model
   */
  @JSONField(deserialize = false)
  private String appModel;

  //标记
  @JSONField(deserialize = false, serialize = false)
  private boolean changed;

  //getter
  public Date getLastChangeTime() {
    return lastChangeTime;
  }

  /**
   * Unlike the other setters for the stored objects, this one leaves the changed flag alone.
   */
  public void setLastChangeTime(Date lastChangeTime) {
    this.lastChangeTime = lastChangeTime;
  }

  public Date getLastSyncTime() {
    return lastSyncTime;
  }

  public void setLastSyncTime(Date lastSyncTime) {
    if (!changed) {
      // Trace: a non-null value replacing null gives true; a different object gives true even if
      // it is equal in value; the same reference gives false; null replacing a value gives true;
      // null over null gives false. Once true, the flag stays true until setChanged(false).
      changed = lastSyncTime != null ? ((this.lastSyncTime == null || lastSyncTime != this.lastSyncTime)) : (this.lastSyncTime != null);
    }
    this.lastSyncTime = lastSyncTime;
  }

  public UserProfile getUserProfile() {
    return userProfile;
  }

  public void setUserProfile(UserProfile userProfile) {
    if (!changed) {
      changed = userProfile != null ? ((this.userProfile == null || userProfile != this.userProfile)) : (this.userProfile != null);
    }
    this.userProfile = userProfile;
  }

  public ModelProfile getModelProfile() {
    return modelProfile;
  }

  public void setModelProfile(ModelProfile modelProfile) {
    if (!changed) {
      changed = modelProfile != null ? ((this.modelProfile == null || modelProfile != this.modelProfile)) : (this.modelProfile != null);
    }
    this.modelProfile = modelProfile;
  }

  public UIPackage getUiPackage() {
    return this.uiPackage;
  }

  public void setUiPackage(UIPackage uiPackage) {
    if (!changed) {
      changed = uiPackage != null ? ((this.uiPackage == null || uiPackage != this.uiPackage)) : (this.uiPackage != null);
    }
    this.uiPackage = uiPackage;
  }

  public String getAppVersionName() {
    return appVersionName;
  }

  public void setAppVersionName(final String appVersionName) {
    this.appVersionName = appVersionName;
  }

  public int getAppVersionCode() {
    return appVersionCode;
  }

  public void setAppVersionCode(final int appVersionCode) {
    this.appVersionCode = appVersionCode;
  }

  public String getAppModel() { return appModel; }

  public void setAppModel(final String appModel) { this.appModel = appModel; }

  //方法
  public boolean isChanged() {
    // The UI package has no flag of its own, so replacing it is seen only through this object's
    // flag.
    return changed || (userProfile != null && userProfile.isChanged()) || (modelProfile != null && modelProfile.isChanged());
  }

  /**
   * Pushes the same value down to the user and model profiles, so setChanged(false) after saving
   * clears every flag that isChanged reads.
   */
  public void setChanged(boolean changed) {
    this.changed = changed;
    if (this.userProfile != null) {
      this.userProfile.setChanged(changed);
    }
    if (this.modelProfile != null) {
      this.modelProfile.setChanged(changed);
    }
  }

  @Override
  public String toString() {
    // WriteMapNullValue writes null fields as explicit nulls; fields marked not to serialize, such
    // as changed, are left out.
    return JSON.toJSONString(this, SerializerFeature.WriteMapNullValue);
  }

  public static ApplicationProfile fromJSON(String json) {
    try {
      // Null or empty input and any parse failure all yield null; the version and model fields are
      // ignored on parsing, so they keep their defaults.
      return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, ApplicationProfile.class);
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Fills each null field of profile from appProfile and reports whether profile changed. Example:
   * if profile's uiPackage is null and its user profile is already complete, uiPackage is copied
   * and true is returned even when UserProfile.upgrade reports false.
   */
  public static boolean upgrade(ApplicationProfile appProfile, ApplicationProfile profile) {
    boolean ret = false;
    if (appProfile != null && profile != null) {
      if (profile.lastChangeTime == null) {
        profile.lastChangeTime = appProfile.lastChangeTime;
        ret = true;
      }
      if (profile.lastSyncTime == null) {
        profile.lastSyncTime = appProfile.lastSyncTime;
        ret = true;
      }
      if (profile.uiPackage == null) {
        profile.uiPackage = appProfile.uiPackage;
        ret = true;
      }
      if (profile.userProfile == null) {
        profile.userProfile = appProfile.userProfile;
        ret = true;
      } else {
        // An existing user profile is merged one level down, and its result counts only when
        // nothing earlier has already set ret.
        boolean modified = UserProfile.upgrade(appProfile.userProfile, profile.userProfile);
        if (!ret) {
          ret = modified;
        }
      }
      if (profile.modelProfile == null) {
        profile.modelProfile = appProfile.modelProfile;
        ret = true;
      } else {
        //D9HD在非中文地区默认支持PDF手册
        if (DeviceUtil.isD9HD() && !profile.getUserProfile().getCulture().equalsIgnoreCase("cn")) {
          // When DeviceUtil.isD9HD holds and the culture is not "cn", the source model profile is
          // marked as supporting PDF files before the merge, so that setting can carry into
          // profile.
          appProfile.getModelProfile().setSupportPDFFile(true);
        }
        boolean modified = ModelProfile.upgrade(appProfile.modelProfile, profile.modelProfile);
        if (!ret) {
          ret = modified;
        }
      }
    }
    return ret;
  }

}
