/*
 * Holds one scale factor, starting at 1.0, with no methods that read or change it.
 */
package com.obmedor.benchmark.full.model;

public class Ratio {
    private double scale = 1.0d;

}
