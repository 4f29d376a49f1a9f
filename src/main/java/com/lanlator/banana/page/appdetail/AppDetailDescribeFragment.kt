/*
 * Shows an app's description page: a summary rendered from HTML and a horizontal list of
 * screenshots, both filled from the detail data held by an activity-scoped AppDetailViewModel. The
 * binding is built by hand and fails fast if a required view is missing. setupRecyclerView must
 * run before observeData, because the observer writes to screenshotAdapter. Error results only
 * show a toast and leave the current content as it is.
 */
package com.lanlator.banana.page.appdetail

import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewbinding.ViewBinding
import androidx.viewbinding.ViewBindings
import com.lanlator.banana.R
import com.lanlator.base.view.HorizontalRecyclerview
import unnamed.AppGlobals
import unnamed.BaseFragment
import unnamed.DataError
import unnamed.DataSuccess
import unnamed.FragmentAppDetailDescribeBinding
import unnamed.HtmlImageGetter
import unnamed.ScreenshotAdapter
import unnamed.ToastUtils

class AppDetailDescribeFragment : BaseFragment<FragmentAppDetailDescribeBinding>() {

    private val viewModel by activityViewModels<AppDetailViewModel>()

    /**
     * This is lateinit, so reading it before setupRecyclerView has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var screenshotAdapter: ScreenshotAdapter

    override fun createViewBinding(inflater: LayoutInflater, container: ViewGroup?): ViewBinding {
        val view = inflater.inflate(R.layout.fragment_app_detail_describe, container, false)
        // id always holds the last ID looked up, so the exception at the end names the view that
        // was not found.
        var id = R.id.hrv_screenshot
        val hrvScreenshot = ViewBindings.findChildViewById<HorizontalRecyclerview>(view, id)
        if (hrvScreenshot != null) {
            id = R.id.tv_summary
            val tvSummary = ViewBindings.findChildViewById<AppCompatTextView>(view, id)
            if (tvSummary != null) {
                id = R.id.tv_title
                // tv_title must exist in the layout but is not kept in the binding
                if (ViewBindings.findChildViewById<AppCompatTextView>(view, id) != null) {
                    return FragmentAppDetailDescribeBinding(view as NestedScrollView, hrvScreenshot, tvSummary)
                }
            }
        }
        // For example, if tv_summary is absent, id is still R.id.tv_summary and the message names
        // that resource.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun setupRecyclerView() {
        screenshotAdapter = ScreenshotAdapter()
        binding.hrvScreenshot.apply {
            adapter = screenshotAdapter
            layoutManager = LinearLayoutManager(requireContext()).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }
        }
    }

    override fun observeData() {
        viewModel.appDetailBeanLiveData.observe(this) { data ->
            when (data) {
                is DataSuccess -> {
                    // A success result carrying null data changes nothing on screen.
                    data.data?.let {

                        // A summary that is empty or only whitespace is shown as "N/A" instead of
                        // being parsed.
                        binding.tvSummary.text = if (it.app.summary.isBlank()) {
                            "N/A"
                        } else {
                            // API 24 and higher use the overload that takes a mode flag; older
                            // versions fall back to the deprecated overload without one.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Html.fromHtml(it.app.summary, Html.FROM_HTML_MODE_LEGACY, HtmlImageGetter(binding.tvSummary), null)
                            } else {
                                @Suppress("DEPRECATION")
                                Html.fromHtml(it.app.summary, HtmlImageGetter(binding.tvSummary), null)
                            }
                        }
                        // An empty screenshot list is not submitted, so any list shown earlier
                        // stays in place.
                        if (it.app.screenshot.isNotEmpty()) {
                            screenshotAdapter.differ.submitList(it.app.screenshot)
                        }
                    }
                }

                is DataError -> {
                    ToastUtils.showToast(AppGlobals.getString(com.lanlator.base.R.string.common_network_error))
                }
            }
        }
    }

    override fun isSwipeRefreshEnabled(): Boolean {
        return false
    }
}
