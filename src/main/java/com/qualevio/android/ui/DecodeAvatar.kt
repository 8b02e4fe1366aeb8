package com.qualevio.android.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Декодирование байтов аватара в [Bitmap]; null, если данные не удалось декодировать.
 */
fun decodeAvatar(bytes: ByteArray): Bitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
