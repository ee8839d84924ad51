package com.dalsalin.wonegopayment

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun MainActivity.dismissQrDialogAfterDelay() {
    val dialog = activeQrDialog
    lifecycleScope.launch {
        // Waits 2.2 seconds, and is cancelled with lifecycleScope if the activity is destroyed
        // first. A dialog opened since then stays open.
        delay(2200)
        if (activeQrDialog === dialog) dismissQrDialog()
    }
}
