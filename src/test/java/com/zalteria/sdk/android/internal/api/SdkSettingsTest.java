/*
 * Checks that balance settings are stored as encrypted hex and read back intact, and that stored
 * text which does not decrypt reads as unset. Each test writes the raw stored entries back
 * afterwards, so the settings are left as they were found.
 */
package com.zalteria.sdk.android.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belbelio.ui.AppProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Date;

/** The settings the SDK keeps encrypted (SdkSettings over CryptoUtils). */
public class SdkSettingsTest extends AppProcess {

    private SdkSettings settings;
    /**
     * These are the raw stored strings, read before each test. tearDown writes them back with
     * putString, which bypasses encryption.
     */
    private String storedValue;
    private String storedDate;

    @Before
    public void setUp() {
        settings = SdkSettings.getInstance();
        storedValue = settings.getString("balanceValue");
        storedDate = settings.getString("balanceExpireDate");
    }

    @After
    public void tearDown() {
        settings.putString("balanceValue", storedValue);
        settings.putString("balanceExpireDate", storedDate);
    }

    @Test
    public void valuesAreStoredEncryptedAndReadBack() {
        settings.setBalanceValue("Åsa: 12,50 kr");
        String stored = settings.getString("balanceValue");
        // The stored form must be whole groups of 32 upper-case hex characters, that is, whole
        // 16-byte blocks. The assertion message shows the stored text if it is not.
        assertTrue(stored, stored.matches("([0-9A-F]{32})+"));
        assertFalse(stored.contains("12,50"));
        assertEquals("Åsa: 12,50 kr", settings.getBalanceValue());

        // Date.equals compares milliseconds, so the round trip has to keep the full millisecond
        // value.
        Date expiry = new Date(1767225600123L);
        settings.setBalanceExpireDate(expiry);
        assertEquals(expiry, settings.getBalanceExpireDate());

        // an empty value is kept as it is, and reads back empty
        settings.setBalanceValue("");
        assertEquals("", settings.getString("balanceValue"));
        assertEquals("", settings.getBalanceValue());
    }

    @Test
    public void storedValueThatDoesNotDecryptReadsAsUnset() {
        // An unset read differs by type: a date that does not decrypt gives null, while a value
        // gives the empty string, even when the value is hex of the right length as on the next
        // lines.
        settings.putString("balanceExpireDate", "not a cipher text");
        assertNull(settings.getBalanceExpireDate());
        settings.putString("balanceValue", "00112233445566778899AABBCCDDEEFF");
        assertEquals("", settings.getBalanceValue());
    }
}
