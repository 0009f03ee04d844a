package com.elvebex.warpath.gp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lilithgames.wgame.android.tw";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tw";
  public static final int VERSION_CODE = 112;
  public static final String VERSION_NAME = "4.33.00";
}
