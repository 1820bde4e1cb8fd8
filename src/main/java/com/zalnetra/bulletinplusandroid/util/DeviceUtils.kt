/*
 * Reports the device model name from android.os.Build.
 */
package com.zalnetra.bulletinplusandroid.util

import android.os.Build

object DeviceUtils {
    fun getDeviceModel(): String = Build.MODEL
}
