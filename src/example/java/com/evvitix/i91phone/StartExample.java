/*
 * Starts the app inside Robolectric as a single JUnit test and records what the first screen
 * shows. It builds an Accounts, a SipPlatform and a ProvisioningService that share one Accounts
 * instance and point at the app's provisioning_url, and prepares the emulated device. It then
 * drives MainActivity and SipService through create, start and bind in the order Android would.
 * Once the splash fragment is gone, it walks the view tree to print its texts and renders the
 * decor view into a PNG. setUpDevice runs before launch, so the device state is in place when the
 * activity and the service are created.
 */
package com.evvitix.i91phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import standin.Accounts;
import standin.ContactsProvider;
import standin.ProvisioningService;
import standin.SipPlatform;

/**
 * Starts i91phone in Robolectric, its Android host here: the stand-ins on this machine, then
 * MainActivity with SipService started and bound as Android would. Prints the texts on the screen
 * and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    /**
     * Set by launch and read by start only to destroy the service at the end; it is static because
     * launch is static and returns only the activity's controller.
     */
    static ServiceController<SipService> service;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Accounts accounts = new Accounts(Accounts.FILE);
        SipPlatform platform = new SipPlatform(accounts);
        // Built from the same provisioning_url string resource that SipService.authorize posts to,
        // and given the same Accounts instance as the SipPlatform.
        ProvisioningService provisioning =
                new ProvisioningService(new URL(app.getString(R.string.provisioning_url)), accounts);
        setUpDevice(app);

        // The decor view is the whole window, so the printed texts and the image cover everything
        // laid out, not only the content view.
        View screen = launch().get().getWindow().getDecorView();
        printTexts(screen);
        // The bitmap is sized to the laid-out decor view; Bitmap.createBitmap throws if the width
        // or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");

        // The service is destroyed first, which quits its worker and tone threads and stops its
        // SIP stack in onDestroy; provisioning and platform are stopped after that.
        service.destroy();
        provisioning.stop();
        platform.stop();
    }

    /**
     * The device: its contacts provider, no Wi-Fi, a media player for the tones, and a default
     * ringtone at the ring volume.
     */
    static void setUpDevice(Application app) {
        // Registers ContactsProvider under the com.android.contacts authority, so content queries
        // against that authority reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Every data source reports a 1000 ms duration and no preparation delay, so the shadow
        // MediaPlayer accepts any tone the app plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The path is relative to the working directory and is made absolute before it becomes a
        // file URI, so the test must run from the project root.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE,
                Uri.fromFile(new File("src/main/assets/sounds/phone-calling-1.mp3").getAbsoluteFile()));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    /**
     * Android's part: creates MainActivity, starts the service it asks for, hands the service's
     * binder to the activity's bindService, resumes the activity and lets the first snapshot
     * arrive.
     */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).create();
        // MainActivity's create() is expected to have called startService; the recorded intent is
        // taken here and reused for both the start command and onBind.
        Intent start = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) delivers no flags and start id 1, after onCreate has started the
        // worker thread.
        service = Robolectric.buildService(SipService.class, start).create().startCommand(0, 1);
        // From now on, any bindService for SipService's component receives this binder, so the
        // activity's connection gets the service's own Messenger.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SipService.class), service.get().onBind(start));
        // Resumed only after the binder is registered, so a bind made during start or resume is
        // answered.
        activity.start().resume().visible();
        // Polls at most 500 times, 20 ms apart (about 10 s), while FRAGMENT_SPLASH is still
        // attached; each pass runs the main looper, so replies that the service posts from its
        // worker thread are handled.
        for (int i = 0; i < 500 && activity.get().getFragmentManager()
                .findFragmentByTag("FRAGMENT_SPLASH") != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives the service's worker thread real time to answer before the
                // looper is idled again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked because launch declares no exceptions.
                throw new RuntimeException(e);
            }
        }
        return activity;
    }

    /**
     * Visits depth first and skips whole subtrees that are not shown; an empty TextView prints its
     * hint in brackets, and a missing hint prints as "[null]".
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
