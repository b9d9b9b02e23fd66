/*
 * Checks phone number handling for a user whose region is Sweden: formatting to a plus-prefixed
 * international form, stripping to bare digits, filling a PhoneNumberInfo with validity, region
 * and type, and resolving a number's region from its prefix.
 */
package com.zalteria.sdk.android.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belbelio.ui.AppProcess;
import com.zalteria.sdk.android.ZKTelephony.CallType;
import com.zalteria.sdk.android.internal.api.PhoneNumberHelper.PhoneNumberInfo;

import org.junit.Test;

/** Number formatting for the user's region (Sweden in these tests, also the fallback). */
public class PhoneNumberHelperTest extends AppProcess {

    @Test
    public void numbersAreFormattedForTheUsersRegion() {
        // The trunk 0 and the separators are dropped and the user's country code +46 is put in
        // front, so 070-123 45 67 becomes +46701234567.
        assertEquals("+46701234567", PhoneNumberHelper.formatNumber("070-123 45 67"));
        assertEquals("46701234567", PhoneNumberHelper.toBareNumber("+46 70 123 45 67"));

        PhoneNumberInfo info = new PhoneNumberInfo();
        // The 00 prefix is read as the start of a country code, so the region comes out as DE from
        // the number itself, not the user's SE. The info object is filled in as a side result.
        assertEquals("+4930123456", PhoneNumberHelper.formatNumberWithInfo("0049 30 123456", info));
        assertTrue(info.valid);
        assertEquals("DE", info.countryIso);
        assertEquals(CallType.LANDLINE, info.numberType);

        assertEquals(CallType.MOBILE, PhoneNumberHelper.getNumberType("+46701234567"));
        assertEquals("SE", PhoneNumberHelper.getRegionCode("+46701234567"));
    }

    @Test
    public void regionOfANumberIsItsLongestListedPrefix() {
        // +1242 resolves to BS even though the shorter prefix 1 gives US, as the next line shows.
        assertEquals("BS", PhoneNumberHelper.lookupRegion("+12425551234", false));
        assertEquals("US", PhoneNumberHelper.lookupRegion("0012125551234", false));
        // With true, a bare number with neither + nor 00 still resolves to SE.
        assertEquals("SE", PhoneNumberHelper.lookupRegion("46701234567", true));
    }

    @Test
    public void textThatIsNoNumberIsRefused() {
        PhoneNumberInfo info = new PhoneNumberInfo();
        // Text with no digits gives null and leaves valid false, and the type lookup on the same
        // text gives UNKNOWN.
        assertNull(PhoneNumberHelper.formatNumberWithInfo("call me", info));
        assertFalse(info.valid);
        assertNull(PhoneNumberHelper.toBareNumber("call me"));
        assertEquals(CallType.UNKNOWN, PhoneNumberHelper.getNumberType("call me"));
    }
}
