package com.brametro.android.tactivo.sdk;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.brametro.android.tactivo.sdk";
  public static final String BUILD_TYPE = "bravira";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2100;
  public static final String VERSION_NAME = "2.1.0-bravira";
  // VID/PID combinations used for Tactivo devices
  public static final ArrayList<Pair<Short, Short>> TACTIVO_DEVICES = new ArrayList<>(
          Arrays.asList(
                  new Pair<>((short)0x1FBA, (short)0x0035)
          ));
}
