/*
 * Checks that AODPushNotificationManager.getSHA returns 64 lowercase hex digits for this input,
 * the first byte written as "00".
 */
package com.obbevel.android.aodlib.Managers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The device registration's signature, which the server checks. */
public class AODPushNotificationManagerTest {

    @Test
    public void theSignatureIsTheSha256HexOfTheTokenAndSignatureKeepingLeadingZeros() {
        // SHA-256("t541signature") begins with a zero byte
        assertEquals("00db9659927fe09f659e73e60c7fe2e35fec2de8e901b3e0c396fd1104369837",
                AODPushNotificationManager.getSHA("t541"));
    }
}
