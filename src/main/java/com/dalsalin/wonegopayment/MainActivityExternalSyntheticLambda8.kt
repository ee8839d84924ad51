package com.dalsalin.wonegopayment

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dalsalin.wonegopayment.network.PaymentCreateResponse
import kotlin.jvm.internal.Ref

// Click listener that forwards the captured views and payment to MainActivity.
class MainActivityExternalSyntheticLambda8(
    val ref: Ref.ObjectRef<*>,
    val payment: PaymentCreateResponse,
    val firstText: TextView,
    val activity: MainActivity,
    val secondText: TextView,
    val button: Button,
    val firstView: View,
    val secondView: View
) : View.OnClickListener {

    /**
     * Keeps no state of its own: every click passes the captured values unchanged to handleClick,
     * with the clicked view as the last argument.
     */
    override fun onClick(view: View) {
        MainActivity.handleClick(ref, payment, firstText, activity, secondText, button, firstView, secondView, view)
    }
}
