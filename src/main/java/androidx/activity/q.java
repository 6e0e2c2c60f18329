package androidx.activity;

import android.view.View;
import android.view.ViewTreeObserver;

import kotlinx.coroutines.channels.ProducerScope;

public final class q implements ViewTreeObserver.OnScrollChangedListener {
    public final ProducerScope a;

    public final View b;

    public q(ProducerScope producer, View view) {
        this.a = producer;
        this.b = view;
    }

    @Override
    public final void onScrollChanged() {
        // Scroll callbacks carry no view, so the view captured at construction is passed along.
        PipHintTrackerKt$trackPipAnimationHintView$flow$1.c(a, b);
    }
}
