/*
 * Loads an app's detail and paged history on worker threads and publishes them as LiveData. fetch
 * parses the reply at the backend URL plus a path with Gson, turns any exception into DataError
 * and posts the state to the main looper, where the caller's callback stores it. Good history
 * pages are appended to historyState and republished with their has flag. PageState keeps the page
 * last asked for, which RefreshLoadListener resets to 1 on refresh and advances by one on load
 * more.
 */
package com.lanlator.banana.page.appdetail

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.lanlator.banana.R
import com.lanlator.banana.page.appdetail.data.AppDetailBean
import com.lanlator.banana.page.appdetail.data.AppDetailsBean
import com.lanlator.banana.page.appdetail.data.HistoryPage
import com.lanlator.base.utils.JsonUtils
import com.lanlator.base.utils.UiHandler
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import unnamed.DataError
import unnamed.DataState
import unnamed.DataSuccess

class PageState(var current: Int = 1) {
    fun setPage(page: Int) {
        current = page
    }
}

/** Loads one app's detail and history pages from the backend. */
class AppDetailViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Forms every request path, so it must be set before fetching, as MainActivity does.
     */
    var appId = ""
    private val baseUrl = app.getString(R.string.backend_url)
    val appDetailBeanLiveData = MutableLiveData<DataState<AppDetailBean>>()
    val appListState = MutableLiveData<DataState<HistoryPage>>()
    val pageState = MutableLiveData(PageState())
    val historyState = MutableLiveData<ArrayList<AppDetailsBean>>()

    fun getAppDetail() = fetch("app/$appId", AppDetailBean::class.java) { appDetailBeanLiveData.value = it }

    fun getAppHistory(page: Int = pageState.value!!.current) {
        // Set first so that a failure can step back from it; a failed refresh leaves current at 0,
        // and the next load more asks for page 1.
        pageState.value!!.setPage(page)
        fetch("app/$appId/history?page=$page", HistoryPage::class.java) {
            val result = it.data
            if (result == null) {
                pageState.value!!.setPage(page - 1) // the next load asks for the failed page again
                appListState.value = it
            } else {
                historyState.value = (historyState.value ?: ArrayList()).apply { addAll(result.apps) }
                // After two pages of 3 rows this holds 6; the copy keeps later appends out of
                // lists that observers already hold.
                appListState.value = DataSuccess(HistoryPage(ArrayList(historyState.value!!), result.has))
            }
        }
    }

    fun downloadCount(pkgId: Int) = thread {
        // Reading responseCode sends the POST; the reply and any failure are ignored.
        runCatching { (URL("${baseUrl}count/$pkgId").openConnection() as HttpURLConnection).apply { requestMethod = "POST" }.responseCode }
    }

    private fun <T> fetch(path: String, type: Class<T>, post: (DataState<T>) -> Unit) = thread {
        val state = try {
            DataSuccess(JsonUtils.json.fromJson(URL(baseUrl + path).readText(), type))
        } catch (e: Exception) {
            DataError()
        }
        // LiveData values may be set only on the main thread.
        UiHandler.handler.post { post(state) }
    }
}

/** Refresh loads page 1 again with the rows cleared; load more loads the next page. */
class RefreshLoadListener(fragment: Fragment) : OnRefreshLoadMoreListener {
    private val viewModel: AppDetailViewModel by fragment.activityViewModels()

    override fun onRefresh(refreshLayout: RefreshLayout) {
        viewModel.historyState.value = ArrayList()
        viewModel.getAppHistory(1)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) = viewModel.getAppHistory(viewModel.pageState.value!!.current + 1)
}
