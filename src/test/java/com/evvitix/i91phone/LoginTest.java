package com.evvitix.i91phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 4: start, sign-in, connect and reconnect. */
public class LoginTest extends AppHost {

    @Test
    public void startShowsTheWebServiceLogin() {
        launch();
        assertTrue(shown(R.id.wsUser));
        assertTrue(shown(R.id.wsPass));
        assertTrue(shown(R.id.connect));
        assertFalse(shown(R.id.sipServer));
        assertEquals(View.GONE, view(R.id.fragment_tab).getVisibility());
    }

    @Test
    public void rightCredentialsShowTheReturnedSipAccount() {
        launch();
        type(R.id.wsUser, "maria");
        type(R.id.wsPass, "maria123");
        click(R.id.connect);
        await(() -> shown(R.id.sipServer));
        assertEquals("localhost", ((TextView) view(R.id.sipServer)).getText().toString());
        assertEquals("2001", ((TextView) view(R.id.sipUser)).getText().toString());
        assertEquals("sip2001", ((TextView) view(R.id.sipPassw)).getText().toString());
        assertFalse(shown(R.id.wsUser));
    }
}
