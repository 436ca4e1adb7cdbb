/*
 * Checks the tabs shown after sign-in. The history tab lists rows from the call-history database,
 * newest first, and calls back from a row. The contacts tab reads the contacts provider, filters
 * by a search and calls a number picked in a dialog. The settings tab keeps codec choices in
 * PhoneConfigurationManager, and the next call offers them to the platform. In a call, the
 * proximity sensor locks the dialpad and dims the screen. Robolectric does not lay out list rows
 * by itself, so each list is populated before its children are read.
 */
package com.evvitix.i91phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Call history, contacts, settings and the proximity sensor. */
public class TabsTest extends AppHost {

    private ListView list(int id) {
        ListView list = view(id);
        // Builds the row views so getChildAt works; it runs again after every adapter change,
        // which is why the awaits below call list anew.
        shadowOf(list).populateItems();
        return list;
    }

    private String text(ListView list, int position, int id) {
        // The position is a child index, which matches an adapter position only because
        // populateItems builds the rows from the first one.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private void addContact(String name, String... numbers) {
        // The contact's id is the last path segment of the returned URI; each number becomes a
        // mobile phone row under it, and with no numbers the contact has no phone at all.
        Uri contact = app.getContentResolver().insert(Contacts.CONTENT_URI, contactValues(name));
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(Phone.CONTACT_ID, Long.parseLong(contact.getLastPathSegment()));
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
            app.getContentResolver().insert(Phone.CONTENT_URI, phone);
        }
    }

    private static ContentValues contactValues(String name) {
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, name);
        values.put(Contacts.LOOKUP_KEY, name);
        return values;
    }

    @Test
    public void historyWithoutCallsShowsNoRecords() {
        signIn("maria", "maria123");
        click(R.id.history_tab);
        await(() -> shown(R.id.no_records));
        assertFalse(shown(R.id.history_list));
    }

    @Test
    public void historyListsCallsNewestFirstAndCallsBack() {
        CallHistoryDataSource source = new CallHistoryDataSource(app);
        source.open();
        // A row seeded before sign-in, at a time just after midnight and with zero duration.
        source.createEntry("incoming", "5550199", "Ana",
                new GregorianCalendar(2026, Calendar.JANUARY, 5, 0, 43).getTimeInMillis(), 0);
        source.close();
        signIn("maria", "maria123");
        // A refused number still leaves an outgoing row, so three rows are expected below.
        dial("999");
        await(() -> app.getString(R.string.call_failed).equals(ShadowToast.getTextOfLatestToast()));
        dial("5550100");
        // the dialpad knows of the call before its button hangs up
        await(() -> "ringing".equals(platform.state())
                && text(R.id.btn_call).equals(app.getString(R.string.HANGUP)));
        click(R.id.btn_call);
        await(() -> "idle".equals(platform.state()) && shown(R.id.fragment_tab));

        click(R.id.history_tab);
        await(() -> shown(R.id.history_list));
        ListView history = list(R.id.history_list);
        // The seeded row, the refused call and the hung-up call; the newest one comes first.
        assertEquals(3, history.getAdapter().getCount());
        assertEquals("5550100", text(history, 0, R.id.number));
        assertEquals("999", text(history, 1, R.id.number));
        // Each date reads as day/month/year with hours and minutes.
        assertTrue(text(history, 0, R.id.date).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        // a call made after midnight
        assertEquals("05/01/2026 00:43", text(history, 2, R.id.date));
        // An outgoing row shows the placed-call icon.
        assertEquals(R.drawable.call_placed,
                shadowOf(((android.widget.ImageView) history.getChildAt(0).findViewById(R.id.type)).getDrawable()).getCreatedFromResId());

        // The row's call button dials its number again.
        history.getChildAt(0).findViewById(R.id.call).performClick();
        await(() -> "ringing".equals(platform.state()) && shown(R.id.btn_call));
    }

    @Test
    public void contactsWithoutNumbersShowNoRecords() {
        addContact("Bruno");
        signIn("maria", "maria123");
        click(R.id.contacts_tab);
        await(() -> shown(R.id.search_text));
        // A contact with no number is not listed, so the empty notice shows.
        assertTrue(shown(R.id.no_records));
    }

    @Test
    public void contactsAreSearchedAndCalled() {
        addContact("Ana Souza", "555 0100");
        addContact("Bruno");
        addContact("Carla", "5550177");
        signIn("maria", "maria123");
        click(R.id.contacts_tab);
        await(() -> shown(R.id.contacts_list));
        ListView contacts = list(R.id.contacts_list);
        // Two rows, since the contact with no number is dropped.
        assertEquals(2, contacts.getAdapter().getCount());
        assertEquals("Ana Souza", text(contacts, 0, R.id.contact_name));

        ((SearchView) view(R.id.search_text)).setQuery("Car", true);
        // A query filters the list by name; an empty query brings both contacts back.
        await(() -> list(R.id.contacts_list).getAdapter().getCount() == 1);
        assertEquals("Carla", text(list(R.id.contacts_list), 0, R.id.contact_name));

        ((SearchView) view(R.id.search_text)).setQuery("", true);
        await(() -> list(R.id.contacts_list).getAdapter().getCount() == 2);
        // Clicking a contact opens a dialog listing its numbers; picking one dials it.
        shadowOf(list(R.id.contacts_list)).performItemClick(0);
        await(() -> activity.get().getFragmentManager().findFragmentByTag("fragment_contactphones_dialog") != null);
        ListView phones = ((android.app.DialogFragment) activity.get().getFragmentManager()
                .findFragmentByTag("fragment_contactphones_dialog")).getDialog().findViewById(R.id.phone_number_list);
        shadowOf(phones).populateItems();
        shadowOf(phones).performItemClick(0);
        await(() -> "ringing".equals(platform.state()));
        // The number is dialled with its space removed.
        assertEquals("5550100", ((TextView) view(R.id.destination)).getText().toString());
    }

    @Test
    public void codecToggleIsKeptAndOffered() {
        signIn("maria", "maria123");
        click(R.id.settings_tab);
        await(() -> shown(R.id.settings_list));
        ExpandableListView settings = view(R.id.settings_list);
        shadowOf(settings).populateItems();
        // the group header, then the eleven visible audio codecs
        assertEquals(12, settings.getChildCount());
        // Child 3 is the third codec after the header, which is entry 2 in the configured
        // settings.
        assertEquals("GSM", ((TextView) settings.getChildAt(3).findViewById(R.id.item)).getText());
        CheckBox gsm = settings.getChildAt(3).findViewById(R.id.checkbox);
        assertFalse(gsm.isChecked());
        gsm.performClick();
        // The toggle has to reach the stored configuration, not just the checkbox.
        await(() -> PhoneConfigurationManager.getInstance(app).getConfiguredSettings().get(2).enabled);
        // back from another app, the list shows the service's settings
        activity.pause().resume();
        await(() -> {
            // The rows are rebuilt on each pass, since the list may refresh after the resume.
            shadowOf(settings).populateItems();
            return ((CheckBox) settings.getChildAt(3).findViewById(R.id.checkbox)).isChecked();
        });

        // Leaving the tab and coming back rebuilds the list, and the choice is still checked.
        click(R.id.dialpad_tab);
        await(() -> shown(R.id.btn_call));
        click(R.id.settings_tab);
        await(() -> shown(R.id.settings_list));
        shadowOf((ExpandableListView) view(R.id.settings_list)).populateItems();
        assertTrue(((CheckBox) ((ExpandableListView) view(R.id.settings_list)).getChildAt(3).findViewById(R.id.checkbox)).isChecked());

        click(R.id.dialpad_tab);
        await(() -> shown(R.id.btn_call));
        dial("5550100");
        await(() -> "ringing".equals(platform.state()));
        // The platform records what the call offered, in the order offered; the GSM choice has to
        // be among them.
        assertEquals(java.util.Arrays.asList("8", "0", "3", "18"), platform.offered());
    }

    @Test
    public void nearProximityInACallDisablesTheDialpad() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // The sensor is added before sign-in and the call, so it exists when the app asks for it.
        shadowOf(sensors).addSensor(proximity);
        signIn("maria", "maria123");
        dial("5550100");
        await(() -> shown(R.id.in_call_options));

        // A reading of 0 counts as near: dialpad keys and in-call buttons stop taking clicks and
        // the screen is nearly dark.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[] {0}).build());
        assertFalse(view(R.id.btn_5).isClickable());
        assertFalse(view(R.id.mute).isClickable());
        assertEquals(.001f, activity.get().getWindow().getAttributes().screenBrightness, 0);

        // A reading of 5 counts as far: the keys work again and brightness returns to -1,
        // Android's value for no override.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[] {5}).build());
        assertTrue(view(R.id.btn_5).isClickable());
        assertEquals(-1f, activity.get().getWindow().getAttributes().screenBrightness, 0);
    }
}
