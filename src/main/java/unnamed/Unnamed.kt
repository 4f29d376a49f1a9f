/*
 * Shared helpers for the app detail screen: the DataState result type, fragment bases that build a
 * view binding before setup, hand-made bindings, adapters that diff their lists by equality,
 * off-thread image loading, a dialog built from a settings object, and process-wide holders.
 * loadImage works on its own thread and hands each bitmap back through UiHandler, so views are
 * touched only on the main thread. AppGlobals.app and PermissionUtils.activity are lateinit and
 * are set by MainActivity.onCreate. StorageUtils.prepare must run before DownloadPaths can give a
 * path.
 */
package unnamed

import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LevelListDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lanlator.banana.R
import com.lanlator.banana.page.appdetail.AppDetailViewModel
import com.lanlator.banana.page.appdetail.adapter.MemesDialogAction
import com.lanlator.banana.page.appdetail.data.AppDetailsBean
import com.lanlator.banana.page.main.MainActivity
import com.lanlator.base.utils.UiHandler
import com.lanlator.base.view.HorizontalRecyclerview
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

/**
 * DataSuccess may still carry null, which getAppHistory treats like DataError; DataError carries
 * no cause.
 */
sealed class DataState<out T>(val data: T?)

class DataSuccess<T>(data: T?) : DataState<T>(data)

class DataError : DataState<Nothing>(null)

abstract class BaseFragment<VB : ViewBinding> : Fragment() {
    lateinit var binding: VB
    abstract fun createViewBinding(inflater: LayoutInflater, container: ViewGroup?): ViewBinding
    open fun setupRecyclerView() {}
    open fun observeData() {}
    open fun isSwipeRefreshEnabled() = true

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // VB is erased, so this cast never fails here; a binding of the wrong type throws only
        // where a concrete type is used.
        binding = createViewBinding(inflater, container) as VB
        // Runs after binding is set, so these hooks may use it.
        setupRecyclerView()
        observeData()
        return binding.root
    }
}

/** Fetches its data once: when its view is made or, if lazy, when first resumed. */
abstract class BaseBindingFragment<VB : ViewBinding> : Fragment() {
    lateinit var binding: VB
    /**
     * Set on the first resume in either mode, so later resumes never fetch again.
     */
    private var fetched = false
    open fun isLazyLoadEnabled() = true
    abstract fun createBinding(inflater: LayoutInflater, container: ViewGroup?): VB
    abstract fun initView()
    abstract fun fetchData()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = createBinding(inflater, container)
        initView()
        // Eager mode fetches every time the view is made, including when it is made again.
        if (!isLazyLoadEnabled()) fetchData()
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // For example, the first resume finds fetched false and fetches; a resume after returning
        // from another screen finds it true and skips.
        if (isLazyLoadEnabled() && !fetched) fetchData()
        fetched = true
    }
}

class FragmentAppDetailDescribeBinding(
    private val root: NestedScrollView, val hrvScreenshot: HorizontalRecyclerview, val tvSummary: AppCompatTextView
) : ViewBinding {
    override fun getRoot() = root
}

class FragmentAppDetailMemesBinding(val refreshLayout: SmartRefreshLayout, val rv: RecyclerView) : ViewBinding {
    override fun getRoot() = refreshLayout
    companion object {
        /**
         * The layout's root must be a SmartRefreshLayout, or the cast throws; the list is found by
         * R.id.rv.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            (inflater.inflate(R.layout.fragment_app_detail_memes, parent, attach) as SmartRefreshLayout)
                .let { FragmentAppDetailMemesBinding(it, it.findViewById(R.id.rv)) }
    }
}

class ItemMemesBinding(private val root: View) : ViewBinding {
    val tvVersion: TextView = root.findViewById(R.id.tv_version)
    val ivDownload: ImageView = root.findViewById(R.id.iv_download)
    val tvDownload: TextView = root.findViewById(R.id.tv_download)
    override fun getRoot() = root
}

fun loadImage(url: String, onLoaded: (Bitmap) -> Unit) = thread {
    // A link that fails to open or decode, where decodeStream returns null, gives no callback at
    // all.
    runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()?.let {
        UiHandler.handler.post { onLoaded(it) }
    }
}

class EqualItems<T : Any> : DiffUtil.ItemCallback<T>() {
    /**
     * Equality serves for both identity and contents, so a changed item is diffed as a removal
     * plus an insertion.
     */
    override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem
    override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
}

class HtmlImageGetter(private val textView: TextView) : Html.ImageGetter {
    /**
     * Html needs a drawable at once, so an empty LevelListDrawable is returned and given the
     * bitmap as level 1 when it arrives.
     */
    override fun getDrawable(source: String) = LevelListDrawable().also { holder ->
        loadImage(source) {
            holder.addLevel(1, 1, BitmapDrawable(textView.resources, it))
            holder.setBounds(0, 0, it.width, it.height)
            holder.level = 1
            // Setting the text again makes the view lay out and draw the span with its new bounds.
            textView.text = textView.text
        }
    }
}

class ScreenshotAdapter : RecyclerView.Adapter<ScreenshotAdapter.Holder>() {
    val differ = AsyncListDiffer(this, EqualItems<String>())
    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)
    override fun getItemCount() = differ.currentList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(ImageView(parent.context))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // A reused holder is cleared first so it shows no earlier picture while the new one loads.
        holder.image.setImageDrawable(null)
        loadImage(differ.currentList[position]) { holder.image.setImageBitmap(it) }
    }
}

/** A tap on a row offers its link behind the reward ad. */
class MemesListAdapter(private val activity: MainActivity) : RecyclerView.Adapter<MemesListAdapter.MemesItemViewHolder>() {
    val differ = AsyncListDiffer(this, EqualItems<AppDetailsBean>())
    /**
     * Until the owner sets this, tapping download does nothing.
     */
    var onDownloadClick: (Int, AppDetailsBean) -> Unit = { _, _ -> }
    class MemesItemViewHolder(val binding: ItemMemesBinding) : RecyclerView.ViewHolder(binding.root)
    override fun getItemCount() = differ.currentList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MemesItemViewHolder(ItemMemesBinding(LayoutInflater.from(parent.context).inflate(R.layout.item_memes, parent, false)))

    override fun onBindViewHolder(holder: MemesItemViewHolder, position: Int) {
        val item = differ.currentList[position]
        holder.binding.apply {
            tvVersion.text = item.version
            // Every bind resets the icon and label, so a reused holder loses text set for another
            // row.
            ViewUtils.setVisible(ivDownload, true)
            tvDownload.setText(R.string.common_download)
            // The position is read at tap time, so it follows moves since binding and is
            // NO_POSITION once the row is gone.
            tvDownload.setOnClickListener { onDownloadClick(holder.bindingAdapterPosition, item) }
        }
        holder.itemView.setOnClickListener {
            // A row tap asks first in a dialog; only confirming runs MemesDialogAction for this
            // row.
            CommonDialogBuilder().apply {
                message = activity.getString(R.string.ads_reward_download_content)
                confirmText = activity.getString(R.string.ads_reward_download_btn)
                onConfirm = MemesDialogAction(activity, item)
            }.build().show(activity.supportFragmentManager, "CommonDialog")
        }
    }
}

object AppGlobals {
    /**
     * Reading it before MainActivity sets it throws UninitializedPropertyAccessException.
     */
    lateinit var app: Application
    fun getString(resId: Int): String = app.getString(resId)
}

object ToastUtils {
    fun showToast(text: String) = Toast.makeText(AppGlobals.app, text, Toast.LENGTH_SHORT).show()
}

class ToastRunnable(private val resId: Int) : Runnable {
    override fun run() = ToastUtils.showToast(AppGlobals.getString(resId))
}

object ViewUtils {
    fun setVisible(view: View, visible: Boolean) = view.setVisibility(if (visible) View.VISIBLE else View.GONE)
}

/** Asks [activity] for a permission it does not hold, and reports the answer. */
object PermissionUtils {
    lateinit var activity: ComponentActivity
    fun request(permission: String, onResult: (Boolean) -> Unit) {
        // When the permission is already granted, the callback gets true at once and no request is
        // shown.
        if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return onResult(true)
        // Otherwise the system asks, and the callback gets true for granted and false for denied.
        activity.activityResultRegistry.register("permission", ActivityResultContracts.RequestPermission(), onResult)
            .launch(permission)
    }
}

object StorageUtils {
    /**
     * Null until prepare runs, and still null if the external files folder is unavailable; mkdirs
     * creates it when missing.
     */
    var downloadDir: File? = null
    fun prepare(context: Context) {
        downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.apply { mkdirs() }
    }
}

object DownloadPaths {
    /** The file in the download folder named after the link, or null where none can be made. */
    fun pathFor(url: String): String? {
        // For example, a link whose path ends in files/b170.apk gives b170.apk; a link with no
        // path gives null.
        val name = Uri.parse(url).lastPathSegment ?: return null
        return StorageUtils.downloadDir?.let { File(it, name).path }
    }
}

object FileUtils {
    /**
     * Tells the media scanner about the new file, with no mime type and no callback.
     */
    fun onFileDownloaded(context: Context, path: String) = MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
}

/** Starts the list at [position] when it is first drawn. */
class PreDrawAction(private val view: RecyclerView, fragment: Fragment, private val position: Int) : Runnable {
    override fun run() = view.scrollToPosition(position)
}

/** Loads [page] of the history if the model has asked for none yet. */
class LoadRunnable(private val fragment: Fragment, private val page: Int) : Runnable {
    override fun run() {
        val viewModel: AppDetailViewModel by fragment.activityViewModels()
        // After a refresh this is an empty list, not null, so nothing loads.
        if (viewModel.historyState.value == null) viewModel.getAppHistory(page)
    }
}

class CommonDialogBuilder {
    var message = ""
    var isCancelable = true
    var isCanceledOnTouchOutside = true
    var confirmText = ""
    var onConfirm: () -> Unit = {}
    /**
     * The dialog keeps this builder and reads its fields when it builds the AlertDialog, so later
     * changes to the builder still count.
     */
    fun build(): DialogFragment = CommonDialog().also {
        it.builder = this
        it.isCancelable = isCancelable
    }
}

class CommonDialog : DialogFragment() {
    lateinit var builder: CommonDialogBuilder
    override fun onCreateDialog(savedInstanceState: Bundle?) = AlertDialog.Builder(requireContext())
        .setMessage(builder.message)
        .setPositiveButton(builder.confirmText) { _, _ -> builder.onConfirm() }
        .create().apply { setCanceledOnTouchOutside(builder.isCanceledOnTouchOutside) }
}
