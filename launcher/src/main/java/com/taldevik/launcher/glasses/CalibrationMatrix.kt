/*
 * Matrix dimensions with the entries held in one flat DoubleArray.
 */
package com.taldevik.launcher.glasses

data class CalibrationMatrix(
    val rows: Int,
    val columns: Int,
    val values: DoubleArray,
)
