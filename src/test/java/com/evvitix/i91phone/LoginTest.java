/*
 * Follows the path from the first screen to a registered phone: the web service login, the SIP
 * account screen filled from the web service's answer, registration with the platform, and the
 * dialpad with its tabs. The error paths check the toast shown and the screen left in place. Later
 * tests cover losing registration through the platform and getting it back, a start from
 * configuration stored earlier, and disconnect. One test reads the local address from
 * PhoneNetworkManager under different wifi states.
 */
package com.evvitix.i91phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;

/** Start, sign-in, connect and reconnect. */
public class LoginTest extends AppHost {

    @Test
    public void startShowsTheWebServiceLogin() {
        launch();
        assertTrue(shown(R.id.wsUser));
        assertTrue(shown(R.id.wsPass));
        assertTrue(shown(R.id.connect));
        assertFalse(shown(R.id.sipServer));
        // The tab bar stays gone until the phone is connected.
        assertEquals(View.GONE, view(R.id.fragment_tab).getVisibility());
    }

    @Test
    public void rightCredentialsShowTheReturnedSipAccount() {
        authorize("maria", "maria123");
        await(() -> shown(R.id.sipServer));
        // a rotation brings back the same screen, without the splash
        activity.recreate();
        await(() -> shown(R.id.sipServer));
        // A single child shows the recreated activity did not stack a second fragment over the
        // restored one.
        assertEquals(1, ((ViewGroup) view(R.id.fragment_content)).getChildCount());
        // These fields come from the account the web service returned for this user.
        assertEquals("localhost", ((TextView) view(R.id.sipServer)).getText().toString());
        assertEquals("2001", ((TextView) view(R.id.sipUser)).getText().toString());
        assertEquals("sip2001", ((TextView) view(R.id.sipPassw)).getText().toString());
        assertFalse(shown(R.id.wsUser));
        // Emptying one SIP field stops connect with the credentials toast before any registration
        // is tried.
        type(R.id.sipPassw, "");
        click(R.id.connect);
        assertEquals(app.getString(R.string.insert_credentials), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongCredentialsAreRefused() {
        authorize("maria", "wrong");
        await(() -> shown(R.id.connect));
        // The web service refuses the password; the toast gives the reason and the login stays up.
        assertEquals(app.getString(R.string.error_soap_unauthorized), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.wsUser));
    }

    @Test
    public void anEmptyFieldAsksForCredentials() {
        launch();
        // The password field is left empty.
        type(R.id.wsUser, "maria");
        click(R.id.connect);
        assertEquals(app.getString(R.string.insert_credentials), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.connect));
    }

    @Test
    public void connectShowsTheDialpadAndTabs() {
        signIn("maria", "maria123");
        assertTrue(shown(R.id.fragment_tab));
        assertTrue(platform.isRegistered("2001"));
        // A connected phone shows exactly one notification.
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void localAddressComesFromWifiOnlyWhenItHasOne() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        PhoneNetworkManager network = PhoneNetworkManager.getInstance(app);
        wifi.setWifiEnabled(true);
        assertNotEquals("0.0.0.0", network.getLocalIP(false));
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setInetAddress(InetAddress.getByName("198.51.100.20"));
        shadowOf(wifi).setConnectionInfo(connected);
        // Once wifi has an address, getLocalIP(false) returns it and getLocalIP(true) does not.
        assertEquals("198.51.100.20", network.getLocalIP(false));
        assertNotEquals("198.51.100.20", network.getLocalIP(true));
    }

    @Test
    public void wrongSipPasswordFailsToRegister() {
        authorize("maria", "maria123");
        await(() -> shown(R.id.sipServer));
        type(R.id.sipPassw, "wrong");
        // The platform refuses the wrong SIP password: an error toast, no registration and no
        // dialpad.
        click(R.id.connect);
        await(() -> app.getString(R.string.error_register).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(platform.isRegistered("2001"));
        assertFalse(shown(R.id.btn_call));
    }

    @Test
    public void accountNotLiberadoRegistersByItself() {
        // This account goes straight to the dialpad, registered as 2002, without showing the SIP
        // screen.
        authorize("joao", "joao123");
        await(() -> shown(R.id.btn_call));
        assertTrue(platform.isRegistered("2002"));
    }

    private void loseRegistration() {
        signIn("maria", "maria123");
        // From here the platform stops answering, so the next refresh fails.
        platform.setAvailable(false);
        // the refresh comes halfway through the registration
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        // The reconnect screen offers a cancel while the app retries.
        await(() -> shown(R.id.cancel_reconnect));
    }

    @Test
    public void lostRegistrationOffersCancel() {
        loseRegistration();
        // Cancelling the retry drops back to the web service login.
        click(R.id.cancel_reconnect);
        await(() -> shown(R.id.wsUser));
        assertFalse(shown(R.id.btn_call));
    }

    @Test
    public void reconnectSucceedsOnceThePlatformIsBack() {
        loseRegistration();
        platform.setAvailable(true);
        // Five seconds of clock give the app time to retry against the platform, which answers
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> shown(R.id.btn_call));
    }

    @Test
    public void startWithStoredRegistrationReconnects() {
        PhoneConfigurationManager config = PhoneConfigurationManager.getInstance(app);
        HashMap<String, String> user = new HashMap<>();
        user.put(PhoneConfigurationManager.SIP_SERVER, "localhost");
        user.put(PhoneConfigurationManager.SIP_PORT, "5060");
        user.put(PhoneConfigurationManager.SIP_USERNAME, "2001");
        user.put(PhoneConfigurationManager.SIP_PASSWORD, "sip2001");
        user.put(PhoneConfigurationManager.SIP_DOMAIN, "localhost");
        config.updateUserConfiguration(user);
        // With this account stored and status 303 set, launch registers with no typing at all.
        config.updateUserStatus(303);
        launch();
        await(() -> shown(R.id.btn_call));
        assertTrue(platform.isRegistered("2001"));
    }

    @Test
    public void disconnectReturnsToTheLogin() {
        signIn("maria", "maria123");
        click(R.id.settings_tab);
        await(() -> shown(R.id.btn_disconnect));
        // Disconnect drops the registration and removes the notification.
        click(R.id.btn_disconnect);
        await(() -> shown(R.id.wsUser));
        await(() -> !platform.isRegistered("2001"));
        assertEquals(0, shadowOf(notifications()).size());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
