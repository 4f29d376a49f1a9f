// Stand-in for the reward-ad service: always ready; showAd shows nothing and reports the ad done.
package com.lanlator.banana.ad

import com.lanlator.banana.page.main.MainActivity
import com.lanlator.base.utils.UiHandler

class AdManager(private val activity: MainActivity) {
    fun isReady() = true

    fun showAd() = UiHandler.handler.post { activity.onAdDone() }
}
