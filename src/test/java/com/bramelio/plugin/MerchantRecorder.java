package com.bramelio.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bramelio.plugin.manager.route.MerchantRouteManager;
import com.bramelio.plugin.manager.route.PayResultReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The merchant's receiver, registered as a merchant app does; it records each result it gets. */
public class MerchantRecorder implements PayResultReceiver {

    public final List<String> results = new ArrayList<>();

    public MerchantRecorder() {
        // Registering replaces any earlier receiver, so each test's new recorder collects only its
        // own results.
        MerchantRouteManager.getInstance().setPayResultReceiver(this);
    }

    @Override
    public void onPaySuccess() {
        results.add("success");
    }

    @Override
    public void onPayCancel() {
        results.add("cancel");
    }

    @Override
    public void onPayFail(String errorCode, String errorMsg) {
        results.add("fail " + errorCode + " " + errorMsg);
    }

    @Override
    public void onPayUnknown(String msg) {
        results.add("unknown " + msg);
    }

    /** Runs the main looper until a result posted from a background thread arrives, and takes it. */
    public String awaitResult() throws InterruptedException {
        idleUntil(() -> !results.isEmpty());
        // Returns null when nothing arrived within 5 s. Results are taken oldest first.
        return results.isEmpty() ? null : results.remove(0);
    }

    /** Runs the main looper until done holds, 5 s at most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Runs tasks posted to the main looper, such as toSK003's result, which would
            // otherwise never run here.
            shadowOf(Looper.getMainLooper()).idle();
            // The pause lets the background query thread make progress between idles.
            Thread.sleep(10);
        }
    }
}
