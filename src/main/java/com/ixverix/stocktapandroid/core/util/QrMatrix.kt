package com.ixverix.stocktapandroid.core.util

/** Square module grid of a QR payload, stored row by row. */
class QrMatrix(val size: Int, private val modules: BooleanArray) {
  /**
   * Row-major: index y*size+x; x and y must be in 0 until size.
   */
  fun get(x: Int, y: Int): Boolean = modules[y * size + x]
}
