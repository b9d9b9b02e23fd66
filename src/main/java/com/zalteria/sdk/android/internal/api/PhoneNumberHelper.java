/*
 * Normalizes phone numbers with libphonenumber, classifies them as mobile, landline or unknown,
 * and maps numbers to regions through a bundled prefix table. The public formatters all pass
 * through formatNumberForRegion. It takes the country ISO from SdkSettings, falling back to "SE",
 * and hands off to formatNumberInRegion. That method strips separators, parses, formats to E.164
 * and then rewrites the leading plus according to NumberFormat2. lookupRegion instead uses a
 * prefix map that loadPrefixMap reads from RawResources and PrefixXmlHandler parses; the map is
 * cached in a static field after the first successful load.
 */
package com.zalteria.sdk.android.internal.api;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZKTelephony.CallType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PhoneNumberHelper {
    private static final String TAG = PhoneNumberHelper.class.getSimpleName();

    /**
     * Mutable result holder that formatNumberInRegion fills when a non-null instance is passed.
     * valid is cleared on parse failure, and potentialRegionCount is set to 1 when a region was
     * found and to 0 when none was. toString leaves out numberType.
     */
    public static class PhoneNumberInfo {
        public boolean valid;

        public String phoneNumber;

        public CallType numberType;

        public String countryIso;

        public int potentialRegionCount;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(512);

            sb.append("isValid: ").append(valid).append("\n");
            sb.append("phoneNumber: ").append(phoneNumber).append("\n");
            sb.append("countryISO: ").append(countryIso).append("\n");
            sb.append("countOfPotentialRegionCode: ").append(potentialRegionCount);

            return sb.toString();
        }
    }

    /**
     * Chooses how the leading plus of the E.164 result is written: +46701234567 becomes
     * 0046701234567 under LEADING_ZEROS, stays as is under LEADING_PLUGS and becomes 46701234567
     * under BARE.
     */
    private enum NumberFormat2 {
        LEADING_ZEROS, LEADING_PLUGS, BARE
    }

    /**
     * Returns the number in E.164 form with its leading plus, or null when the input is empty or
     * cannot be parsed.
     */
    public static String formatNumber(String number) {
        return formatNumberForRegion(number, NumberFormat2.LEADING_PLUGS, null, false);
    }

    /**
     * Supplies the default region for parsing numbers without a country code: the stored country
     * ISO, or "SE" when that is empty.
     */
    private static String formatNumberForRegion(String number, NumberFormat2 format,
            PhoneNumberInfo numberInfo, boolean allowInvalid) {
        SdkSettings settings = SdkSettings.getInstance();
        String regionCode = settings.getCountryIso();
        
        if (TextUtils.isEmpty(regionCode)) {
            regionCode = "SE";
        }
        return formatNumberInRegion(number, regionCode, format, numberInfo, allowInvalid);
    }

    /**
     * Gives the same result as formatNumber, but also records validity, the E.164 text, the call
     * type and the region into numberInfo.
     */
    public static String formatNumberWithInfo(String number, PhoneNumberInfo numberInfo) {
        return formatNumberForRegion(number, NumberFormat2.LEADING_PLUGS, numberInfo, false);
    }

    /**
     * Returns null for an empty number or region, a parse failure or an empty E.164 string. In the
     * parse and empty-output cases a non-null pi is marked invalid; empty input returns before pi
     * is touched.
     */
    private static String formatNumberInRegion(String number, String regionCode,
            NumberFormat2 format, PhoneNumberInfo pi, boolean allowInvalid) {
        String ret = null;

        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(regionCode)) {
            return ret;
        }

        // Spaces, dashes, parentheses and similar separators are removed first, so punctuated
        // input parses the same as plain digits.
        String cleanAddress = PhoneNumberUtils.stripSeparators(number);
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber;
        String phoneNumberW;
        try {
            // The region matters only for numbers without an international prefix: with region SE,
            // 0701234567 parses to +46701234567, while input starting with a plus keeps its own
            // country code.
            phoneNumber = phoneUtil.parse(cleanAddress, regionCode);
            phoneNumberW = phoneUtil.format(phoneNumber, PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            if (pi != null) {
                pi.valid = false;
            }
            return ret;
        }

        if (TextUtils.isEmpty(phoneNumberW)) {
            if (pi != null) {
                pi.valid = false;
            }
        } else {
            PhoneNumberType type = phoneUtil.getNumberType(phoneNumber);
            ZKTelephony.CallType cType;

            // Folds libphonenumber types into three call types. MOBILE, FIXED_LINE_OR_MOBILE,
            // PERSONAL_NUMBER and VOIP count as mobile, FIXED_LINE counts as landline, and every
            // other type, such as toll-free or premium-rate, counts as unknown. getNumberType uses
            // the same mapping.
            if (type == PhoneNumberType.MOBILE ||
                    type == PhoneNumberType.FIXED_LINE_OR_MOBILE ||
                    type == PhoneNumberType.PERSONAL_NUMBER ||
                    type == PhoneNumberType.VOIP) {
                cType = ZKTelephony.CallType.MOBILE;
            } else if (type == PhoneNumberType.FIXED_LINE) {
                cType = ZKTelephony.CallType.LANDLINE;
            } else {
                cType = ZKTelephony.CallType.UNKNOWN;
            }

            if (pi != null) {
                pi.valid = true;
                pi.phoneNumber = phoneNumberW;
                pi.numberType = cType;
                
                // When libphonenumber names no region for the number, pi is marked invalid even
                // though the formatted number is still returned below.
                String targetCountryIso = phoneUtil.getRegionCodeForNumber(phoneNumber);

                if (TextUtils.isEmpty(targetCountryIso)) {
                    pi.valid = false;
                    pi.countryIso = "";
                    pi.potentialRegionCount = 0;
                } else {
                    pi.countryIso = targetCountryIso;
                    pi.potentialRegionCount = 1;
                }
            }

            // Both the substring(1) and the "00" rewrite rely on E.164 output starting with a
            // plus.
            String temp = phoneNumberW;
            switch (format) {
                case LEADING_ZEROS: {
                    temp = "00" + phoneNumberW.substring(1);
                    break;
                }

                case LEADING_PLUGS: {
                    temp = phoneNumberW;
                    break;
                }

                case BARE: {
                    temp = phoneNumberW.substring(1);
                    break;
                }

                default: {
                    temp = phoneNumberW;
                    break;
                }
            }
            ret = temp;
            // Overwrites the E.164 value stored above, so pi.phoneNumber holds the same variant
            // the method returns.
            if (pi != null) {
                pi.phoneNumber = ret;
            }
        }
        return ret;
    }

    /**
     * Yields the country code plus national digits with no plus or 00. For example, "+46 70-123 45
     * 67" gives 46701234567; a parse failure gives null.
     */
    public static String formatNumberStripped(String number, boolean allowInvailid) {
        String testStr = PhoneNumberUtils.stripSeparators(number);
        return formatNumberForRegion(testStr, NumberFormat2.BARE, null, allowInvailid);
    }

    /**
     * One row of the prefix table: a dialing prefix and the region string stored with it.
     */
    private static class PrefixEntry {
        public String prefix;
        public String region;
    }

    /**
     * Cached result of loadPrefixMap; it stays null after a failed load, so the next lookupRegion
     * call tries loading again.
     */
    private static HashMap<String, ArrayList<PrefixEntry>> prefixMap;

    /**
     * Reads the whole resource into one string, line by line with newlines added back, then parses
     * it. An IOException while reading leaves rawData null, and the method then returns null.
     */
    private static HashMap<String, ArrayList<PrefixEntry>> loadPrefixMap() {
        HashMap<String, ArrayList<PrefixEntry>> ret = null;
        String rawData = null;
        BufferedReader in = null;

        try {
            InputStream inputStream = RawResources.getPhoneCodesStream();

            in = new BufferedReader(new InputStreamReader(
                    inputStream));

            String line;
            StringBuffer buf = new StringBuffer();

            while ((line = in.readLine()) != null) {
                buf.append(line).append("\n");
            }

            rawData = buf.toString();
        } catch (IOException e) {
            // swallow
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        
        if (rawData != null) {
            // The handler parses in its constructor and swallows parser errors, so a malformed
            // resource can yield an empty or partly filled map rather than null.
            PrefixXmlHandler handler = new PrefixXmlHandler(rawData);
            if (handler != null) {
                ret = handler.getPrefixMap();
            }
        }

        return ret;
    }

    public static String toBareNumber(String number) {
        return formatNumberStripped(number, false);
    }

    /**
     * Returns null for input shorter than two characters, "" when no prefix matches or the table
     * cannot be loaded, and otherwise the region of the longest matching prefix. With
     * isFormattedIf true the number is first normalized through toBareNumber; with false only a
     * leading + or 00 is removed, so +46701234567 becomes 46701234567.
     */
    public static String lookupRegion(String number, boolean isFormattedIf) {
        String ret = null;
        
        if (!TextUtils.isEmpty(number) && number.length() >= 2) {
            String n;

            if (isFormattedIf) {
                n = toBareNumber(number);
            } else {
                n = stripInternationalPrefix(number);
            }

            // From here on the result is "" rather than null, which separates an attempted lookup
            // from too-short input.
            ret = "";

            if (n != null && n.length() >= 2) {
                if (prefixMap == null) {
                    prefixMap = loadPrefixMap();
                    if (prefixMap == null) {
                        return ret;
                    }
                }

                // Only the list whose outer key equals the first digit of n is scanned, e.g. key
                // "4" for 46701234567.
                String firstDigit = n.substring(0, 1);
                ArrayList<PrefixEntry> entries = prefixMap.get(firstDigit);

                if (entries == null) {
                    return ret;
                }

                // Longest-prefix match: if both 4 and 46 are listed, 46701234567 takes the region
                // of 46. Because the comparison is strict, the earlier entry wins among matches of
                // equal length.
                int max = 0;
                for (PrefixEntry pe: entries) {
                    String p = pe.prefix;
                    if (n.startsWith(p) && p.length() > max) {
                        max = p.length();
                        ret = pe.region;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Removes at most one international prefix: +46... and 0046... both become 46..., a number
     * with neither is returned unchanged, and null becomes "".
     */
    public static String stripInternationalPrefix(String number) {
        String ret = null;
        
        if (number == null) {
            ret = "";
        } else if (number.startsWith("+")) {
            ret = number.substring(1);
        } else if (number.startsWith("00")) {
            ret = number.substring(2);
        } else {
            ret = number;
        }

        return ret;
    }

    /**
     * Throws IllegalArgumentException for null and returns null for an empty string, for a number
     * that getNumberType calls UNKNOWN, or on a parse failure. getNumberType parses with the
     * stored country and no "SE" fallback, so with no stored country a number lacking a plus is
     * UNKNOWN there and this returns null.
     */
    public static String getRegionCode(String number) {
        String ret = null;
        
        if (number == null) {
            throw new IllegalArgumentException();
        }

        if (number.length() == 0) {
            return ret;
        }

        SdkSettings settings = SdkSettings.getInstance();
        String regionCode = settings.getCountryIso();
        if (TextUtils.isEmpty(regionCode)) {
            regionCode = "SE";
        }

        CallType numberType = getNumberType(number);

        if (numberType == CallType.UNKNOWN) {
            return ret;
        }

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            PhoneNumber pNumber = phoneUtil.parse(number, regionCode);
            String tempRegionCode = phoneUtil.getRegionCodeForNumber(pNumber);
            ret = tempRegionCode == null? null : tempRegionCode;
        } catch (NumberParseException e) {
            // swallow
        }

        return ret;
    }
    
    /**
     * Returns UNKNOWN for empty input or a parse failure; otherwise it maps the libphonenumber
     * type the same way formatNumberInRegion does.
     */
    public static CallType getNumberType(String number) {
        CallType ret = null;

        if (TextUtils.isEmpty(number)) {
            return CallType.UNKNOWN;
        }

        SdkSettings settings = SdkSettings.getInstance();
        String regionCode = settings.getCountryIso();

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        PhoneNumber pNumber;
        String phoneNumber;

        try {
            pNumber = phoneUtil.parse(number, regionCode);
            phoneNumber = phoneUtil.format(pNumber, PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return CallType.UNKNOWN;
        }

        PhoneNumberType type = phoneUtil.getNumberType(pNumber);
        if (type == PhoneNumberType.MOBILE
                || type == PhoneNumberType.FIXED_LINE_OR_MOBILE
                || type == PhoneNumberType.PERSONAL_NUMBER
                || type == PhoneNumberType.VOIP) {
            ret = CallType.MOBILE;
        } else if (type == PhoneNumberType.FIXED_LINE) {
            ret = CallType.LANDLINE;
        } else {
            ret = CallType.UNKNOWN;
        }
        return ret;
    }

    // Parses nested dictionaries: each outer key maps to a list of prefix/region entries.
    private static class PrefixXmlHandler extends DefaultHandler {
        /**
         * True while inside an inner dict; key and string text is then read into current instead
         * of into the outer key.
         */
        private boolean inDictionary = false;

        private boolean inKey = false;

        private boolean inString = false;

        private StringBuilder buf = null;

        private PrefixEntry current = null;

        /**
         * Maps each outer key to the entries of the inner dict that followed it; prefixList
         * collects the entries of the dict being read and is replaced after each store.
         */
        private HashMap<String, ArrayList<PrefixEntry>> prefixMap = new HashMap<String, ArrayList<PrefixEntry>>();

        private ArrayList<PrefixEntry> prefixList = new ArrayList<PrefixEntry>();

        /**
         * Text of the latest key read outside an inner dict; it names the list that is stored when
         * the next inner dict ends.
         */
        private String key = null;

        /**
         * Only separates the first dict from later ones: it is never decremented, so every dict
         * after the root sets inDictionary.
         */
        private int depth = 0;

        /**
         * Runs at every end tag with the text gathered since the latest start tag and routes it by
         * the current flags. Inside an inner dict, key text becomes current.prefix and string text
         * becomes current.region; outside, key text becomes the outer key.
         */
        private void dispatchCharacters(StringBuilder buf) {
            if (inDictionary) {
                if (inKey) {
                    String prefix = new String(buf).trim();
                    current.prefix = prefix;
                } else if (inString) {
                    String region = new String(buf).trim();
                    current.region = region;
                }
            } else {
                if (inKey) {
                    String k = new String(buf).trim();
                    key = k;
                }
            }
        }

        /**
         * Parses the source at once, filling prefixMap before getPrefixMap can be called. External
         * general and parameter entities are turned off where the parser supports those features,
         * and parse or configuration errors end parsing silently.
         */
        public PrefixXmlHandler(String source) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setValidating(false);
                // The handlers read localName, which only a namespace-aware parser fills in.
                factory.setNamespaceAware(true);
                SAXParser parser = factory.newSAXParser();
                XMLReader xmlreader = parser.getXMLReader();
                try {
                    xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    // feature not supported by this parser
                }
                xmlreader.setContentHandler(this);

                InputSource inputSource = null;

                inputSource = new InputSource();
                inputSource.setEncoding("UTF-8");
                inputSource.setCharacterStream(new StringReader(source));

                if (inputSource != null) {
                    xmlreader.parse(inputSource);
                }
            } catch (IOException e) {
                // do nothing
            } catch (ParserConfigurationException e) {
                // do nothing
            } catch (SAXException e) {
                // do nothing
            }
        }

        public HashMap<String, ArrayList<PrefixEntry>> getPrefixMap() {
            return prefixMap;
        }

        /**
         * Text is ignored until the first start tag creates buf; after that it is appended to the
         * buffer of the most recent start tag.
         */
        public void characters(char[] ch, int start, int length) {
            if (buf != null) {
                for (int i = start; i < start + length; ++i) {
                    buf.append(ch[i]);
                }
            }
        }

        public void endDocument() {
            // do nothing
        }

        /**
         * Trace for a root dict holding key 4 followed by an inner dict with key 46 and string SE.
         * The outer key becomes "4", the inner key and string fill one entry 46/SE, and the inner
         * dict's end stores [46/SE] under "4". If the outer key is empty, the list is kept and its
         * entries join those of the next inner dict.
         */
        public void endElement(String namespaceURI, String localName, String qName) {
            dispatchCharacters(buf);
            if (localName.equals("dict")) {
                if (inDictionary) {
                    inDictionary = false;
                    if (!TextUtils.isEmpty(key)) {
                        prefixMap.put(key, prefixList);
                        prefixList = new ArrayList<PrefixEntry>();
                    }
                }
            } else if (localName.equals("key")) {
                inKey = false;
            } else if (localName.equals("string")) {
                prefixList.add(current);
                inString = false;
            }
        }

        /**
         * Gives current a value before any key is read, so dispatchCharacters and the string end
         * tag have an entry to work on.
         */
        public void startDocument() {
            current = new PrefixEntry();
        }

        /**
         * A fresh buffer per start tag keeps each element's text separate; a key inside an inner
         * dict also begins a new entry.
         */
        public void startElement(String namespaceURI, String localName, String qName,
                Attributes atts) {
            buf = new StringBuilder();
            if (localName.equals("dict")) {
                if (depth == 0) {
                    ++depth;
                } else {
                    inDictionary = true;
                }
            } else if (localName.equals("key")) {
                if (inDictionary) {
                    current = new PrefixEntry();
                }
                inKey = true;
            } else if (localName.equals("string")) {
                inString = true;
            }
        }
    }
}
