/*
 * Exercises MainActivity through its bottom navigation, input dialog, capture result and list
 * clicks under Robolectric, and checks three effects: the events stored in the "EVENT_FILE"
 * preferences, the rows the list shows, and the next activity started. The helpers give each test
 * the same path: start() runs the full lifecycle, select() triggers a navigation item, type() or
 * scan() feeds in a serial, and assertStartedPage() consumes the started intent. Tests seed
 * preferences and commit them before start(), because the activity reads the history while it is
 * being set up.
 */
package com.telsano.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Compared literally against the latest toast, so it must match the activity's no-connection
     * message character for character.
     */
    private static final String NO_INTERNET = "make sure you have connected the internet";

    /**
     * Opens the same preferences the activity uses, where each key is a "yyyy-MM-dd HH:mm:ss"
     * timestamp and each value a serial, so tests can seed and inspect the history directly.
     */
    private SharedPreferences events() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("EVENT_FILE", Context.MODE_PRIVATE);
    }

    private MainActivity start() {
        // setup() runs create through resume and makes the activity visible, so the list is
        // already filled from the stored events when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void select(MainActivity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(item);
    }

    private void disconnect(MainActivity activity) {
        // With no active network info the activity sees no connection, so its connectivity checks
        // fall to the NO_INTERNET toast instead of opening a page.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private String rowText(MainActivity activity, int position, int id) {
        // Builds the row straight from the adapter, so rows can be read without laying out or
        // scrolling the list; position 0 is the newest event.
        View row = activity.listViewEvent.getAdapter().getView(position, null, activity.listViewEvent);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void type(MainActivity activity, String serial) {
        select(activity, R.id.navigation_input);
        // The input item shows an AlertDialog whose custom FrameLayout holds the EditText as its
        // first child.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((FrameLayout) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(serial);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button's handler, so the stored event and started
        // page exist before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the scan as the scan item does and returns the capture screen's result to the activity. */
    private void scan(MainActivity activity, String text) {
        select(activity, R.id.navigation_scan);
        // Pops the capture intent the scan item started, then returns RESULT_OK carrying the text
        // under Intents.Scan.RESULT, as the capture screen does after a scan.
        Intent capture = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, text));
    }

    private void assertStartedPage(MainActivity activity, String serial) {
        // Each call pops one started intent, so a later call returns the following one or null.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebBarcodeActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(serial, page.getStringExtra("uri"));
    }

    @Test
    public void listsEventsNewestFirstAndKeepsAtMost100() {
        SharedPreferences.Editor editor = events().edit();
        // Seeds 101 events, with i / 60 and i % 60 as minutes and seconds: i = 0 gives "10:00:00"
        // and i = 100 gives "10:01:40", so the string keys also sort in time order.
        for (int i = 0; i <= 100; i++) {
            editor.putString(String.format("2026-01-01 10:%02d:%02d", i / 60, i % 60), "serial" + i);
        }
        editor.commit();

        MainActivity activity = start();

        // Only 100 are kept, with the newest (serial100) first and serial1 last, and the oldest
        // key is deleted from storage, not only hidden.
        assertEquals(100, activity.listViewEvent.getAdapter().getCount());
        assertEquals("2026-01-01 10:01:40", rowText(activity, 0, R.id.tvTime));
        assertEquals("serial100", rowText(activity, 0, R.id.tvSerial));
        assertEquals("serial1", rowText(activity, 99, R.id.tvSerial));
        assertEquals(100, events().getAll().size());
        assertFalse(events().contains("2026-01-01 10:00:00"));
    }

    @Test
    public void clearRemovesEveryEvent() {
        events().edit().putString("2026-01-01 10:00:00", "121114111111").commit();
        MainActivity activity = start();

        select(activity, R.id.navigation_event_clear);

        assertTrue(events().getAll().isEmpty());
        // Clearing removes the adapter rather than leaving an empty one.
        assertNull(activity.listViewEvent.getAdapter());
    }

    @Test
    public void typedSerialIsStoredListedAndOpened() {
        MainActivity activity = start();

        type(activity, "121114111111");

        assertEquals("121114111111", rowText(activity, 0, R.id.tvSerial));
        assertTrue(events().getAll().containsValue("121114111111"));
        assertStartedPage(activity, "121114111111");
    }

    @Test
    public void typedEmptySerialIsRejected() {
        MainActivity activity = start();

        type(activity, "");

        // An empty entry shows the non-company serial toast, and nothing is stored or opened.
        assertEquals(activity.getString(R.string.noncompany_product_serial_number), ShadowToast.getTextOfLatestToast());
        assertTrue(events().getAll().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scanItemOpensTheCaptureScreen() {
        MainActivity activity = start();

        select(activity, R.id.navigation_scan);

        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomScannerActivity.class.getName(), capture.getComponent().getClassName());
        // Building the capture screen from the exact intent MainActivity sent shows that intent
        // can start it.
        assertNotNull(Robolectric.buildActivity(CustomScannerActivity.class, capture).setup().get());
    }

    @Test
    public void scannedSerialIsStoredListedAndOpened() {
        MainActivity activity = start();

        scan(activity, "X121114111111");

        // The scanned "X121114111111" is listed and opened as "121114111111", without its first
        // character.
        assertEquals("121114111111", rowText(activity, 0, R.id.tvSerial));
        assertStartedPage(activity, "121114111111");
    }

    @Test
    public void scannedSerialWithoutNetworkStaysStored() {
        MainActivity activity = start();
        disconnect(activity);

        scan(activity, "X121114111111");

        // Losing the network only replaces opening the page with the toast; the event is still
        // stored and listed.
        assertEquals(NO_INTERNET, ShadowToast.getTextOfLatestToast());
        assertEquals("121114111111", rowText(activity, 0, R.id.tvSerial));
        assertTrue(events().getAll().containsValue("121114111111"));
    }

    @Test
    public void rejectedScanStoresNothing() {
        MainActivity activity = start();

        scan(activity, "111111111111");

        // This scan is refused before storage, so the history stays empty and the list has no
        // adapter.
        assertTrue(events().getAll().isEmpty());
        assertNull(activity.listViewEvent.getAdapter());
    }

    @Test
    public void tappedRowOpensItsSerialOnlyWithNetwork() {
        events().edit().putString("2026-01-01 10:00:00", "ABCDEFGH").commit();
        MainActivity activity = start();

        shadowOf(activity.listViewEvent).performItemClick(0);
        assertStartedPage(activity, "ABCDEFGH");

        disconnect(activity);
        // The same row click that opened a page with a connection now only toasts, and no activity
        // starts.
        shadowOf(activity.listViewEvent).performItemClick(0);
        assertEquals(NO_INTERNET, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void webPageLoadsTheBaseAddressAndSerial() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebBarcodeActivity.class).putExtra("uri", "121114111111");
        WebBarcodeActivity page = Robolectric.buildActivity(WebBarcodeActivity.class, intent).setup().get();

        // The loaded address is the base string with the serial appended directly, with no
        // separator added.
        assertEquals(page.getString(R.string.product_url) + "121114111111", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void serialRules() {
        MainActivity activity = start();

        // A seven-character input comes back as "", the rejection value, while eight characters
        // are returned unchanged.
        assertEquals("", activity.CheckSerialNumber("ABCDEFG"));
        assertEquals("ABCDEFGH", activity.CheckSerialNumber("ABCDEFGH"));
    }

    @Test
    public void qrCodeIsDrawnIntoTheImageView() {
        MainActivity activity = start();

        activity.GenQRCode("121114111111");

        Bitmap bitmap = ((BitmapDrawable) activity.imageViewQR.getDrawable()).getBitmap();
        // The generated code is drawn as a 200 by 200 pixel bitmap set on the image view.
        assertEquals(200, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
    }
}
