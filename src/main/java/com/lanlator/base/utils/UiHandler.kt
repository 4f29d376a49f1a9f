/*
 * A Handler on the main looper; posted work runs on the UI thread.
 */
package com.lanlator.base.utils

import android.os.Handler
import android.os.Looper

object UiHandler {
    val handler = Handler(Looper.getMainLooper())
}
