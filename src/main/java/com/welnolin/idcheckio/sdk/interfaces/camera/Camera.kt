/*
 * Camera facing values and a width-by-height size that compares by value.
 */
package com.welnolin.idcheckio.sdk.interfaces.camera

enum class Facing { FRONT, BACK }

data class Size(val width: Int, val height: Int)
