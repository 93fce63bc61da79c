package com.dalvitro.easylauncher;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
