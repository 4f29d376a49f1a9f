/*
 * Queues a block to run later on the main thread's looper.
 */
package com.lanlator.banana.coroutine

import com.lanlator.base.utils.UiHandler

/** Runs blocks on the UI thread. */
object UiDispatcher {
    fun run(block: () -> Unit) = UiHandler.handler.post(block)
}
