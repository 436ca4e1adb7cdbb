package com.evvitix.i91phone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.URL;
import java.util.function.BooleanSupplier;

import standin.Accounts;
import standin.ProvisioningService;
import standin.SipPlatform;

/**
 * Runs the app as a user would: the stand-ins on this machine, MainActivity and SipService joined
 * the way StartExample joins them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected Application app;
    protected Accounts accounts;
    protected SipPlatform platform;
    protected ProvisioningService provisioning;
    protected ActivityController<MainActivity> activity;
    protected ServiceController<SipService> service;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the app's singletons hold the application of an earlier test
        PhoneConfigurationManager.sInstance = null;
        PhoneNotificationManager.sInstance = null;
        PhoneNetworkManager.sInstance = null;
        // The platform and the provisioning service share one accounts object, and the service
        // answers at the app's own provisioning_url.
        accounts = new Accounts(Accounts.FILE);
        platform = new SipPlatform(accounts);
        provisioning = new ProvisioningService(new URL(app.getString(R.string.provisioning_url)), accounts);
        StartExample.setUpDevice(app);
    }

    @After
    public void stopHost() {
        if (service != null) {
            service.destroy();
        }
        provisioning.stop();
        platform.stop();
        ShadowMediaPlayer.resetStaticState();
    }

    protected void launch() {
        activity = StartExample.launch();
        service = StartExample.service;
    }

    /** Lets the main thread run until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        // 500 tries with a 20 ms sleep give roughly ten seconds of real time before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            // Idling runs what the main looper has queued. The sleep gives other threads time to
            // post their replies.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    protected <T extends View> T view(int id) {
        return activity.get().findViewById(id);
    }

    protected boolean shown(int id) {
        View v = view(id);
        // A view absent from the current screen counts as not shown, like a hidden one.
        return v != null && v.isShown();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected void click(int id) {
        view(id).performClick();
    }

    /** Clears the number, types the new one on the dialpad's keys and presses call. */
    protected void dial(String number) {
        // A long press clears the whole number, so digits from an earlier dial cannot prefix this
        // one.
        view(R.id.delete).performLongClick();
        for (char digit : number.toCharArray()) {
            // Every character must match a key's tag; otherwise findViewWithTag returns null and
            // this throws.
            activity.get().getWindow().getDecorView().findViewWithTag(String.valueOf(digit)).performClick();
        }
        click(R.id.btn_call);
    }

    /** Starts the app and sends the web service user and password. */
    protected void authorize(String wsUser, String wsPass) {
        launch();
        type(R.id.wsUser, wsUser);
        type(R.id.wsPass, wsPass);
        click(R.id.connect);
    }

    /** Signs in with the web service user, and connects when the account is liberado. */
    protected void signIn(String wsUser, String wsPass) {
        authorize(wsUser, wsPass);
        // Either the SIP account form or the dialpad comes next, depending on the account; connect
        // is pressed only for the form.
        await(() -> shown(R.id.sipServer) || shown(R.id.btn_call));
        if (shown(R.id.sipServer)) {
            click(R.id.connect);
        }
        await(() -> shown(R.id.btn_call));
    }
}
