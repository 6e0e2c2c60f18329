/*
 * Static pass-throughs to newer platform APIs: they build media capability declarations (the HEVC
 * video type and four HDR feature types), create a zero offset render effect and apply effects to
 * render nodes, and build or read view translation values. The capability helpers each add one
 * entry to a caller-supplied builder, so a caller chains them on one builder obtained from
 * newMediaCapabilitiesBuilder.
 */
package platform.compat;

import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.media.ApplicationMediaCapabilities;
import android.view.autofill.AutofillId;
import android.view.translation.TranslationRequestValue;
import android.view.translation.TranslationResponseValue;
import android.view.translation.ViewTranslationCallback;
import android.view.translation.ViewTranslationRequest;
import android.view.translation.ViewTranslationResponse;

public abstract class MediaTranslationCompat {
    public static void addHevcVideoType(ApplicationMediaCapabilities.Builder capabilitiesBuilder) {
        // Declares that the app can handle HEVC video by its MIME type string.
        capabilitiesBuilder.addSupportedVideoMimeType("video/hevc");
    }

    public static void setRenderEffect(RenderNode animator, RenderEffect effect) {
        animator.setRenderEffect(effect);
    }

    public static void addHlgHdrType(ApplicationMediaCapabilities.Builder builder) {
        // The HDR helpers each add one platform HDR feature string, so a caller calls only those
        // for the formats it supports.
        builder.addSupportedHdrType("android.media.feature.hdr.hlg");
    }

    public static void addHdr10Type(ApplicationMediaCapabilities.Builder hdrtypeBuilder) {
        hdrtypeBuilder.addSupportedHdrType("android.media.feature.hdr.hdr10");
    }

    public static void addHdr10PlusType(ApplicationMediaCapabilities.Builder hdrtypeBuilder) {
        hdrtypeBuilder.addSupportedHdrType("android.media.feature.hdr.hdr10_plus");
    }

    public static void addDolbyVisionType(ApplicationMediaCapabilities.Builder hdrtypeBuilder) {
        hdrtypeBuilder.addSupportedHdrType("android.media.feature.hdr.dolby_vision");
    }

    public static RenderEffect createOffsetRenderEffect() {
        // A zero offset leaves content in place, which gives an effect that changes nothing.
        return RenderEffect.createOffsetEffect(0f, 0f);
    }

    public static ApplicationMediaCapabilities.Builder newMediaCapabilitiesBuilder() {
        return new ApplicationMediaCapabilities.Builder();
    }

    public static TranslationResponseValue getTranslatedText(ViewTranslationResponse r) {
        // Reads under the same "android:text" key that setTextValue writes, so a response is
        // matched with its request's text value.
        return r.getValue("android:text");
    }

    public static ViewTranslationCallback asViewTranslationCallback(Object tag) {
        // Throws ClassCastException if the tag is not a ViewTranslationCallback.
        return (ViewTranslationCallback) tag;
    }

    /**
     * virtualChildId selects a virtual child within the view that the autofill id identifies.
     */
    public static ViewTranslationRequest.Builder newTranslationRequestBuilder(AutofillId id, long virtualChildId) {
        return new ViewTranslationRequest.Builder(id, virtualChildId);
    }

    public static void setTextValue(ViewTranslationRequest.Builder builder, TranslationRequestValue value) {
        builder.setValue("android:text", value);
    }

    public static void noOp() {
    }
}
