package com.alrefen.imcreader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
