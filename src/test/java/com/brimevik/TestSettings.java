package com.brimevik;

import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.XMLDOMParser;

import org.w3c.dom.Document;

/**
 * Puts the app behind its licence check as a device that validated its key earlier would be:
 * the settings of src/test/resources/settings.xml in AppSettings, the key saved and valid.
 */
public final class TestSettings {
    /**
     * Key that load() stores as the saved, valid and cached licence key; tests compare stored
     * values to it.
     */
    public static final String LICENSE_KEY = "TESTKEY1";

    private TestSettings() {
    }

    /**
     * Tests call this before anything reads AppSettings, so the name Harbour Party and this key
     * are in place.
     */
    public static void load() throws Exception {
        XMLDOMParser parser = new XMLDOMParser();
        Document doc = parser.getDocument(TestSettings.class.getResourceAsStream("/settings.xml"));
        PixeApplication.getApp().setSavedDoc(doc);
        PixeApplication.getApp().setAppSettings(
                parser.getXMLEntries(doc.getElementsByTagName("ChirpePhotoBooth").item(0).getFirstChild(), false));
        AppSettings.putSettingAttribute("license_key", LICENSE_KEY);
        AppSettings.putSettingAttribute("isValidLicenseKey", "true");
        // Without this cached key the camera screen loads the licence again, as
        // missingLogoSettingsLoadTheLicenceWhichIsRefused shows for an uncached key.
        AppSettings.setLicenseKeyCached(LICENSE_KEY);
    }
}
