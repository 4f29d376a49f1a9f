/*
 * Shows a list of meme items from the view model shared with the hosting activity and runs a
 * download for each item through Aria. A download click first asks for storage permission. It then
 * does one of three things: shows a toast for an empty link, offers a reward-ad dialog, or creates
 * or toggles an Aria task keyed by the item's URL. downloadTasks maps each URL to its list
 * position and task id, and the annotated Aria callbacks use it to find the row to update.
 * initView must register with Aria before any callbacks can arrive, and onDestroy unregisters.
 */
package com.lanlator.banana.page.appdetail

import android.Manifest
import android.os.Build
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.OneShotPreDrawListener
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.arialyy.annotations.Download
import com.arialyy.aria.core.Aria
import com.arialyy.aria.core.task.DownloadTask
import com.lanlator.banana.coroutine.UiDispatcher
import com.lanlator.banana.page.main.MainActivity
import com.lanlator.base.R
import com.lanlator.base.utils.JsonUtils
import com.lanlator.base.utils.UiHandler
import com.scwang.smart.refresh.layout.constant.RefreshState
import unnamed.BaseBindingFragment
import unnamed.CommonDialogBuilder
import unnamed.AppGlobals
import unnamed.DataError
import unnamed.DataSuccess
import unnamed.DownloadPaths
import unnamed.FileUtils
import unnamed.FragmentAppDetailMemesBinding
import unnamed.LoadRunnable
import unnamed.MemesListAdapter
import unnamed.PermissionUtils
import unnamed.PreDrawAction
import unnamed.StorageUtils
import unnamed.ToastRunnable
import unnamed.ToastUtils
import unnamed.ViewUtils

class AppDetailMemesFragment : BaseBindingFragment<FragmentAppDetailMemesBinding>() {
    /**
     * Created in initView; because it is lateinit, the Aria callbacks and the list observer must
     * not touch it before initView runs.
     */
    private lateinit var memesListAdapter: MemesListAdapter

    /**
     * Obtained with activityViewModels, so every fragment of the same activity gets the same
     * instance and its list and page state outlive this fragment.
     */
    private val viewModel: AppDetailViewModel by activityViewModels()

    // download url -> (list position -> Aria task id)
    private val downloadTasks = HashMap<String, HashMap<Int, Long>>()
    /**
     * Holds the URL of the last download click. Starting another download moves it, and progress
     * events for the earlier URL are then ignored.
     */
    private var currentLinkUrl: String = ""

    override fun isLazyLoadEnabled(): Boolean = false

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentAppDetailMemesBinding {
        return FragmentAppDetailMemesBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        memesListAdapter =
            MemesListAdapter( requireActivity() as MainActivity)
        binding.rv.adapter = memesListAdapter
        binding.rv.layoutManager = LinearLayoutManager(requireContext())
        binding.rv.isNestedScrollingEnabled = false

        // Receives the adapter position and the item bean; all branches below run only after the
        // permission callback reports granted.
        memesListAdapter.onDownloadClick = { position, appDetailsBean ->
            PermissionUtils.request(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE
                } else {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }
            ) { granted ->
                if (!granted) return@request
                if (appDetailsBean.linkUrl.isBlank()) {
                    // show the toast on the main thread
                    val toast = ToastRunnable(R.string.common_download_url_error)
                    // Runs the toast at once when already on the main looper and otherwise posts
                    // it to the UI handler, so it is always shown from the main thread.
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        toast.run()
                    } else {
                        UiHandler.handler.post(toast)
                    }
                } else if ((requireActivity() as MainActivity).rewardAdEnabled &&
                    (requireActivity() as MainActivity).adManager.isReady()) {
                    CommonDialogBuilder().apply {
                        message = getString(R.string.ads_reward_download_content)
                        isCancelable = false
                        isCanceledOnTouchOutside = true
                        confirmText = getString(R.string.ads_reward_download_btn)
                        onConfirm = {
                            (requireActivity() as MainActivity).adManager.showAd()
                            (requireActivity() as MainActivity).rewardAdEnabled = false
                        }
                    }.build().show(parentFragmentManager, "CommonDialog")
                } else {
                    // The bean is serialised to JSON and stored as the task's extend field, so the
                    // item data travels with the Aria task.
                    val jsonData = JsonUtils.json.toJson(appDetailsBean)
                    val pkgId = appDetailsBean.pkgId
                    val downloadUrl = appDetailsBean.linkUrl
                    // Only positive package ids are sent to the download counter; an id of zero or
                    // below skips the count but still downloads.
                    if (pkgId > 0) {
                        viewModel.downloadCount(pkgId)
                    }
                    // Set before the task is created so the onPre, running and stop callbacks for
                    // this URL pass their currentLinkUrl check.
                    currentLinkUrl = downloadUrl
                    // The first click on a URL creates a task and records position to task id.
                    // Example: clicking row 3 for URL u leaves downloadTasks[u] = {3: id}.
                    if (!downloadTasks.containsKey(downloadUrl)) {
                        val target = Aria.download(this@AppDetailMemesFragment).load(downloadUrl)
                        StorageUtils.prepare(requireContext())
                        downloadTasks[downloadUrl] = HashMap<Int, Long>().apply {
                            this[position] = target
                                .setFilePath(DownloadPaths.pathFor(downloadUrl))
                                .setExtendField(jsonData)
                                .ignoreCheckPermissions()
                                .create()
                        }
                    } else {
                        // A repeated click on a known URL toggles the task: a running task is
                        // stopped, any other state is resumed.
                        if (downloadTasks.containsKey(downloadUrl)) {
                            // The id comes from the first recorded position, so another row with
                            // the same URL controls that same task.
                            val id = downloadTasks[downloadUrl]!!.values.first()
                            if (Aria.download(this@AppDetailMemesFragment).load(id).isRunning) {
                                Aria
                                    .download(this@AppDetailMemesFragment)
                                    .load(id)
                                    .ignoreCheckPermissions()
                                    .stop()
                            } else {
                                Aria.download(this@AppDetailMemesFragment).load(id).ignoreCheckPermissions().resume()
                            }
                        } else {
                            val id = downloadTasks[downloadUrl]!![position]!!
                            Aria.download(this@AppDetailMemesFragment).load(id).ignoreCheckPermissions().resume()
                        }

                    }
                }
            }
        }

        binding.refreshLayout.setOnRefreshListener(RefreshLoadListener(this))
        binding.refreshLayout.setOnLoadMoreListener(RefreshLoadListener(this))

        binding.rv.setHasFixedSize(true)

        OneShotPreDrawListener.add(binding.rv, PreDrawAction(binding.rv, this, 0))
        // Registering lets the @Download-annotated methods below receive task events for this
        // fragment.
        Aria.download(this@AppDetailMemesFragment).register()
        binding.rv.post(LoadRunnable(this, 1))
    }

    override fun onDestroy() {
        // Unregistering here stops Aria from calling the annotated methods once the fragment is
        // destroyed.
        Aria.download(this@AppDetailMemesFragment).unRegister()
        super.onDestroy()
    }

    @Download.onPre
    fun onPre(task: DownloadTask?) {
        // Only the most recently clicked URL updates its row; events for other URLs are dropped
        // here.
        if (task != null && task.key == currentLinkUrl) {
            val key = task.key
            if (downloadTasks[key]!!.keys.toList().isNotEmpty()) {
                val position = downloadTasks[key]!!.keys.toList()[0]
                // findViewHolderForAdapterPosition returns null when the row is not laid out, and
                // the cast-or-return then skips the update.
                val holder = binding.rv.findViewHolderForAdapterPosition(position) as? MemesListAdapter.MemesItemViewHolder ?: return
                ViewUtils.setVisible(holder.binding.ivDownload, false)
                // An empty argument fills the string's placeholder with nothing, whereas
                // onTaskRunning passes speed and percent.
                holder.binding.tvDownload.text = getString(R.string.common_downloading, "")
            }
        }
    }

    @Download.onTaskComplete
    fun onTaskComplete(task: DownloadTask?) {
        // Handled for any tracked URL, not just the current one. notifyItemChanged lets the
        // adapter rebind the row, and removing the entry makes a later click create a new task.
        if (task != null && task.key in downloadTasks) {
            val key = task.key
            val position = downloadTasks[key]!!.keys.toList()[0]
            memesListAdapter.notifyItemChanged(position)
            downloadTasks.remove(task.key)
            StorageUtils.prepare(requireContext())
            // The file is passed to FileUtils only when pathFor returns a path.
            val path = DownloadPaths.pathFor(key)
            if (path != null) {
                FileUtils.onFileDownloaded(requireContext(), path)
            }
        }
    }

    @Download.onTaskFail
    fun onTaskFail(task: DownloadTask?, e: Exception?) {
        if (task != null && task.key in downloadTasks) {
            // The failed task is cancelled and its entry removed before the view lookup. The
            // cleanup therefore happens even when the row is off screen, and the next click starts
            // a new task instead of resuming.
            task.cancel()
            val key = task.key
            val position = downloadTasks[key]!!.keys.toList()[0]
            downloadTasks.remove(key)
            val holder = binding.rv.findViewHolderForAdapterPosition(position) as? MemesListAdapter.MemesItemViewHolder ?: return
            ViewUtils.setVisible(holder.binding.ivDownload, false)
            holder.binding.tvDownload.text = getString(R.string.common_retry)
        }
    }

    @Download.onTaskRunning
    fun onTaskRunning(task: DownloadTask?) {
        if (task != null && task.key == currentLinkUrl) {
            val key = task.key
            val position = downloadTasks[key]!!.keys.toList()[0]
            val holder = binding.rv.findViewHolderForAdapterPosition(position) as? MemesListAdapter.MemesItemViewHolder ?: return
            ViewUtils.setVisible(holder.binding.ivDownload, false)
            // When the reported file size is zero no percent can be shown, so "..." is used.
            // Otherwise speed and percent are combined, e.g. a speed string followed by "(40%)".
            if (task.fileSize == 0L) {
                holder.binding.tvDownload.text = getString(R.string.common_downloading, "...")
            } else {
                holder.binding.tvDownload.text =
                    getString(R.string.common_downloading, "${task.convertSpeed}(${task.percent}%)")
            }
        }
    }

    @Download.onTaskStop
    fun onTaskStop(task: DownloadTask?) {
        if (task != null && task.key == currentLinkUrl) {
            val key = task.key
            val position = downloadTasks[key]!!.keys.toList()[0]
            val holder = binding.rv.findViewHolderForAdapterPosition(position) as? MemesListAdapter.MemesItemViewHolder ?: return
            ViewUtils.setVisible(holder.binding.ivDownload, false)
            // The task's percent is the format argument of the resume label, so the row shows
            // where the stopped download will continue.
            holder.binding.tvDownload.text = getString(R.string.common_resume, task.percent)
        }
    }

    override fun fetchData() {
        // Observed with this fragment as lifecycle owner, so updates stop when the fragment's
        // lifecycle ends.
        viewModel.appListState.observe(this) { state ->
            when (state) {
                is DataSuccess -> {
                    // Null data ends the callback without touching the list or the indicators.
                    val result = state.data ?: return@observe
                    UiDispatcher.run {
                        memesListAdapter.differ.submitList(result.apps)
                        if (binding.refreshLayout.isRefreshing) {
                            // result.has decides between a normal finish and the no-more-data
                            // state; e.g. has=false after a pull-to-refresh marks the list as
                            // complete.
                            if (result.has) {
                                binding.refreshLayout.finishRefresh()
                            } else {
                                binding.refreshLayout.finishRefreshWithNoMoreData()
                            }
                        }
                        // When neither refresh nor load is active, as on the first load, the
                        // finish call is posted to the layout instead of run at once.
                        if (binding.refreshLayout.state == RefreshState.None) {
                            binding.refreshLayout.post {
                                if (result.has) {
                                    binding.refreshLayout.finishRefresh()
                                } else {
                                    binding.refreshLayout.finishRefreshWithNoMoreData()
                                }
                            }
                        }
                        if (binding.refreshLayout.isLoading) {
                            if (result.has) {
                                binding.refreshLayout.finishLoadMore(true)
                            } else {
                                binding.refreshLayout.finishLoadMoreWithNoMoreData()
                            }
                        }
                    }
                }
                is DataError -> {
                    UiDispatcher.run {
                        // On error each active indicator is finished as unsuccessful, and the
                        // network-error toast is shown for every DataError.
                        if (binding.refreshLayout.isRefreshing) {
                            binding.refreshLayout.finishRefresh(0, false, null)
                        }
                        if (binding.refreshLayout.isLoading) {
                            binding.refreshLayout.finishLoadMore(false)
                        }
                        ToastUtils.showToast(AppGlobals.getString(R.string.common_network_error))
                    }
                }
            }
        }
        // Data is requested only when the shared state holds no apps yet, so existing data is
        // reused; before fetching, the page is reset to 1 and the history list is cleared.
        if (viewModel.appListState.value?.data?.apps.isNullOrEmpty()) {
            viewModel.pageState.value?.setPage(1)
            viewModel.historyState.value = ArrayList()
            viewModel.getAppHistory()
        }
    }

}
