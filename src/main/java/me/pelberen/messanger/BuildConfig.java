package me.pelberen.messanger;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
