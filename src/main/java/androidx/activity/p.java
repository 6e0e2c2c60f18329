package androidx.activity;

import android.view.View;

import kotlinx.coroutines.channels.ProducerScope;

public final class p implements View.OnLayoutChangeListener {
    public final ProducerScope a;

    public p(ProducerScope producer) {
        this.a = producer;
    }

    @Override
    public final void onLayoutChange(final View view, final int left, final int top, final int right,
                               final int bottom, final int oldLeft, final int oldTop,
                               final int oldRight, final int oldBottom) {
        // Passes each layout change, with the new and old bounds, to the flow's handler along with
        // the producer scope captured at construction.
        PipHintTrackerKt$trackPipAnimationHintView$flow$1.a(a, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);

    }
}
