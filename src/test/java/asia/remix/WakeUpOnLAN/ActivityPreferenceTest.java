/*
 * Runs the preference activity under Robolectric and checks it the way a user would see it. Rows
 * are tapped to open dialogs, text is typed and confirmed, and buttons are pressed. Results are
 * read back from preference summaries, toasts, shared preferences and a loopback UDP socket. Each
 * test begins with launch(), which fills the controller and activity fields that every helper
 * shares. After each action the helpers idle the main looper, so posted work runs before any
 * assertion.
 */
package asia.remix.WakeUpOnLAN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.ListView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the preference screen as a user would: list rows, dialogs and buttons. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPreferenceTest {

    /**
     * Set by launch(). Tests use it for lifecycle steps such as pause, stop and destroy, and a
     * second launch() replaces it.
     */
    private ActivityController<ActivityPreference> controller;
    private ActivityPreference activity;

    /** Starts the activity that the launcher intent resolves to, as Android does. */
    private void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Resolving the launcher intent first checks the manifest: the test fails here if another
        // activity answers the launcher.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        assertEquals(ActivityPreference.class.getName(), info.activityInfo.name);
        controller = Robolectric.buildActivity(ActivityPreference.class, intent).setup();
        activity = controller.get();
    }

    private String summary(String key) {
        // Throws if the key has no preference or its summary is null, and that fails the test.
        return activity.findPreference(key).getSummary().toString();
    }

    /** Taps the list row of the preference with this key, which opens its dialog. */
    private AlertDialog tapRow(String key) {
        ListView list = activity.getListView();
        // Builds the shadow list's rows so a click by position can reach the adapter.
        shadowOf(list).populateItems();
        Preference preference = activity.findPreference(key);
        for (int i = 0; i < list.getCount(); i++) {
            // Compares by identity, so only the exact Preference object found by the key matches.
            if (list.getItemAtPosition(i) == preference) {
                shadowOf(list).performItemClick(i);
                // The click opens the preference's dialog, and the latest dialog Robolectric
                // recorded is taken to be that one.
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no row for " + key);
    }

    private void type(String key, String text) {
        AlertDialog dialog = tapRow(key);
        ((EditTextPreference) activity.findPreference(key)).getEditText().setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a list entry. The dialog posts its own dismiss to a view that the host never runs. */
    private void choosePattern(int index) {
        AlertDialog dialog = tapRow(ActivityPreference.strKeyPattern);
        // clickOnItem selects the entry. The manual dismiss stands in for the dismiss the dialog
        // posts, and only then is the looper idled.
        shadowOf(dialog).clickOnItem(index);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchSeedsPatternOne() {
        launch();
        assertEquals("00-13-72-98-66-F4", summary("addressMac"));
        assertEquals("192.168.10.255", summary("addressBroadcast"));
        assertEquals("2303", summary("port"));
        // trim() drops what follows the name when the pattern is unchanged; an edited pattern
        // carries a marker instead, as the next test shows.
        assertEquals("Pattern 1", summary("pattern").trim());
    }

    @Test
    public void editingFieldShowsValueAndMarksPatternChanged() {
        launch();
        type("port", "9");
        assertEquals("9", summary("port"));
        // Any confirmed edit marks the current pattern as not saved in its summary.
        assertEquals("Pattern 1 [not saved]", summary("pattern"));
    }

    @Test
    public void saveWritesCurrentPatternFile() {
        launch();
        type("port", "9");
        press(R.id.btnSave);
        // The save lands in a preference file named after the pattern, pattern1 for Pattern 1,
        // with the port stored as a string.
        assertEquals("9", activity.getSharedPreferences("pattern1", Context.MODE_PRIVATE).getString("port", null));
        assertEquals("Saved\nPattern 1", ShadowToast.getTextOfLatestToast());
        assertEquals("Pattern 1", summary("pattern").trim());
    }

    @Test
    public void switchingPatternShowsItsStoredValues() {
        launch();
        type("port", "9");
        press(R.id.btnSave);
        // Index 1 is Pattern 2, which was never saved, so its fields show empty. Index 0 brings
        // back the seeded MAC and the saved port 9.
        choosePattern(1);
        assertEquals("Pattern 2", summary("pattern").trim());
        assertEquals("", summary("addressMac"));
        assertEquals("", summary("port"));
        choosePattern(0);
        assertEquals("00-13-72-98-66-F4", summary("addressMac"));
        assertEquals("9", summary("port"));
    }

    @Test
    public void savedValuesSurviveRelaunch() {
        launch();
        type("addressMac", "01-02-03-04-05-06");
        press(R.id.btnSave);
        // A full teardown and a fresh launch mean the value can only come from storage. getText()
        // checks the EditText value as well as the summary.
        controller.pause().stop().destroy();
        launch();
        assertEquals("01-02-03-04-05-06", summary("addressMac"));
        assertEquals("01-02-03-04-05-06",
                ((EditTextPreference) activity.findPreference("addressMac")).getText());
    }

    /** Sets the broadcast field to loopback and the port to the socket's, presses Send, waits. */
    private void sendTo(DatagramSocket socket) throws Exception {
        // Loopback plus the socket's own port keeps the packet on this machine, where the test can
        // read it.
        type("addressBroadcast", "127.0.0.1");
        type("port", Integer.toString(socket.getLocalPort()));
        press(R.id.btnSend);
        awaitResult();
    }

    /** Lets the delayed start run, waits for the send, then shows its result. */
    private void awaitResult() throws Exception {
        // 200 ms of looper time lets the delayed start run. get() waits for the pending send, and
        // the last idle delivers the result posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        activity.taskPending.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendDeliversMagicPacket() throws Exception {
        launch();
        // Port 0 asks for any free port on the loopback address that the broadcast field is set
        // to.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The receive fails after 5 s instead of hanging if no packet comes.
            socket.setSoTimeout(5000);
            sendTo(socket);
            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            socket.receive(packet);
            // A Wake-on-LAN magic packet is 6 bytes of 0xFF followed by the MAC 16 times: 6 + 16 ×
            // 6 = 102 bytes. The 200-byte buffer would reveal any extra length.
            assertEquals(102, packet.getLength());
            byte[] expected = new byte[102];
            Arrays.fill(expected, 0, 6, (byte) 0xff);
            byte[] mac = {0x00, 0x13, 0x72, (byte) 0x98, 0x66, (byte) 0xF4};
            for (int i = 0; i < 16; i++) System.arraycopy(mac, 0, expected, 6 + 6 * i, 6);
            assertTrue(Arrays.equals(expected, Arrays.copyOf(packet.getData(), 102)));
        }
        assertEquals("Successful sent !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendWithEmptyMacWarns() throws Exception {
        launch();
        // The empty MAC fails validation, so the socket here only supplies a port.
        type("addressMac", "");
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            sendTo(socket);
        }
        assertEquals("Parameter error.", ShadowToast.getTextOfLatestToast());
        Spanned mac = (Spanned) activity.findPreference("addressMac").getSummary();
        // The field in error gets a red background span on its summary; the first span is the one
        // checked.
        assertEquals(Color.RED, mac.getSpans(0, mac.length(), BackgroundColorSpan.class)[0].getBackgroundColor());
    }

    @Test
    public void resultArrivingAfterLeavingIsShown() throws Exception {
        launch();
        type("addressMac", "");
        type("addressBroadcast", "127.0.0.1");
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            type("port", Integer.toString(socket.getLocalPort()));
            press(R.id.btnSend);
            // The activity is destroyed before the result is awaited, and the toast must still
            // appear.
            controller.pause().stop().destroy();
            awaitResult();
        }
        assertEquals("Parameter error.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelFinishes() {
        launch();
        press(R.id.btnCancel);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void copyrightOpensAuthorPage() {
        launch();
        activity.findViewById(R.id.copyright).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(ActivityPreference.strURL), started.getData());
    }

    @Test
    public void stopDisablesControlsAndRestartEnablesThem() {
        launch();
        // Stopping disables both the Send button and the preference rows, and resuming must enable
        // them again.
        controller.pause().stop();
        assertFalse(activity.findViewById(R.id.btnSend).isEnabled());
        assertFalse(activity.findPreference("addressMac").isEnabled());
        controller.restart().start().resume();
        assertTrue(activity.findViewById(R.id.btnSend).isEnabled());
        assertTrue(activity.findPreference("addressMac").isEnabled());
    }
}
