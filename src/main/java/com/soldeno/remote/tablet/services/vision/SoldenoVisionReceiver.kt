/*
 * Receives the external app's claim and release broadcasts and routes them to
 * SoldenoVisionArbiter. Claims run on a new thread under goAsync, so their result code can be set
 * after onReceive returns. Releases run inline.
 */
package com.soldeno.remote.tablet.services.vision

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Nhận yêu cầu nguồn camera từ app camera ngoài qua broadcast.
 *
 * ACTION_CLAIM  -> xử lý trên thread riêng (goAsync + PendingResult)
 * ACTION_RELEASE -> xử lý đồng bộ, cực nhẹ
 */
class SoldenoVisionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the resource extra is ignored for both actions, and unknown actions
        // are ignored too.
        val resource = intent.getStringExtra(SoldenoVisionArbiter.EXTRA_RESOURCE) ?: return
        when (intent.action) {
            SoldenoVisionArbiter.ACTION_CLAIM -> {
                // goAsync keeps the broadcast open until pending.finish(). onClaim can block on
                // streamer locks and on the USB release, so it runs off the receiving thread.
                val pending = goAsync()
                Thread(Runnable { claim(context, resource, pending) }, "SoldenoVisionClaim").start()
            }

            SoldenoVisionArbiter.ACTION_RELEASE ->
                SoldenoVisionArbiter.onRelease(resource)
        }
    }

    companion object {
        fun claim(context: Context, resource: String, pending: BroadcastReceiver.PendingResult) {
            try {
                val granted = SoldenoVisionArbiter.onClaim(context.applicationContext, resource)
                // The result code only reaches ordered-broadcast senders. Any exception is logged
                // and reported as denied, and finish always runs, so the broadcast is never left
                // pending.
                pending.resultCode = if (granted) SoldenoVisionArbiter.RESULT_GRANTED
                                     else SoldenoVisionArbiter.RESULT_DENIED
            } catch (e: Exception) {
                Log.e("SoldenoVisionReceiver", "Claim $resource failed", e)
                pending.resultCode = SoldenoVisionArbiter.RESULT_DENIED
            } finally {
                pending.finish()
            }
        }
    }
}
