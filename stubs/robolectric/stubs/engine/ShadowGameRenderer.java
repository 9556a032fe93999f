/*
 * Stand-in for the native engine's side of GameRenderer (the game's GL entry points): every native
 * method that GameRenderer declares is kept by Engine, in order, with its arguments.
 */
package stubs.engine;

import com.sylarix.barnyarn.GameRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameRenderer.class)
public class ShadowGameRenderer {
    @Implementation
    protected static void nOnNewSurface() {
        Engine.record("nOnNewSurface");
    }

    @Implementation
    protected static void nInitView(int width, int height) {
        Engine.record("nInitView", width, height);
    }

    @Implementation
    protected static void nOnCreate() {
        Engine.record("nOnCreate");
    }

    @Implementation
    protected static void nFreeSomeMem() {
        Engine.record("nFreeSomeMem");
    }

    @Implementation
    protected static void nReleaseResources() {
        Engine.record("nReleaseResources");
    }

    @Implementation
    protected static void nOnEnterPressed() {
        Engine.record("nOnEnterPressed");
    }

    @Implementation
    protected static void nOnFocusLost() {
        Engine.record("nOnFocusLost");
    }

    @Implementation
    protected static void nResumeEngine() {
        Engine.record("nResumeEngine");
    }

    @Implementation
    protected static void nSuspendEngine() {
        Engine.record("nSuspendEngine");
    }

    @Implementation
    protected static void nDestroyApp() {
        Engine.record("nDestroyApp");
    }

    @Implementation
    protected static void nDeliverShellInterval(float interval) {
        Engine.record("nDeliverShellInterval", interval);
    }

    @Implementation
    protected static void nOnDown(float x, float y) {
        Engine.record("nOnDown", x, y);
    }

    @Implementation
    protected static void nOnUp(float x, float y) {
        Engine.record("nOnUp", x, y);
    }

    @Implementation
    protected static void nOnMove(float x, float y) {
        Engine.record("nOnMove", x, y);
    }

    @Implementation
    protected static void nOnSingleTap(float x, float y) {
        Engine.record("nOnSingleTap", x, y);
    }

    @Implementation
    protected static void nOnLongTap(float x, float y) {
        Engine.record("nOnLongTap", x, y);
    }

    @Implementation
    protected static void nOnDoubleTap(float x, float y) {
        Engine.record("nOnDoubleTap", x, y);
    }

    @Implementation
    protected static void nOnScaleBegan(float fSpan, float fX, float fY) {
        Engine.record("nOnScaleBegan", fSpan, fX, fY);
    }

    @Implementation
    protected static void nOnScaleChanged(float fSpan, float fX, float fY) {
        Engine.record("nOnScaleChanged", fSpan, fX, fY);
    }

    @Implementation
    protected static void nOnScaleEnded() {
        Engine.record("nOnScaleEnded");
    }

    @Implementation
    protected static void nOnBackspace() {
        Engine.record("nOnBackspace");
    }

    @Implementation
    protected static void nOnTypeChar(int value) {
        Engine.record("nOnTypeChar", value);
    }

    @Implementation
    protected static void nRenderFrame() {
        Engine.record("nRenderFrame");
    }

    @Implementation
    protected static void nOnBackPressed() {
        Engine.record("nOnBackPressed");
    }

    @Implementation
    protected static void nOnEMailSent() {
        Engine.record("nOnEMailSent");
    }

    @Implementation
    protected static void nSetMarketBusy(boolean busy) {
        Engine.record("nSetMarketBusy", busy);
    }

    @Implementation
    protected static void nSetProductQuantity(String productId, int quantity) {
        Engine.record("nSetProductQuantity", productId, quantity);
    }

    @Implementation
    protected static void nSetInterstitialWasLoaded(boolean wasLoaded) {
        Engine.record("nSetInterstitialWasLoaded", wasLoaded);
    }

    @Implementation
    protected static void nSetInterstitialWasOpen() {
        Engine.record("nSetInterstitialWasOpen");
    }

    @Implementation
    protected static void nSetInterstitialWasClosed() {
        Engine.record("nSetInterstitialWasClosed");
    }

    @Implementation
    protected static void nSetInterstitialWasClicked() {
        Engine.record("nSetInterstitialWasClicked");
    }

    @Implementation
    protected static void nSetViewUrlWasViewed(boolean wasViewed) {
        Engine.record("nSetViewUrlWasViewed", wasViewed);
    }

    @Implementation
    protected static void nOnRateYes() {
        Engine.record("nOnRateYes");
    }

    @Implementation
    protected static void nOnRateNo() {
        Engine.record("nOnRateNo");
    }

    @Implementation
    protected static void nOnRateLater() {
        Engine.record("nOnRateLater");
    }

    @Implementation
    protected static void nOnShellLost() {
        Engine.record("nOnShellLost");
    }
}
