package app.tracker;

import java.util.HashMap;

import okhttp3.OkHttpClient;

/**
 * Settings supplied once to IKTracker.init; a null config makes init throw.
 */
public interface TrackerConfig {

  String getAppKey();

  String getChannel();

  String getAppId();

  String getSdkVersion();

  String getLatitude();

  String getLongitude();

  String getCampaign();

  String getProvince();

  String getLanguage();

  String getCountry();

  HashMap<String, String> getExtras();

  String getUid();

  String getClientId();

  String getAppName();

  String getPackageName();

  String getDeviceModel();

  /**
   * Used by the send strategies; unit is not fixed here.
   */
  long getUploadInterval();

  String getCity();

  String getBizCode();

  String getUploadUrl();

  String getOsVersion();

  /**
   * May return null; init then keeps the network manager's existing client.
   */
  OkHttpClient getHttpClient();

  boolean isDebug();

  String getSource();

  int getRetryCount();

}
