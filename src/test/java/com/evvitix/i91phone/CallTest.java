/*
 * Drives calls through the app as run by AppHost: after sign-in, a test either dials on the
 * dialpad or has the platform ring the account, then awaits until the call button, the platform's
 * call state, the audio and notification services and the media players agree. Players are caught
 * by a create listener, which must be set before sign-in so no player is missed. History is read
 * straight from the call-history database once a call ends. One test swaps in an AudioManager
 * shadow that keeps the vibrate setting, so that ringer-mode broadcasts can be checked against
 * both vibration and sound.
 */
package com.evvitix.i91phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Outgoing calls, in-call controls and incoming calls. */
public class CallTest extends AppHost {

    /**
     * The call button's label tells the call state: HANGUP while a call is under way, CALL when
     * idle.
     */
    private String callButton() {
        return text(R.id.btn_call);
    }

    /**
     * Opens its own data source on each read and closes it after, so each check sees the rows the
     * app has written up to that moment.
     */
    private List<CallHistoryEntry> history() {
        CallHistoryDataSource source = new CallHistoryDataSource(app);
        source.open();
        List<CallHistoryEntry> entries = source.getAllEntries();
        source.close();
        return entries;
    }

    /**
     * Null until the app shows the incoming-call dialog under this tag; the awaits below poll it
     * for that reason.
     */
    private DialogFragment incomingDialog() {
        return (DialogFragment) activity.get().getFragmentManager()
                .findFragmentByTag("fragment_incomingcall_dialog");
    }

    /** Collects the media players, which throw when used in the wrong state, as a phone's do. */
    private static List<ShadowMediaPlayer> players() {
        // Empty when returned and filled later, one entry for each player the app creates after
        // this call.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // With EMULATE, a start, stop or release in the wrong state throws as it would on a
            // device, so a wrong order in the app fails the test.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        return players;
    }

    private static boolean playing(List<ShadowMediaPlayer> players) {
        return players.stream().anyMatch(player -> player.getState() == ShadowMediaPlayer.State.STARTED);
    }

    private static boolean released(List<ShadowMediaPlayer> players) {
        // allMatch is true on an empty list, so this also holds before any player has been
        // created.
        return players.stream().allMatch(player -> player.getState() == ShadowMediaPlayer.State.END);
    }

    /** Moves the clock, which the ring loops look at every 100 ms, until the players are released. */
    private static void awaitReleased(List<ShadowMediaPlayer> players) {
        // Each pass moves the clock 20 ms, so five passes span one 100 ms check of a ring loop;
        // await's 500 passes allow up to ten seconds of clock.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return released(players);
        });
    }

    @Test
    public void outgoingCallRingsConnectsAndHangsUp() {
        List<ShadowMediaPlayer> players = players();
        signIn("maria", "maria123");
        dial("5550100");
        // The platform must report the far end ringing, and the button must have turned into
        // hang-up.
        await(() -> "ringing".equals(platform.state()) && callButton().equals(app.getString(R.string.HANGUP)));
        await(() -> playing(players));
        // the ringback tone plays to its end while the far end rings, and goes on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // The duration view appears once the far end answers, after the clock moved above.
        await(() -> shown(R.id.duration));
        // Once connected, every ringback player has to reach END, not merely stop.
        awaitReleased(players);
        assertTrue(shown(R.id.in_call_options));
        // The same button now hangs up; it must turn back into CALL.
        click(R.id.btn_call);
        await(() -> callButton().equals(app.getString(R.string.CALL)));
        await(() -> "idle".equals(platform.state()));
        // Only one call was made, so the single row is this one; a duration above zero needs the
        // connected time counted.
        CallHistoryEntry row = history().get(0);
        assertEquals("outgoing", row.getType());
        assertEquals("5550100", row.getNumber());
        assertTrue(row.getDuration() > 0);
        // the next number typed replaces the one of the call
        activity.get().getWindow().getDecorView().findViewWithTag("1").performClick();
        assertEquals("1", text(R.id.destination));
    }

    @Test
    public void refusedNumberShowsCallFailed() {
        signIn("maria", "maria123");
        // The platform refuses this number; the failed attempt still leaves an outgoing row in the
        // history.
        dial("999");
        await(() -> app.getString(R.string.call_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.CALL), callButton());
        assertEquals("outgoing", history().get(0).getType());
    }

    @Test
    public void inCallControlsReachTheAudioAndTheFarEnd() {
        signIn("maria", "maria123");
        dial("5550100");
        await(() -> shown(R.id.in_call_options));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Mute, speaker and hold are each pressed once; the awaits below check them at the audio
        // service and at the far end.
        click(R.id.mute);
        click(R.id.speaker);
        click(R.id.hold);
        activity.get().getWindow().getDecorView().findViewWithTag("4").performClick();
        // The key tagged "p" sends "#", so the far end receives the digits "4#".
        activity.get().getWindow().getDecorView().findViewWithTag("p").performClick();
        await(() -> platform.held() && platform.digits().equals("4#"));
        await(() -> audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
        // A second press of hold takes the call off hold.
        click(R.id.hold);
        await(() -> !platform.held());
    }

    @Test
    public void remoteHangUpEndsTheCall() throws Exception {
        signIn("maria", "maria123");
        dial("5550100");
        await(() -> shown(R.id.in_call_options));
        // The far end ends the call; the app must return to idle and record exactly one row.
        platform.hangUp();
        await(() -> callButton().equals(app.getString(R.string.CALL)));
        assertEquals(1, history().size());
    }

    @Test
    public void incomingCallIsAnswered() throws Exception {
        signIn("maria", "maria123");
        // The platform rings account 2001 from 5550199, with a display name.
        platform.callUser("2001", "5550199", "Ana");
        await(() -> incomingDialog() != null);
        // The service brings the activity up with the hasIncomingCall extra set.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("hasIncomingCall", false));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification ends with the caller's name, and the dialog below with the name and the
        // number in parentheses.
        assertTrue(shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText().toString().endsWith("Ana"));
        TextView text = incomingDialog().getDialog().findViewById(R.id.incoming_call_text);
        assertTrue(text.getText().toString().endsWith("Ana (5550199)"));
        incomingDialog().getDialog().findViewById(R.id.btn_answer).performClick();
        await(() -> "connected".equals(platform.state()) && shown(R.id.duration));
    }

    @Test
    public void incomingCallIsRejected() throws Exception {
        signIn("maria", "maria123");
        platform.callUser("2001", "5550199", "Ana");
        await(() -> incomingDialog() != null);
        incomingDialog().getDialog().findViewById(R.id.btn_reject).performClick();
        await(() -> "idle".equals(platform.state()));
        await(() -> callButton().equals(app.getString(R.string.CALL)));
    }

    @Test
    public void unansweredIncomingCallIsMissed() throws Exception {
        signIn("maria", "maria123");
        platform.callUser("2001", "5550199", "Ana");
        await(() -> incomingDialog() != null);
        // The caller gives up unanswered; the dialog goes away or is hidden, and the call is
        // logged as missed.
        platform.giveUp();
        await(() -> incomingDialog() == null || !incomingDialog().isVisible());
        assertEquals("missed", history().get(0).getType());
    }

    /** The host's AudioManager keeps no vibrate setting; a phone does. */
    @Implements(AudioManager.class)
    public static class VibrateSetting extends ShadowAudioManager {
        /**
         * One value serves every vibrate type, since vibrateType is ignored.
         */
        private int setting;

        @Implementation
        protected void setVibrateSetting(int vibrateType, int vibrateSetting) {
            setting = vibrateSetting;
        }

        @Implementation
        protected int getVibrateSetting(int vibrateType) {
            return setting;
        }
    }

    /** Sets the ringer mode and sends its broadcast, as Android does. */
    private void ringerMode(AudioManager audio, int mode) {
        audio.setRingerMode(mode);
        // The app learns of a ringer-mode change from this broadcast alone, so setting the mode
        // without it would change nothing in the ring.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, mode));
    }

    @Test
    @Config(shadows = VibrateSetting.class)
    public void incomingRingFollowsTheRingerMode() throws Exception {
        List<ShadowMediaPlayer> players = players();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Vibration is on for the ringer, so in normal mode the call both rings and vibrates.
        audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        signIn("maria", "maria123");
        platform.callUser("2001", "5550199", "Ana");
        await(() -> vibrator.isVibrating() && playing(players));

        // the device's clock stands still, so only a cancel ends the vibration
        ringerMode(audio, AudioManager.RINGER_MODE_SILENT);
        // Silent mode stops the vibration and releases every ring player.
        await(() -> !vibrator.isVibrating());
        awaitReleased(players);
        ringerMode(audio, AudioManager.RINGER_MODE_VIBRATE);
        // Vibrate mode brings back the vibration but no sound, so the players stay released.
        await(vibrator::isVibrating);
        assertTrue(released(players));
        // back to normal, with vibration turned off: the sound comes back, the vibration stops
        audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
        ringerMode(audio, AudioManager.RINGER_MODE_NORMAL);
        // The sound starts again, through a newly created player, since the earlier ones were
        // released.
        await(() -> playing(players) && !vibrator.isVibrating());

        incomingDialog().getDialog().findViewById(R.id.btn_answer).performClick();
        // Answering must also end the ring's vibration.
        await(() -> "connected".equals(platform.state()) && !vibrator.isVibrating());
    }
}
