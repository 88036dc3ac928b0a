package ru.lorlatec.player;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
