/*
 * Holds build-time feature switches and two device helpers: a lazily cached check of whether the
 * running model is in a fixed list that shows data-stream reports in the Chinese-customer form,
 * and a trigger that broadcasts an update notice when an update marker file exists. Its main job
 * is filling a ModelProfile with every cloud service base URL, choosing the China or international
 * host from the culture for each one.
 */
package com.draronex.settings;

import android.content.Intent;
import android.os.Environment;

import com.draronex.dcloud.CloudAddress;
import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;

import java.io.File;

public final class AppConstant {

  //是否支持打开系统设置页面
  public static final boolean isSupportedOpenSystemSetting = true;

  //是否显示系统升级选项
  public static final boolean isSupportedShowSystemUpgrade = true;

  //是否支持导入VIN码函数提示框中车辆年款
  public static final boolean isSupportedVinVehicleYearShow = false;


  //目前支持传递中国客户版本的数据流品牌(新增品牌,请改这里)
  private static final String[] CNReportSupportShowDateStream = {
      "TDS810", "TDS860"
  };

  /**
   * Boxed so that null can mean not yet computed; the first call to isSupportCNDataStreamReport
   * fills it, and later calls reuse that answer for the rest of the process.
   */
  private static Boolean isSupportCNDataStreamReport;

  /**
   * 目前支持中国客户显示数据流串的品牌
   */
  public static boolean isSupportCNDataStreamReport() {
    // The device model is read only once, and the list match ignores case, so a model reported in
    // lower case still matches.
    if (AppConstant.isSupportCNDataStreamReport == null) {
      AppConstant.isSupportCNDataStreamReport
          = ArrayUtil.containsIgnoreCase(CNReportSupportShowDateStream, DeviceCompat.getModel(ContextHolder.getContext()));
    }
    return AppConstant.isSupportCNDataStreamReport != null && AppConstant.isSupportCNDataStreamReport;
  }

  /**
   * 打开系统更新提示
   */
  public static void showSystemUpgrade() {
      // Only devices of the Normal type are checked; any other type returns without touching
      // storage or sending anything.
      if (DeviceCompat.getDeviceType(ContextHolder.getContext()) == DeviceCompat.DeviceType.Normal) {
        boolean hasUpgrade = false;
        // The marker is a file named update.txt at the root of external storage; only its
        // presence, not its content, decides whether the broadcast goes out.
        String filePath = Environment.getExternalStorageDirectory().getPath()
                + File.separator + "update.txt";
        File f = new File(filePath);
        if (f.exists()) {
          hasUpgrade = true;
        }
        if (hasUpgrade) {
            Intent intent = new Intent();
            // The intent carries an action and no extras, so receivers learn that an update is
            // present and nothing more.
            intent.setAction("com.android.draronex.otastatus");
            ContextHolder.getContext().sendBroadcast(intent);
        }
      }
  }

  //---------------------------------------云服务URL-------------------------------------------------------
  // Every address below passes through CloudAddress.rewrite, which points it at the stand-in
  // server when the draronex.cloud.standin setting is on and leaves it unchanged otherwise.
  /**
   * 获取地区化的文件下载服务URL
   *
   * @param culture 指定地区化
   */
  public static ModelProfile getCultureModelProfileUrl(String culture) {
    // Convenience overload that fills a new ModelProfile and returns it.
    ModelProfile modelProfile = new ModelProfile();
    return getCultureModelProfileUrl(modelProfile, culture);
  }

  /**
   * 获取地区化的文件下载服务URL
   *
   * @param modelProfile 需要接收数据的对象
   * @param culture 指定地区化
   */
  public static ModelProfile getCultureModelProfileUrl(ModelProfile modelProfile, String culture) {
    // Every culture-dependent address below takes the China host when MiscUtils.reverseCulture
    // returns "cn" in any letter case, and the international host otherwise.
    boolean isCNCulture = MiscUtils.reverseCulture(culture).equalsIgnoreCase("cn");
    String value = "https://api-intl.example/ps90svc/AuthService.asmx/";
    if (isCNCulture) {
      value = "https://api-cn.example/ps90svc/AuthService.asmx/";
    }
    modelProfile.setCloudPadServiceUri(CloudAddress.rewrite(value));

    value = "https://api-intl.example/ugdsvc/UpgradeService.asmx/";
    if (isCNCulture) {
      value = "https://api-cn.example/ugdsvc/UpgradeService.asmx/";
    }
    modelProfile.setCloudUpgradeServiceUri(CloudAddress.rewrite(value));

    if (isCNCulture) {
      value = "https://api-cn.example/padgdsvc/";
    } else {
      value = "https://api-intl.example/padgdsvc/";
    }
    modelProfile.setCloudCheckUIUri(CloudAddress.rewrite(value));

    value = "https://api-intl.example/productsvc/vsearch/";
    if (isCNCulture) {
      value = "https://api-cn.example/productsvc/vsearch/";
    };
    // The VIN database and ECU data addresses go through static setters, so they are shared by all
    // ModelProfile instances rather than stored only on the one passed in.
    ModelProfile.setVinDatabaseUri(CloudAddress.rewrite(value));

    value = "https://api-intl.example/sharesvc/ECUData/";
    if (isCNCulture){
      value = "https://api-cn.example/sharesvc/ECUData/";
    };
    ModelProfile.setEcuDataUri(CloudAddress.rewrite(value));

    value = "https://api-intl.example/ecusvc/";
    if (isCNCulture) {
      value = "https://api-cn.example/ecusvc/";
    };
    modelProfile.setCloudOSSServiceUri(CloudAddress.rewrite(value));

    value = "https://api-intl.example/logsvc/";
    if (isCNCulture) {
      value = "https://api-cn.example/logsvc/";
    };
    modelProfile.setCloudLogServiceUri(CloudAddress.rewrite(value));

    value = "https://api-intl.example/ecusvc/vinpic/upload";
    if (isCNCulture) {
      value = "https://api-cn.example/ecusvc/vinpic/upload";
    };
    modelProfile.setCloudEcuDataBaseUri(CloudAddress.rewrite(value));

    value = "https://api-intl.example/ddatasvc/malCode/findCode";
    if (isCNCulture) {
      value = "https://api-cn.example/ddatasvc/malCode/findCode";
    };
    modelProfile.setDtcOnlineServiceUri(CloudAddress.rewrite(value));

    // Static resources use one host whatever the culture.
    value = "https://downloads.example/";
    modelProfile.setStaticResourceBaseUri(CloudAddress.rewrite(value));

    value = "https://api-intl.example/productsvc/";
    if (isCNCulture) {
      value = "https://api-cn.example/productsvc/";
    };
    modelProfile.setCloudAppUpgradeUri(CloudAddress.rewrite(value));

    // The OSS upload base is also culture independent.
    modelProfile.setCloudOSSUploadBaseUri(CloudAddress.rewrite("https://oss-upload.example/"));

    value = "https://api-intl.example/padgdsvc/";
    if (isCNCulture) {
      value = "https://api-cn.example/padgdsvc/";
    };
    // The same address serves as both the resource request base and the version-checking base.
    modelProfile.setCloudResRequestUri(CloudAddress.rewrite(value));
    modelProfile.setVciCheckingVerUri(CloudAddress.rewrite(value));

    value = "https://api-intl.example/diagviewsvc/index.html";
    if (isCNCulture) {
      value = "https://api-cn.example/diagviewsvc/index.html";
    }
    modelProfile.setIdmUrlHead(CloudAddress.rewrite(value));

    value = "https://api-intl.example/utilssvc/";
    if (isCNCulture) {
      value = "https://api-cn.example/utilssvc/";
    }
    modelProfile.setEmailSendUri(CloudAddress.rewrite(value));
    return modelProfile;
  }

}
