/*
 * Turns a click on any view it is attached to into one call of MainActivity.handleClick, passing
 * the payment, the confirm and action views, and the clicked view.
 */
package com.dalsalin.wonegopayment

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dalsalin.wonegopayment.network.PaymentCreateResponse
import kotlin.jvm.internal.Ref

// Click listener that forwards the captured views and payment to MainActivity.
class MarkCashClickListener(
    val pendingAction: Ref.ObjectRef<String>,
    val payment: PaymentCreateResponse,
    val confirmTitle: TextView,
    val activity: MainActivity,
    val confirmMessage: TextView,
    val confirmYes: Button,
    val actionButtons: View,
    val confirmPopup: View
) : View.OnClickListener {

    /**
     * Keeps no state of its own: every click passes the captured values unchanged to handleClick,
     * with the clicked view as the last argument.
     */
    override fun onClick(view: View) {
        // pendingAction is passed as the same Ref object, not as its value, so anything
        // handleClick stores in it is still there on a later click.
        MainActivity.handleClick(pendingAction, payment, confirmTitle, activity, confirmMessage, confirmYes, actionButtons, confirmPopup, view)
    }
}
