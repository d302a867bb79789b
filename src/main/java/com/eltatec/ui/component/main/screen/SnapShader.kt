package com.eltatec.ui.component.main.screen

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.RuntimeShader
import android.graphics.Shader

/** The dust shader over a captured frame, at progress 0 (API 33+). */
fun createSnapShader(bitmap: Bitmap, density: Float): RuntimeShader =
    DustShaderHelper.createDustShader().also {
        DustShaderHelper.setSourceImage(it, BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP))
        DustShaderHelper.setSize(it, bitmap.width.toFloat(), bitmap.height.toFloat())
        DustShaderHelper.setDisplayScale(it, density)
        DustShaderHelper.resetProgress(it)
    }
