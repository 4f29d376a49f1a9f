/*
 * Sets the process-wide holders, reads the app id from the launching intent, starts the detail
 * request and adds the describe and history fragments in one transaction. The view model made here
 * is the activity-scoped one that the fragments reach through activityViewModels, so they share
 * its appId and data. onAdDone opens url, when set, through ACTION_VIEW.
 */
package com.lanlator.banana.page.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import com.arialyy.aria.core.Aria
import com.lanlator.banana.R
import com.lanlator.banana.ad.AdManager
import com.lanlator.banana.page.appdetail.AppDetailDescribeFragment
import com.lanlator.banana.page.appdetail.AppDetailMemesFragment
import com.lanlator.banana.page.appdetail.AppDetailViewModel
import unnamed.AppGlobals
import unnamed.PermissionUtils

/** The detail page of the app whose id the intent's "appId" holds. */
class MainActivity : FragmentActivity() {
    var rewardAdEnabled = true
    val adManager = AdManager(this)
    var isShowLoading = false
    var url: String? = null // opened when the ad is done

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before anything reads AppGlobals or PermissionUtils.
        AppGlobals.app = application
        PermissionUtils.activity = this
        Aria.get(this).downloadConfig.setConvertSpeed(true)
        setContentView(R.layout.activity_main)
        val viewModel: AppDetailViewModel by viewModels()
        viewModel.appId = intent.getStringExtra("appId") ?: "1"
        viewModel.getAppDetail()
        supportFragmentManager.beginTransaction()
            .add(R.id.describe, AppDetailDescribeFragment()).add(R.id.memes, AppDetailMemesFragment()).commit()
    }

    fun onAdDone() {
        url?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
    }
}
