package com.obmedor.benchmark.full.utils;

/**
 * Stand-in for the benchmark engine's native score library, which can't be had here. It hands back only the score
 * data that a run wrote to it: the engine's scene writes through {@link #write}; with no run, there is none.
 */
public class jni3d {
    private static byte[] data;

    /** The engine side: a run's score data. */
    public static void write(byte[] score) {
        data = score;
    }

    public static byte[] getData() {
        if (data == null) throw new IllegalStateException("no benchmark run wrote score data");
        return data;
    }
}
