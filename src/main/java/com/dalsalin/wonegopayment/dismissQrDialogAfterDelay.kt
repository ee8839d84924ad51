package com.dalsalin.wonegopayment

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun MainActivity.dismissQrDialogAfterDelay() {
    lifecycleScope.launch {
        // Waits 2.2 seconds, and is cancelled with lifecycleScope if the activity is destroyed
        // first.
        delay(2200)
        dismissQrDialog()
    }
}
