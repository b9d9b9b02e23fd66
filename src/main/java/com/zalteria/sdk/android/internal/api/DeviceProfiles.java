/*
 * Looks up per-device settings in a fixed table built once in the static block, keyed first by
 * Build.MANUFACTURER and then by Build.MODEL with exact, case-sensitive matches. Each entry is a
 * DeviceProfile holding a level, two version strings and a mode, and several models share one
 * instance. The four public getters repeat the same lookup, and each falls back to its own default
 * when the manufacturer or model is not listed: LEVEL_HIGH for the level, NATIVE_VERSION_10 for
 * both versions and AVC_MODE_1 for the mode.
 */
package com.zalteria.sdk.android.internal.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Helps determine the device performance level for specific devices.
 * 
 */
public class DeviceProfiles
{

    private static final String TAG = DeviceProfiles.class.getSimpleName();

    /**
     * Only these three values appear in the table or as the default, so getLevel returns 0, 2 or 3
     * and never 1.
     */
    private static final int LEVEL_LOW = 0 ;
    private static final int LEVEL_AVERAGE = 2;
    private static final int LEVEL_HIGH = 3;

    private static final String NATIVE_VERSION_10 = "1.0";
    private static final String NATIVE_VERSION_15 = "1.5";
    
    private static final String AVC_MODE_1 = "1";    
    private static final String AVC_MODE_3 = "3";
    
    /**
     * The fields are public and one instance is shared by every model mapped to it, so writing a
     * field would change the answer for all of those models.
     */
    private static class DeviceProfile
    {
        public int level;
        public String versionA;
        public String versionB;
        public String mode;
        
        public DeviceProfile(int level, String versionA, String versionB, String mode)
        {
            this.level = level;
            this.versionA = versionA;
            this.versionB = versionB;
            this.mode = mode;
        }
    }

    /**
     * Map storing the manufacturers. Each is mapped to a collection of models & the corresponding
     * device profiles.
     */
    private static final Map<String, Map<String, DeviceProfile>> profilesByManufacturer = new HashMap<String, Map<String, DeviceProfile>>();
    /**
     * Runs once when the class loads; after that the getters only read the maps.
     */
    static
    {
        Map<String, DeviceProfile> deviceProfiles = new HashMap<String, DeviceProfile>();
        
        // Each key is an exact Build.MODEL string. This first entry gives level 2, versions "1.0"
        // and "1.0" and mode "3".
        deviceProfiles.put("GT-S5360", new DeviceProfile(LEVEL_AVERAGE, NATIVE_VERSION_10, NATIVE_VERSION_10, AVC_MODE_3));
        
        // GT-I9300 S3
        DeviceProfile deviceProfile0 = new DeviceProfile(LEVEL_AVERAGE, NATIVE_VERSION_10, NATIVE_VERSION_10, AVC_MODE_1);
        // Every model mapped to deviceProfile0 gets level 2, both versions "1.0" and mode "1".
        deviceProfiles.put("GT-I9300", deviceProfile0);
        deviceProfiles.put("GT-I9100", deviceProfile0);
        deviceProfiles.put("GT-I9100P", deviceProfile0);
        deviceProfiles.put("GT-I9100T", deviceProfile0);
        deviceProfiles.put("GT-I9210", deviceProfile0);
        deviceProfiles.put("GT-I9210T", deviceProfile0);
        deviceProfiles.put("SGH-T989", deviceProfile0);
        deviceProfiles.put("SPH-D700", deviceProfile0);
        deviceProfiles.put("SPH-D710", deviceProfile0);
        deviceProfiles.put("SAMSUNG-SGH-I727", deviceProfile0);
        deviceProfiles.put("SAMSUNG-SGH-I777", deviceProfile0);
        
        // SAMSUNG-SGH-I747 S3
        DeviceProfile deviceProfile1 = new DeviceProfile(LEVEL_AVERAGE, NATIVE_VERSION_10, NATIVE_VERSION_10, AVC_MODE_1);
        // deviceProfile1 holds the same values as deviceProfile0 but is a separate instance.
        deviceProfiles.put("SAMSUNG-SGH-I747", deviceProfile1);
        deviceProfiles.put("SCH-I535", deviceProfile1);
        deviceProfiles.put("SCH-R530M", deviceProfile1);
        deviceProfiles.put("SCH-R530U", deviceProfile1);
        deviceProfiles.put("SGH-I747", deviceProfile1);
        deviceProfiles.put("SGH-I747M", deviceProfile1);
        deviceProfiles.put("SGH-T999", deviceProfile1);
        deviceProfiles.put("SGH-T999L", deviceProfile1);
        deviceProfiles.put("SGH-T999V", deviceProfile1);
        deviceProfiles.put("SHV-E210K", deviceProfile1);
        deviceProfiles.put("SHV-E210S", deviceProfile1);
        deviceProfiles.put("SPH-L710", deviceProfile1);
        deviceProfiles.put("GT-I9300T", deviceProfile1);
        deviceProfiles.put("GT-I9305", deviceProfile1);
        deviceProfiles.put("GT-I9305T", deviceProfile1);
        
        DeviceProfile deviceProfile2 = new DeviceProfile(LEVEL_AVERAGE, NATIVE_VERSION_10, NATIVE_VERSION_10, AVC_MODE_3);
        deviceProfiles.put("GT-I8190", deviceProfile2);
        deviceProfiles.put("GT-I8190N", deviceProfile2);
        
        // Samsung S4
        DeviceProfile deviceProfile3 = new DeviceProfile(LEVEL_HIGH, NATIVE_VERSION_15, NATIVE_VERSION_10, AVC_MODE_1);
        // A model listed here, under the first manufacturer key, gives level 3, versionA "1.5",
        // versionB "1.0" and mode "1".
        deviceProfiles.put("GT-I9500", deviceProfile3);
        deviceProfiles.put("GT-I9505", deviceProfile3);
        deviceProfiles.put("GT-I9506", deviceProfile3);
        deviceProfiles.put("GT-I9505G", deviceProfile3);
        deviceProfiles.put("SCH-I545", deviceProfile3);
        deviceProfiles.put("SAMSUNG-SGH-I337", deviceProfile3);
        deviceProfiles.put("SGH-M919", deviceProfile3);
        deviceProfiles.put("SPH-L720", deviceProfile3);
        deviceProfiles.put("SAMSUNG-SGH-I537", deviceProfile3);
        deviceProfiles.put("SGH-I337M",deviceProfile3);
        
        DeviceProfile deviceProfile4 = new DeviceProfile(LEVEL_HIGH, NATIVE_VERSION_10, NATIVE_VERSION_10, AVC_MODE_1);
        deviceProfiles.put("GT-I9190", deviceProfile4);
        deviceProfiles.put("GT-I9195", deviceProfile4);
        
        // Samsung Note 3
  
        DeviceProfile deviceProfile5 = new DeviceProfile(LEVEL_HIGH, NATIVE_VERSION_15, NATIVE_VERSION_10, AVC_MODE_1);
        deviceProfiles.put("SM-N9005", deviceProfile5);
        deviceProfiles.put("SM-N900V", deviceProfile5);

        // Manufacturer keys match exactly, so a Build.MANUFACTURER that differs only in letter
        // case finds no entry and gets the defaults.
        profilesByManufacturer.put("samsung", deviceProfiles);

        deviceProfiles = new HashMap<String, DeviceProfile>();
        // The only level-0 entry in the table, which also uses mode "3".
        deviceProfiles.put("LT15i", new DeviceProfile(LEVEL_LOW, NATIVE_VERSION_10, NATIVE_VERSION_10, AVC_MODE_3));
        profilesByManufacturer.put("Sony Ericsson", deviceProfiles);
    }

    /**
     * Fetch the device profile level for the current manufacturer and model
     * 
     * @return The level inside a pre-defined list. Unknown devices get the highest level.
     */
    public static int getLevel()
    {
        String manufacturer = android.os.Build.MANUFACTURER;
        // A null manufacturer or model becomes an empty string, which matches no key, so the
        // default applies.
        manufacturer = manufacturer == null ? "" : manufacturer;

        String model = android.os.Build.MODEL;
        model = model == null ? "" : model;

        // Unlisted devices keep LEVEL_HIGH, so only listed models can get a lower level.
        int level = LEVEL_HIGH;

        Map<String, DeviceProfile> deviceProfilesByModel = profilesByManufacturer.get(manufacturer);
        if (null != deviceProfilesByModel)
        {
            DeviceProfile deviceProfile = deviceProfilesByModel.get(model);
            if (null != deviceProfile)
            {
                level = deviceProfile.level;
            }
        }
        return level;
    }

    public static String getVersionA()
    {
        String manufacturer = android.os.Build.MANUFACTURER;
        manufacturer = manufacturer == null ? "" : manufacturer;

        String model = android.os.Build.MODEL;
        model = model == null ? "" : model;

        Map<String, DeviceProfile> deviceProfilesByModel = profilesByManufacturer.get(manufacturer);
        if (null != deviceProfilesByModel)
        {
            DeviceProfile deviceProfile = deviceProfilesByModel.get(model);
            if (null != deviceProfile)
            {
                return deviceProfile.versionA;
            }
        }
        // Unlisted devices get "1.0", the same fallback getVersionB uses.
        return NATIVE_VERSION_10;
    }

    public static String getVersionB()
    {
        String manufacturer = android.os.Build.MANUFACTURER;
        manufacturer = manufacturer == null ? "" : manufacturer;

        String model = android.os.Build.MODEL;
        model = model == null ? "" : model;

        Map<String, DeviceProfile> deviceProfilesByModel = profilesByManufacturer.get(manufacturer);
        if (null != deviceProfilesByModel)
        {
            DeviceProfile deviceProfile = deviceProfilesByModel.get(model);
            if (null != deviceProfile)
            {
                return deviceProfile.versionB;
            }
        }
        return NATIVE_VERSION_10;
    }
    
    public static String getMode()
    {
        String manufacturer = android.os.Build.MANUFACTURER;
        manufacturer = manufacturer == null ? "" : manufacturer;

        String model = android.os.Build.MODEL;
        model = model == null ? "" : model;

        Map<String, DeviceProfile> deviceProfilesByModel = profilesByManufacturer.get(manufacturer);
        if (null != deviceProfilesByModel)
        {
            DeviceProfile deviceProfile = deviceProfilesByModel.get(model);
            if (null != deviceProfile)
            {
                return deviceProfile.mode;
            }
        }
        // Unlisted devices get mode "1".
        return AVC_MODE_1;
    }
   
    
}
