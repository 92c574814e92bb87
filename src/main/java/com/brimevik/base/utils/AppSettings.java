/*
 * Every access opens a private SharedPreferences file by name through PixeApplication.getApp(), so
 * nothing here works before the application has been created. Each write commits at once and
 * synchronously. A download's entries arrive through replaceTemporaryEntries. The
 * isBasePathUpdated and isLicensePathUpdated checks compare them with the saved values, and
 * persistTemporarySettings merges them in. The getters return null for a name never stored, unless
 * they take a default.
 */
package com.brimevik.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.brimevik.PixeApplication;

import java.util.List;
import java.util.Map;

/**
 * The settings store every screen reads. The licence document's settings are kept by name, their
 * attributes under "name@attribute": the final ones, and the temporary ones of a download in
 * progress until persistTemporarySettings() commits them. Beside them: the operator's overrides,
 * per-device settings, the default preferences and flags kept per licence key.
 */
public class AppSettings {
    private static final String FINAL = "pixe_settings";
    private static final String TEMPORARY = "pixe_settings_tmp";
    private static final String OVERRIDDEN = "pixe_settings_overridden";
    private static final String DEVICE = "pixe_device_settings";
    private static final String LICENSE_PREFIX = "pixe_license_";
    private static final String CACHED_LICENSE_KEY = "cached_license_key";
    private static final String CAPTION_COLOR_PREFIX = "caption_text_color_";
    /**
     * The screens whose numbered overlays saveImageOverlays counts.
     */
    private static final String[] OVERLAY_SCREENS = {"EditBubble"};

    private static SharedPreferences prefs(String name) {
        return PixeApplication.getApp().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * For example, name CaptionImage0 and attribute Color give the key CaptionImage0@Color.
     */
    private static String key(String name, String attribute) {
        return name + "@" + attribute;
    }

    // ----- Licence document settings ----- //

    /** Stores each entry's text and attributes in the final settings. */
    public static void putEntries(List<XMLEntry> entries) {
        // A null list changes nothing; names already stored but absent from the list keep their
        // values.
        if (entries != null) {
            putEntries(prefs(FINAL).edit(), entries).commit();
        }
    }

    /** The temporary settings become exactly these entries (none when null). */
    public static void replaceTemporaryEntries(List<XMLEntry> entries) {
        // SharedPreferences applies clear() before the puts of the same editor, so the file ends
        // up holding exactly the new entries.
        SharedPreferences.Editor editor = prefs(TEMPORARY).edit().clear();
        if (entries != null) {
            putEntries(editor, entries);
        }
        editor.commit();
    }

    private static SharedPreferences.Editor putEntries(SharedPreferences.Editor editor, List<XMLEntry> entries) {
        for (XMLEntry entry : entries) {
            // The entry's own value goes under its bare name, beside its attribute keys.
            editor.putString(entry.getName(), entry.getValue());
            for (Map.Entry<String, String> attribute : entry.getAttributes().entrySet()) {
                editor.putString(key(entry.getName(), attribute.getKey()), attribute.getValue());
            }
        }
        return editor;
    }

    /** Copies the temporary settings over the final ones. */
    public static void persistTemporarySettings() {
        SharedPreferences.Editor editor = prefs(FINAL).edit();
        // The cast holds because the temporary file is only written with putString. This is a
        // merge: a final key missing from the temporary settings survives.
        for (Map.Entry<String, ?> entry : prefs(TEMPORARY).getAll().entrySet()) {
            editor.putString(entry.getKey(), (String) entry.getValue());
        }
        editor.commit();
    }

    /**
     * Declared as Object, but only a String or null comes back.
     */
    public static Object getSettingAttribute(String name) {
        return prefs(FINAL).getString(name, null);
    }

    public static Object getSettingAttribute(String name, String attribute) {
        return prefs(FINAL).getString(key(name, attribute), null);
    }

    /**
     * The default is returned only when the name was never stored, not when its value is empty.
     */
    public static Object getSettingAttributeDef(String name, String defaultValue) {
        return prefs(FINAL).getString(name, defaultValue);
    }

    public static Object getSettingAttributeTmp(String name) {
        return prefs(TEMPORARY).getString(name, null);
    }

    public static String getStringSettingAttribute(String name) {
        return (String) getSettingAttribute(name);
    }

    public static String getStringSettingAttribute(String name, String attribute) {
        return (String) getSettingAttribute(name, attribute);
    }

    public static String getStringSettingAttributeDef(String name, String defaultValue) {
        return (String) getSettingAttributeDef(name, defaultValue);
    }

    public static String getStringSettingAttributeTmp(String name) {
        return (String) getSettingAttributeTmp(name);
    }

    public static String getStringSettingAttributeTmp(String name, String attribute) {
        return prefs(TEMPORARY).getString(key(name, attribute), null);
    }

    public static void putSettingAttribute(String name, String value) {
        prefs(FINAL).edit().putString(name, value).commit();
    }

    public static void putSettingAttributeTmp(String name, String value) {
        prefs(TEMPORARY).edit().putString(name, value).commit();
    }

    /** Whether the downloaded settings name another BasePath than the saved ones. */
    public static boolean isBasePathUpdated() {
        return isUpdated("BasePath");
    }

    /** Whether the downloaded settings name another LicensePath than the saved ones. */
    public static boolean isLicensePathUpdated() {
        return isUpdated("LicensePath");
    }

    private static boolean isUpdated(String name) {
        String saved = getStringSettingAttribute(name);
        String downloaded = getStringSettingAttributeTmp(name);
        // Both null gives false. Saved "a" and downloaded null gives true, as does saved null and
        // downloaded "a".
        return saved == null ? downloaded != null : !saved.equals(downloaded);
    }

    // ----- Operator overrides ----- //

    public static String getOverriddenAttribute(String name, String defaultValue) {
        // Overrides live in their own file; this does not fall back to the licence settings, only
        // to defaultValue.
        return prefs(OVERRIDDEN).getString(name, defaultValue);
    }

    public static void putOverridenSettingAttribute(String name, String value) {
        prefs(OVERRIDDEN).edit().putString(name, value).commit();
    }

    public static void removeOverridenSetting(String name) {
        prefs(OVERRIDDEN).edit().remove(name).commit();
    }

    // ----- Licence key ----- //

    /** Whether the saved settings were downloaded for this key. */
    public static boolean isLicenseKeyCached(String licenseKey) {
        // A null key never counts as cached.
        return licenseKey != null && licenseKey.equals(getDeviceStringSetting(CACHED_LICENSE_KEY, null));
    }

    public static void setLicenseKeyCached(String licenseKey) {
        putDeviceStringSetting(CACHED_LICENSE_KEY, licenseKey);
    }

    public static boolean getBooleanSettingByLicense(String key, boolean defaultValue) {
        // Each licence key gets its own file, so these flags start over under a new key; with no
        // license_key stored, the file name ends in "null".
        return prefs(LICENSE_PREFIX + getSettingAttribute("license_key")).getBoolean(key, defaultValue);
    }

    public static void putBooleanSettingByLicense(String key, boolean value) {
        prefs(LICENSE_PREFIX + getSettingAttribute("license_key")).edit().putBoolean(key, value).commit();
    }

    // ----- Caption images and help overlays ----- //

    /** Keeps the text colour of each caption image, its setting's Color attribute. */
    public static void saveCaptionTextColor() {
        // By default CaptionImage0 to CaptionImage7 are read. A count that is not a number throws,
        // and so does Color.parseColor on an unknown colour.
        int count = Integer.parseInt(getStringSettingAttributeDef("num_caption_images", "8"));
        SharedPreferences.Editor editor = prefs(DEVICE).edit();
        for (int i = 0; i < count; i++) {
            String tag = "CaptionImage" + i;
            String color = getStringSettingAttribute(tag, "Color");
            if (color != null) {
                editor.putInt(CAPTION_COLOR_PREFIX + tag, Color.parseColor(color));
            } else {
                // Removing the key keeps a colour that was dropped from the licence from
                // lingering.
                editor.remove(CAPTION_COLOR_PREFIX + tag);
            }
        }
        editor.commit();
    }

    /** The text colour saved for a caption image, black when none is. */
    public static int getCaptionTextColor(String tag) {
        // Black unless saveCaptionTextColor found a Color attribute for this tag.
        return getDeviceIntSetting(CAPTION_COLOR_PREFIX + tag, Color.BLACK);
    }

    /** Counts each screen's numbered help overlays (EditBubble0, EditBubble1, ...). */
    public static void saveImageOverlays() {
        for (String screen : OVERLAY_SCREENS) {
            int count = 0;
            // Counting stops at the first gap: EditBubble0, EditBubble1 and EditBubble3 give 2.
            while (getSettingAttribute(screen + count) != null) {
                count++;
            }
            // For EditBubble the count is stored as the string setting numEditBubbleOverlays.
            putSettingAttribute(String.format("num%sOverlays", screen), String.valueOf(count));
        }
    }

    // ----- Device and default preferences ----- //

    public static String getDeviceStringSetting(String key, String defaultValue) {
        // Licence downloads and persistTemporarySettings never touch this file.
        return prefs(DEVICE).getString(key, defaultValue);
    }

    public static void putDeviceStringSetting(String key, String value) {
        prefs(DEVICE).edit().putString(key, value).commit();
    }

    public static boolean getDeviceBooleanSetting(String key, boolean defaultValue) {
        return prefs(DEVICE).getBoolean(key, defaultValue);
    }

    public static void putDeviceBooleanSetting(String key, boolean value) {
        prefs(DEVICE).edit().putBoolean(key, value).commit();
    }

    public static int getDeviceIntSetting(String key, int defaultValue) {
        return prefs(DEVICE).getInt(key, defaultValue);
    }

    public static void putDeviceIntSetting(String key, int value) {
        prefs(DEVICE).edit().putInt(key, value).commit();
    }

    public static boolean getDefaultBooleanSetting(String key, boolean defaultValue) {
        // Reads the app's default preference file, the one PreferenceManager's preference screens
        // write.
        return PreferenceManager.getDefaultSharedPreferences(PixeApplication.getApp()).getBoolean(key, defaultValue);
    }
}
