/*
 * Fetches the app's latest.json on a background thread and, when Native judges a newer version
 * worth reporting, shows a dialog that can open the download page. start reads the last check time
 * from Prefs and lets Native decide whether a check is due. It then fetches over HTTP off the UI
 * thread and returns to the UI thread to record the check time and choose between the notification
 * dialog (show) and the result dialog (showResult). The dialog field is shared by all three, and
 * close runs before each new assignment so that only one dialog stays open. Manual checks skip
 * throttling and dismissal suppression and report every outcome.
 */
package tokyo.studio_r.pi68k

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread

/**
 * 更新通知。latest.json を取得して、より新しい版があれば通知する。
 *
 * 判定はすべて [Native] 側で行う。確認時刻と却下した版のデバイス保存は [Prefs] が担う。
 */
object UpdateCheck {
    /** 既定の更新確認ベース URL。 */
    private const val DEFAULT_BASE = "https://updates.example"

    /**
     * Holds the one open dialog, assigned on the UI thread; the dismiss listeners compare identity
     * so an old dialog's listener never clears a newer one.
     */
    private var dialog: AlertDialog? = null

    /** 表示中の通知ダイアログを閉じる。 */
    fun close() {
        dialog?.dismiss()
        dialog = null
    }

    /**
     * 更新通知を取得して表示する。[Native.updateDue] が確認不要とするときは
     * フェッチも行わない。
     *
     * @param manual true はユーザー起動の更新確認。確認の間引きと却下済みの版による
     *   抑制を省き、結果（新しい版に加え失敗・最新も）を表示する。
     */
    fun start(activity: Activity, prefs: Prefs, manual: Boolean = false) {
        // Epoch seconds: this same value goes to updateDue and is stored as updateCheckedAt, so
        // the stored times are in seconds. A missing or unparsable stored value counts as 0.
        val now = System.currentTimeMillis() / 1000
        val lastCheckedAt = prefs.string("updateCheckedAt")?.toLongOrNull() ?: 0L
        if (!manual && !Native.updateDue(now, lastCheckedAt)) return

        // Without a versionName there is nothing to compare, so the check silently stops.
        val installed =
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: return

        // ビルド時の上書きがなければ既定のベースを使う。
        val base = BuildConfig.UPDATE_BASE.ifEmpty { DEFAULT_BASE }
        val ja = Locale.getDefault().language == "ja"
        thread {
            // 取得系の失敗（ネットワーク・非200）は、手動のときだけ結果を表示する（自動は黙って
            // 諦める）。dismiss も書き換えない。
            val body =
                try {
                    val conn = (URL("$base/products/pi68k/latest.json").openConnection() as HttpURLConnection)
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000
                    try {
                        // A non-200 status such as 404 reports the detail "HTTP 404" on manual
                        // checks and ends the thread without recording a check time.
                        if (conn.responseCode != 200) {
                            showResult(manual, activity, installed, ja, "", "HTTP ${conn.responseCode}")
                            return@thread
                        }
                        conn.inputStream.readBytes().toString(Charsets.UTF_8)
                    } finally {
                        conn.disconnect()
                    }
                } catch (e: Exception) {
                    // Timeouts after 8000 ms land here too; the detail shown is only the
                    // exception's simple class name, e.g. SocketTimeoutException.
                    showResult(manual, activity, installed, ja, "", e::class.java.simpleName)
                    return@thread
                }
            // An empty result means the manifest has no version for "android"; updateCheckedAt is
            // not stored on this path either.
            val latest = Native.updateLatestFor(body, "android")
            if (latest.isEmpty()) {
                // 対応する版なし。ユーザー確認のときだけ報告する。
                showResult(manual, activity, installed, ja, "", "")
                return@thread
            }
            val page = Native.updatePageUrl(body)

            activity.runOnUiThread {
                // If the activity is going away, nothing is recorded, so the next start checks
                // again.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                prefs.put("updateCheckedAt", now.toString())
                // A manual check passes an empty dismissed version, so an already-dismissed
                // version is still offered.
                val dismissed = if (manual) "" else (prefs.string("updateDismissedVersion") ?: "")
                if (Native.updateShouldNotify(installed, latest, dismissed)) {
                    show(activity, prefs, installed, latest, page)
                } else {
                    showResult(manual, activity, installed, ja, latest, "")
                }
            }
        }
    }

    /** 手動の更新確認で通知する版がないとき（失敗を含む）の結果ダイアログ。 */
    private fun showResult(
        manual: Boolean,
        activity: Activity,
        installed: String,
        ja: Boolean,
        latest: String,
        detail: String,
    ) {
        // Automatic checks never show a result dialog.
        if (!manual) return
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            close()
            dialog = AlertDialog.Builder(activity)
                .setMessage(Native.updateResultMessage(installed, latest, ja, detail))
                .setPositiveButton(if (ja) "閉じる" else "Close", null)
                .setOnDismissListener { if (dialog === it) dialog = null }
                .show()
        }
    }

    private fun show(activity: Activity, prefs: Prefs, installed: String, latest: String, page: String) {
        close()
        val ja = Locale.getDefault().language == "ja"
        // Any dismissal records latest as dismissed, whether by either button, back, or close().
        // Opening the download page therefore also suppresses later automatic notices for this
        // version.
        dialog = AlertDialog.Builder(activity)
            .setMessage(
                if (ja) "新しい版 $latest があります(今は $installed)。"
                else "A new version $latest is available (you have $installed).",
            )
            .setPositiveButton(if (ja) "ダウンロードのページを開く" else "Open the download page") { _, _ ->
                if (page.isNotEmpty()) {
                    try {
                        // An empty page leaves the positive button just closing the dialog.
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(page)))
                    } catch (_: ActivityNotFoundException) {
                        // 開けるアプリがないときは諦める。
                    }
                }
            }
            .setNegativeButton(if (ja) "閉じる" else "Close", null)
            .setOnDismissListener {
                // この版を却下済みとして保存する。
                prefs.put("updateDismissedVersion", latest)
                if (dialog === it) dialog = null
            }
            .show()
    }
}
