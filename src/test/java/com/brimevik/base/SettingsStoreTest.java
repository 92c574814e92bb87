/*
 * Tests the AppSettings store and DownloadResourcesTask. Every test starts from the licensed state
 * TestSettings.load sets up and has a fresh LocalFileServer that serves byte arrays by path.
 * stageDownload saves a new licence document and puts its entries among the temporary settings.
 * download then runs the task, which fetches the files the document names and reports one of three
 * outcomes. The tests check that only a successful run moves files and settings into use. Other
 * tests compare the DOM and pull parsers, and keep the saved, temporary, overridden, device and
 * licence-scoped values apart.
 */
package com.brimevik.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brimevik.LocalFileServer;
import com.brimevik.PixeApplication;
import com.brimevik.TestSettings;
import com.brimevik.Wait;
import com.brimevik.base.utils.AppSettings;
import com.brimevik.base.utils.DownloadResourcesTask;
import com.brimevik.base.utils.IOUtils;
import com.brimevik.base.utils.XMLDOMParser;
import com.brimevik.base.utils.XMLEntry;
import com.brimevik.base.utils.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    /**
     * Content for the served files. The tests check only that files arrive under the expected
     * names, never what they hold.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};
    private LocalFileServer mServer;

    @Before
    public void setUp() throws Exception {
        TestSettings.load();
        // A new server for each test, stopped in tearDown, so files put by one test do not leak
        // into the next.
        mServer = new LocalFileServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void bothParsersReadTheSettingsTheSameWay() throws Exception {
        XMLDOMParser domParser = new XMLDOMParser();
        Document doc = domParser.getDocument(getClass().getResourceAsStream("/settings.xml"));
        // The DOM route reads the children of the first ChirpePhotoBooth element, while the pull
        // parser takes the whole stream. The two lists must still match entry by entry, in order.
        List<XMLEntry> dom = domParser.getXMLEntries(doc.getElementsByTagName("ChirpePhotoBooth").item(0).getFirstChild(), false);
        List<XMLEntry> pull = new XmlParser().parse(getClass().getResourceAsStream("/settings.xml"));

        assertEquals(dom.size(), pull.size());
        for (int i = 0; i < dom.size(); i++) {
            assertEquals(dom.get(i).getName(), pull.get(i).getName());
            assertEquals(dom.get(i).getValue(), pull.get(i).getValue());
            assertEquals(dom.get(i).getAttributes(), pull.get(i).getAttributes());
        }
        // These values come from the settings setUp loaded out of the same file.
        assertEquals("Thanks! Your photo is on its way.", AppSettings.getSettingAttribute("ConfirmationMessage1"));
        assertEquals("#FFFFFF", AppSettings.getSettingAttribute("ConfirmationMessage1", "color"));
        // Reads the H attribute of CaptionHeading as a string.
        assertEquals("300", AppSettings.getStringSettingAttribute("CaptionHeading", "H"));
    }

    @Test
    public void temporarySettingsStayApartUntilPersisted() {
        // The temporary set holds only these three entries. The saved settings stay untouched
        // until persisted.
        PixeApplication.getApp().setTmpAppSettings(Arrays.asList(entry("Name", "New Name"), entry("LicensePath", "http://other/"),
                entry("BasePath", "http://localhost:8091/base/")));

        assertEquals("Harbour Party", AppSettings.getSettingAttribute("Name"));
        assertEquals("New Name", AppSettings.getSettingAttributeTmp("Name"));
        // The temporary LicensePath differs from the saved one, while the temporary BasePath
        // equals the saved one, so only the licence path counts as updated.
        assertTrue(AppSettings.isLicensePathUpdated());
        assertFalse(AppSettings.isBasePathUpdated());

        // Persisting copies the temporary values over the saved ones. Keys absent from the
        // temporary set, such as license_key, keep their saved values.
        AppSettings.persistTemporarySettings();
        assertEquals("New Name", AppSettings.getSettingAttribute("Name"));
        assertEquals(TestSettings.LICENSE_KEY, AppSettings.getSettingAttribute("license_key"));
    }

    @Test
    public void overridesDeviceDefaultAndLicenceValuesAreKeptApart() {
        // Overrides form a separate layer: setting Name here leaves the saved Name unchanged.
        AppSettings.putOverridenSettingAttribute("Name", "Override");
        assertEquals("Override", AppSettings.getOverriddenAttribute("Name", null));
        assertEquals("Harbour Party", AppSettings.getSettingAttribute("Name"));
        AppSettings.removeOverridenSetting("Name");
        // Once the override is removed, the given default comes back.
        assertEquals("none", AppSettings.getOverriddenAttribute("Name", "none"));

        AppSettings.putDeviceIntSetting("cameraDirection", 0);
        assertEquals(0, AppSettings.getDeviceIntSetting("cameraDirection", 1));
        // A key never written returns the caller's default.
        assertFalse(AppSettings.getDefaultBooleanSetting("skip_bubble_screen", false));

        // Licence-scoped values are tied to the current license_key. Switching the key below hides
        // the flag set under TESTKEY1.
        AppSettings.putBooleanSettingByLicense("EDIT_BUBBLE_OVERLAY_HELP_VIEWED", true);
        assertTrue(AppSettings.getBooleanSettingByLicense("EDIT_BUBBLE_OVERLAY_HELP_VIEWED", false));
        AppSettings.putSettingAttribute("license_key", "OTHERKEY");
        assertFalse(AppSettings.getBooleanSettingByLicense("EDIT_BUBBLE_OVERLAY_HELP_VIEWED", false));
        // Only a key stored with setLicenseKeyCached counts as cached; putting a new license_key
        // does not add it.
        assertFalse(AppSettings.isLicenseKeyCached("OTHERKEY"));
        assertTrue(AppSettings.isLicenseKeyCached(TestSettings.LICENSE_KEY));
    }

    @Test
    public void downloadCommitsLogosCaptionImagesAndSettingsOnSuccess() throws Exception {
        // The base path's images have hyphens and a tilde in their names, and the licence path's
        // folder name has a space. All three must still be fetched and stored.
        mServer.put("/base/AppImages/landingpagetop-landscape~ipad.png", PNG);
        mServer.put("/base/AppImages/landingpagebottom-Landscape~ipad.png", PNG);
        mServer.put("/license files/BackgroundPortraitImages/BGport0.jpg", PNG);
        stageDownload(true);

        // 1 is what the callback records for onSuccess.
        assertEquals(Integer.valueOf(1), download(false));

        assertEquals("New Name", AppSettings.getSettingAttribute("Name"));
        assertEquals("NEWKEY", AppSettings.getSettingAttribute("license_key"));
        // The server held two caption images, CaptionImage0 and CaptionImage1, and the committed
        // count is 2.
        assertEquals("2", AppSettings.getSettingAttribute("num_caption_images"));
        assertTrue(IOUtils.internalFileExists("event.png"));
        assertTrue(IOUtils.internalFileExists("CaptionImage1.png"));
        // The Color attribute #FF0000FF is read as the ARGB int 0xFF0000FF, an opaque blue.
        assertEquals(0xFF0000FF, AppSettings.getCaptionTextColor("CaptionImage1"));
        // Under the names the home and green screens read.
        assertTrue(IOUtils.internalFileExists("landingpagetop_landscape_ipad.png"));
        assertTrue(IOUtils.internalFileExists("landingpagebottom_Landscape_ipad.png"));
        assertTrue(IOUtils.internalFileExists("BGport0.jpg"));
    }

    @Test
    public void failedOrCancelledDownloadCommitsNothing() throws Exception {
        // Without the event logo the run fails, so onError records 2.
        stageDownload(false);
        assertEquals(Integer.valueOf(2), download(false));
        assertEquals("Harbour Party", AppSettings.getSettingAttribute("Name"));
        assertEquals(TestSettings.LICENSE_KEY, AppSettings.getSettingAttribute("license_key"));
        // The sponsor logo was served, yet no file of it is committed after the failure.
        assertFalse(IOUtils.internalFileExists("sponsor.png"));

        stageDownload(true);
        // The cancel flag is set before execute. Even with every file served, the run ends in
        // onCancelled (3) and commits nothing.
        assertEquals(Integer.valueOf(3), download(true));
        assertEquals("Harbour Party", AppSettings.getSettingAttribute("Name"));
        assertFalse(IOUtils.internalFileExists("event.png"));
        // The caption count was never written, so the caption images were not committed either.
        assertNull(AppSettings.getSettingAttribute("num_caption_images"));
    }

    @Test
    public void aLaterDownloadCommitsNothingAnEarlierOneLeftStaged() throws Exception {
        // Where the run below commits to: the folder of its new key.
        new File(IOUtils.getInternalApplicationDir() + "/NEWKEY", "CaptionImage0.png").delete();
        stageDownload(false);
        // This failed run fetches CaptionImage0 but commits nothing.
        assertEquals(Integer.valueOf(2), download(false));

        // The same licence path as saved: this time no caption images are fetched.
        stageDownload(true);
        // Copying the temporary LicensePath into the saved settings makes the licence path count
        // as not updated.
        AppSettings.putSettingAttribute("LicensePath", AppSettings.getStringSettingAttributeTmp("LicensePath"));
        assertEquals(Integer.valueOf(1), download(false));

        // The caption image left over from the failed run is not committed by this successful one.
        assertFalse(IOUtils.internalFileExists("CaptionImage0.png"));
    }

    /**
     * A new licence document, as LoadLicenseKeyTask leaves it: saved, and its settings temporary.
     * The local server holds its files, the event logo only when asked.
     */
    private void stageDownload(boolean withEventLogo) throws Exception {
        // put returns the URL under which the server serves the path.
        String eventUrl = withEventLogo ? mServer.put("/logos/event.png", PNG) : mServer.put("/missing/event.png", null);
        mServer.put("/license files/CaptionImages/CaptionImage0.png", PNG);
        mServer.put("/license files/CaptionImages/CaptionImage1.png", PNG);
        mServer.put("/base/buttonImages/forwardSubScreen.png", PNG);
        // The document names only URLs on the local server. The folder entries with empty content
        // supply the base and licence path URLs, and %20 stands for the space in "license files".
        String xml = "<Settings><ChirpePhotoBooth><Name>New Name</Name>"
                + "<BasePath>" + mServer.put("/base/", new byte[0]) + "</BasePath>"
                + "<LicensePath>" + mServer.put("/license%20files/", new byte[0]) + "</LicensePath>"
                + "<SponsorImage URL=\"" + mServer.put("/logos/sponsor.png", PNG) + "\"/>"
                + "<PoweredByImage URL=\"" + mServer.put("/logos/powered.png", PNG) + "\"/>"
                + "<EventImage URL=\"" + eventUrl + "\"/>"
                + "<CaptionImage1 Color=\"#FF0000FF\"/></ChirpePhotoBooth></Settings>";
        XMLDOMParser parser = new XMLDOMParser();
        Document doc = parser.getDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        PixeApplication.getApp().setSavedDoc(doc);
        // Only the saved document and the temporary settings change. The settings in use stay as
        // setUp left them until a download commits.
        PixeApplication.getApp().setTmpAppSettings(
                parser.getXMLEntries(doc.getElementsByTagName("ChirpePhotoBooth").item(0).getFirstChild(), false));
    }

    private static Integer download(boolean cancel) throws Exception {
        // A one-element array lets the anonymous callback hand back its outcome.
        final Integer[] outcome = new Integer[1];
        DownloadResourcesTask task = new DownloadResourcesTask(new DownloadResourcesTask.DownloadCallback() {
            public void onStart() {
            }

            public void onSuccess() {
                outcome[0] = 1;
            }

            public void onError() {
                outcome[0] = 2;
            }

            public void onComplete() {
            }

            public void onCancelled() {
                outcome[0] = 3;
            }
        });
        // The key the run commits under. It becomes the saved license_key and names the folder the
        // files go to.
        task.setTempLicenseKey("NEWKEY");
        // Set before execute so that the task ends as cancelled.
        task.setCancelled(cancel);
        task.execute();
        Wait.until(new Wait.Condition() {
            @Override
            public boolean done() {
                return outcome[0] != null;
            }
        });
        // Null if no callback fired within the wait.
        return outcome[0];
    }

    private static XMLEntry entry(String name, String value) {
        return new XMLEntry(name, value);
    }

}
