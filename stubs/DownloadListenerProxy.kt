// Stand-in for the class Aria's annotation processor (not served) makes: it passes Aria's events on.
package com.lanlator.banana.page.appdetail

import com.arialyy.aria.core.scheduler.AptNormalTaskListener
import com.arialyy.aria.core.task.DownloadTask

class `AppDetailMemesFragment$$DownloadListenerProxy` : AptNormalTaskListener<DownloadTask>() {
    private lateinit var fragment: AppDetailMemesFragment

    override fun setListener(obj: Any) {
        fragment = obj as AppDetailMemesFragment
    }

    override fun onPre(task: DownloadTask?) = fragment.onPre(task)
    override fun onTaskRunning(task: DownloadTask?) = fragment.onTaskRunning(task)
    override fun onTaskComplete(task: DownloadTask?) = fragment.onTaskComplete(task)
    override fun onTaskFail(task: DownloadTask?, e: Exception?) = fragment.onTaskFail(task, e)
    override fun onTaskStop(task: DownloadTask?) = fragment.onTaskStop(task)
}
