package com.qualevio.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "fieldTest";
  public static final String APPLICATION_ID = "com.qualevio.android.fieldtest";
  public static final String VERSION_NAME = "3.3";
  public static final int VERSION_CODE = 11;
  public static final boolean PLAY_DISTRIBUTION = false;
  public static final String VOICE_PACKAGE_URL = "https://service-host.example/downloads/tts/kokoro-v1.1-zh-1.13.8.pack";
  public static final String VOICE_NATIVE_BASE = "https://service-host.example/downloads/tts/native-1.13.8";
  public static final boolean BUNDLED_TTS_NATIVE = false;
  public static final boolean LOCAL_VOICE_TEST = false;
  public static final String TEST_SERVICE_ORIGIN = "https://service-host.example";
}
