/*
 * Shows an error screen with a title, a message and a random error code, plus buttons to retry,
 * update or close. Retry returns to MainActivity, Close ends the task's activities, and Update
 * calls runAppUpdate with force set. runAppUpdate runs ApkUpdater.update in the lifecycle scope
 * and turns each UpdateOutcome into a toast or a permission dialog.
 */
package com.aldevel.store

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** Error screen with retry, update and close actions. */
class ErrorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)

        findViewById<TextView>(R.id.errorTitle).setText(R.string.error_title)
        findViewById<TextView>(R.id.errorMessage).setText(R.string.error_message)
        // The code is random between 1000 and 1999 inclusive and is drawn again each time onCreate
        // runs, so recreating the screen shows a new number.
        findViewById<TextView>(R.id.errorCode)
            .setText(getString(R.string.error_code_fmt, (1000..1999).random()))

        findViewById<Button>(R.id.btnRetry).setOnClickListener {
            // CLEAR_TOP brings an existing MainActivity forward and clears the activities above
            // it. The finish call closes this screen in either case.
            startActivity(Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
        // Error-page update: checks live and ALWAYS reinstalls (even if versions match).
        findViewById<Button>(R.id.btnUpdate).setOnClickListener { runAppUpdate(force = true) }
        // finishAffinity closes this activity and those below it in the task that share its
        // affinity.
        findViewById<Button>(R.id.btnClose).setOnClickListener { finishAffinity() }
    }
}

/** Runs ApkUpdater.update and reports its outcome; both screens' update buttons call it. */
fun AppCompatActivity.runAppUpdate(force: Boolean) {
    // The toast appears at once, before the network work starts in the coroutine.
    Toast.makeText(this, "در حال بررسی به‌روزرسانی…", Toast.LENGTH_SHORT).show()
    // lifecycleScope cancels the work if the activity is destroyed. A second tap waits on update's
    // Mutex until the first run finishes.
    lifecycleScope.launch {
        // Each outcome becomes a long toast, except NeedPermission, which needs a dialog with a
        // settings action.
        when (val r = ApkUpdater.update(this@runAppUpdate, force)) {
            is UpdateOutcome.UpToDate -> Toast.makeText(
                this@runAppUpdate, "نسخه فعلی به‌روز است (${r.versionName})", Toast.LENGTH_LONG).show()
            is UpdateOutcome.InstalledStarted -> Toast.makeText(
                this@runAppUpdate, "نصب نسخه ${r.versionName}…", Toast.LENGTH_LONG).show()
            is UpdateOutcome.NeedPermission -> AlertDialog.Builder(this@runAppUpdate)
                .setTitle("اجازه نصب")
                .setMessage("برای نصب به‌روزرسانی، اجازه نصب از منابع ناشناس را فعال کنید و دوباره دکمه به‌روزرسانی را بزنید.")
                .setPositiveButton("تنظیمات") { _, _ -> ApkUpdater.openInstallPermission(this@runAppUpdate) }
                .setNegativeButton("بعداً", null).show()
            is UpdateOutcome.Failed -> Toast.makeText(this@runAppUpdate, r.message, Toast.LENGTH_LONG).show()
        }
    }
}
