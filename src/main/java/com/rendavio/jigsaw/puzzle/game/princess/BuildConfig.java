package com.rendavio.jigsaw.puzzle.game.princess;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
