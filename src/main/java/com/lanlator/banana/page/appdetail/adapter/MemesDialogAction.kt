/*
 * A no-argument callback that calls the activity's adManager.showAd, clears isShowLoading and sets
 * the activity's url to the item's linkUrl.
 */
package com.lanlator.banana.page.appdetail.adapter

import com.lanlator.banana.page.appdetail.data.AppDetailsBean
import com.lanlator.banana.page.main.MainActivity

class MemesDialogAction(
    private val activity: MainActivity,
    private val item: AppDetailsBean
) : () -> Unit {

    override fun invoke() {
        activity.adManager.showAd()
        activity.isShowLoading = false
        activity.url = item.linkUrl
    }
}
