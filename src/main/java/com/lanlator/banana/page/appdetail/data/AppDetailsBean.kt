/*
 * Gson shapes of the detail and history replies; AppDetailsBean rows compare by value in list
 * diffing.
 */
package com.lanlator.banana.page.appdetail.data

data class AppDetailsBean(val pkgId: Int, val version: String, val linkUrl: String)

class AppDetailBean(val app: AppInfo)

class AppInfo(val summary: String, val screenshot: List<String>)

/** [apps] holds the rows of every page so far; [has] tells whether more follow. */
class HistoryPage(val apps: List<AppDetailsBean>, val has: Boolean)
