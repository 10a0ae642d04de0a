/*
 * Shows update status from an AppUpdates object and lets the user check for, download, cancel and
 * install a new build. The constructor builds the view tree once. Showing the dialog sizes the
 * window, registers an observer, focuses the check button and starts a check. Each notification
 * from updates runs render, which sets texts, visibility and enabled states from the current
 * fields of updates. The observer stays registered from show until dismiss.
 */
package dev.hockey.test

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

internal class UpdatesDialog(
    private val activity: Activity,
    private val updates: AppUpdates,
) : Dialog(activity) {
    private val status = TvUi.text(activity, "", 15f, TvUi.ice).apply { id = R.id.update_status }
    private val notes = TvUi.text(activity, "", 14f, TvUi.muted).apply { id = R.id.update_notes }
    private val loader = InlineLoader(activity)
    private val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
    private val check = TvUi.button(activity, "Check for updates") { updates.check() }.apply { id = R.id.update_check }
    private val install = TvUi.button(activity, "Download update", true) {
        // One button serves two steps: it starts a download while no file is ready, and hands the
        // ready file to the installer afterwards.
        if (updates.ready == null) updates.download() else install()
    }.apply { id = R.id.update_install }
    private val cancel = TvUi.button(activity, "Cancel download") { updates.cancelDownload() }.apply { id = R.id.update_cancel }
    /**
     * The lambda is kept in a field so that the same reference is passed to observe and to
     * removeObserver.
     */
    private val observer = { render() }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val panel = TvUi.column(activity).apply {
            setPadding(TvUi.dp(activity, 24), TvUi.dp(activity, 22), TvUi.dp(activity, 24), TvUi.dp(activity, 22))
            background = TvUi.shape(TvUi.panel, TvUi.dp(activity, 16))
        }
        panel.addView(TvUi.row(activity).apply {
            addView(TvUi.text(activity, "Updates", 24f, TvUi.ice, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(TvUi.button(activity, "Close") { dismiss() }.apply { id = R.id.updates_close })
        })
        panel.addView(TvUi.space(activity, 16))
        panel.addView(TvUi.text(activity, "Installed ${BuildConfig.VERSION_NAME}", 13f, TvUi.muted))
        panel.addView(TvUi.space(activity, 14))
        panel.addView(TvUi.row(activity).apply {
            addView(status, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(loader)
        })
        panel.addView(TvUi.space(activity, 12))
        panel.addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TvUi.dp(activity, 6)))
        panel.addView(ScrollView(activity).apply {
            setPadding(0, TvUi.dp(activity, 12), TvUi.dp(activity, 12), TvUi.dp(activity, 12))
            isFocusable = true
            TvUi.focusOutline(this)
            addView(notes)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        panel.addView(check, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        panel.addView(TvUi.space(activity, 10))
        panel.addView(install, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        panel.addView(cancel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(panel)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The width is the smaller of 670dp and the screen width minus 40dp. On a screen 600dp
        // wide that gives 560dp, which keeps a margin on small displays; the height uses the same
        // rule with 500dp.
        setOnShowListener {
            window?.setLayout(
                minOf(TvUi.dp(activity, 670), activity.resources.displayMetrics.widthPixels - TvUi.dp(activity, 40)),
                minOf(TvUi.dp(activity, 500), activity.resources.displayMetrics.heightPixels - TvUi.dp(activity, 40)),
            )
            window?.setGravity(Gravity.CENTER)
            window?.setDimAmount(0.70f)
            updates.observe(observer)
            check.requestFocus()
            updates.check()
        }
    }

    private fun render() {
        status.text = updates.message.ifEmpty {
            updates.available?.let { "Version ${it.versionName} is available." } ?: "Check for a new release."
        }
        // The size in bytes is divided by 1,048,576 to give megabytes with one decimal, so
        // 15,728,640 bytes shows as 15.0 MB, with the decimal separator of the default locale.
        notes.text = updates.available?.let { "Version ${it.versionName}  ·  ${"%.1f".format(Locale.getDefault(), it.size / 1_048_576.0)} MB\n\n${it.notes}" } ?: ""
        loader.visibility = if (updates.busy) View.VISIBLE else View.INVISIBLE
        progress.visibility = if (updates.downloading) View.VISIBLE else View.GONE
        progress.progress = updates.percent
        // Focus is read before visibility and enabled states change, because hiding or disabling
        // the focused button drops its focus.
        val buttonWasFocused = install.hasFocus() || cancel.hasFocus() || check.hasFocus()
        check.isEnabled = !updates.busy
        install.visibility = if (updates.available != null && !updates.downloading) View.VISIBLE else View.GONE
        install.isEnabled = !updates.busy
        install.text = if (updates.ready != null) "Install update" else "Download update"
        cancel.visibility = if (updates.downloading) View.VISIBLE else View.GONE
        // Keep focus on a usable button when the one that had it gets hidden or disabled
        if (buttonWasFocused) {
            // The order is: cancel while downloading, then a usable install button, then check,
            // and finally Close; if Close can't be found, focus is left alone.
            val target: View = when { updates.downloading -> cancel; install.visibility == View.VISIBLE && install.isEnabled -> install; check.isEnabled -> check; else -> window?.decorView?.findViewById<View>(R.id.updates_close) ?: return }
            target.requestFocus()
        }
    }

    private fun install() {
        // Without a ready file there is nothing to install, so the method returns at once.
        val file = updates.ready ?: return
        // Any exception from these system calls goes to updates.installProblem rather than
        // escaping the click handler.
        runCatching {
            // When the app may not install packages, the user is sent to this package's settings
            // page. The method then stops, so Install update must be pressed again after
            // returning.
            if (!activity.packageManager.canRequestPackageInstalls()) {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                status.text = "Allow Rinkside to install updates, then return and select Install update."
                return
            }
            // The content URI authority is the package name followed by ".updates", and the
            // read-permission flag lets the installer open the file through that URI.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
            activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }.onFailure(updates::installProblem)
    }

    override fun dismiss() {
        // The observer is removed before the dialog closes so render no longer runs for a
        // dismissed dialog; the Close button also goes through this override.
        updates.removeObserver(observer)
        super.dismiss()
    }
}
