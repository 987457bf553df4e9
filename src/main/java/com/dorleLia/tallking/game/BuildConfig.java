package com.dorleLia.tallking.game;

public final class BuildConfig {
  public static final String ADM_IDINTERSTITIAL = "YOUR_ADMOB_INTERSTITIAL_ID";
  public static final String ADM_NATIVE_1 = "YOUR_ADMOB_NATIVE_ID";
  public static final String ADM_NATIVE_FUll_Interstial = "YOUR_ADMOB_NATIVE_INTERSTITIAL_ID";
  public static final String ADM_REW_VIDEO = "YOUR_ADMOB_REWARDED_VIDEO_ID";
  public static final String ADM_banner = "YOUR_ADMOB_BANNER_ID";

  public static final boolean ADS_INT_ENABLED = true;

  public static final String APPLICATION_ID = "com.dinosaur.talking.game";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String FB_BANNER = "YOUR_FB_BANNER_PLACEMENT_ID";
  public static final String FB_NATIVE_INTERSTITIAL = "YOUR_FB_NATIVE_INTERSTITIAL_PLACEMENT_ID";

  public static final String FLAVOR = "t005_gp_";

  public static final boolean IS_CHILD = false;

  public static final boolean IS_PRO = false;

  public static final String ImaProdaja = "Ne";

  public static final String Notif_ID = "01005";

  public static final String SmartUrl = "";

  public static final int VERSION_CODE = 34;

  public static final String VERSION_NAME = "1.2.5";

  public static final String fANALYTIC = "YOUR_FLURRY_API_KEY";

  public static final String ironSource_appKEY = "YOUR_IRONSOURCE_APP_KEY";

  public static final boolean permOnStart = false;
}
