/*
 * Checks WakeUpOnLAN's field validation and RunnableTask's error messages without any packet
 * leaving. Each case sets the static string fields, calls send(), and reads back which error flags
 * were raised. The fields are static and shared, so validValues() resets them before each test and
 * between cases.
 */
package asia.remix.WakeUpOnLAN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

/** The checks that a send rests on. No case here reaches the network. */
public class WakeUpOnLANTest {

    @Before
    public void validValues() {
        WakeUpOnLAN.strMac = "00-13-72-98-66-F4";
        WakeUpOnLAN.strBroadcast = "127.0.0.1";
        WakeUpOnLAN.strPort = "9";
    }

    /** Sends and expects the parameter error, then says which flags it left set. */
    private static String failedFlags() throws Exception {
        try {
            // send() must throw IllegalArgumentException; the flags are read only after that.
            WakeUpOnLAN.send();
            fail("no IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
            // the error flags tell which field was wrong
        }
        return (WakeUpOnLAN.isErrorMacAddress() ? "mac " : "")
                + (WakeUpOnLAN.isErrorBroadcastAddress() ? "broadcast " : "")
                + (WakeUpOnLAN.isErrorPort() ? "port " : "");
    }

    @Test
    public void eachBadFieldSetsOnlyItsOwnFlag() throws Exception {
        // Colon separators fail, and so does a three-digit byte. validValues() is rerun before the
        // next field so the earlier bad value does not linger.
        WakeUpOnLAN.strMac = "00:13:72:98:66:F4";
        assertEquals("mac ", failedFlags());
        WakeUpOnLAN.strMac = "00-13-72-98-66-100";
        assertEquals("mac ", failedFlags());
        validValues();
        WakeUpOnLAN.strBroadcast = "";
        assertEquals("broadcast ", failedFlags());
        validValues();
        WakeUpOnLAN.strPort = "port";
        assertEquals("port ", failedFlags());
        // A port above 65535 fails as well as a non-number.
        WakeUpOnLAN.strPort = "70000";
        assertEquals("port ", failedFlags());
    }

    @Test
    public void runnableTaskReportsFailures() {
        // A pending interrupt makes perform() report it. assertFalse then checks that perform()
        // left the flag cleared.
        Thread.currentThread().interrupt();
        assertEquals("Interrupted.", new RunnableTask(null).perform());
        assertFalse(Thread.interrupted());
        // A null MAC gives the generic message, not the parameter error.
        WakeUpOnLAN.strMac = null;
        assertEquals("Unknown error.", new RunnableTask(null).perform());
    }
}
