/*
 * Fetches the images a settings update points to into a staging folder on a background thread,
 * then commits them along with the staged settings. doInBackground empties the staging folder and
 * calls doDownloadAndSaveAllResources, which runs the logo, default-image, caption and
 * background-image helpers, each downloading through downloadAndSaveResourceTmp. Only when that
 * reports success and no cancel was flagged does it persist staged settings, move staged files to
 * their final names and reload the app settings. The DownloadCallback hears of the run through
 * onPreExecute and onPostExecute, which AsyncTask runs on the main thread.
 */
package com.brimevik.base.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.brimevik.PixeApplication;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.w3c.dom.Node;

public class DownloadResourcesTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Result codes passed from doInBackground to onPostExecute; any other value falls to the
     * default branch and no callback is made.
     */
    private static final int SUCCESS = 1;
    private static final int ERROR = 2;
    private static final int CANCELLED = 3;

    private String[] mLogos = {"SponsorImage", "PoweredByImage", "EventImage"};
    private DownloadCallback callback;
    /**
     * Written by setCancelled from another thread and read on the background thread, hence
     * volatile. It is checked only once, after all downloads have finished, so a cancel never
     * stops downloads already under way.
     */
    private volatile boolean isCancelled;
    /**
     * Staging folder named "tmp" beneath the license key directory; files wait here until
     * doInBackground moves them to final storage.
     */
    private File tmpDir;
    /**
     * License key to store when the run commits; null leaves the stored license_key as it is.
     */
    private String tempLicenseKey;

    /**
     * On SUCCESS and ERROR, onComplete follows onSuccess or onError, but a cancelled run gets only
     * onCancelled and no onComplete.
     */
    public interface DownloadCallback {
        void onStart();

        void onSuccess();

        void onError();

        void onComplete();

        void onCancelled();
    }

    public DownloadResourcesTask(DownloadCallback callback) {
        this.setCallback(callback);
        // tmpDir has no initializer, so at construction this branch always runs and points it at
        // the staging folder.
        if (tmpDir == null) {
            tmpDir = new File(IOUtils.getInternalLicenseKeyDir(), "tmp");
        }
        // The folder is created here because doInBackground lists it before any download runs.
        if (!tmpDir.isDirectory()) {
            tmpDir.mkdirs();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground, so onStart comes before every other
        // callback.
        getCallback().onStart();
    }

    @Override
    protected Integer doInBackground(Void... arg0) {
        // What an earlier cancelled or failed run left staged is not this run's to commit.
        for (File staleFile : tmpDir.listFiles()) {
            staleFile.delete();
        }
        // A false result skips the whole commit: no settings, license key or files move, and the
        // staged files stay until the next run clears them.
        if (doDownloadAndSaveAllResources()) {
            // Checked after downloading but before committing, so a cancelled run leaves the final
            // settings and files untouched.
            if (isCancelled) {
                return CANCELLED;
            }

            // Move saved setting to final settings
            AppSettings.persistTemporarySettings();

            // Only a non-null key given through setTempLicenseKey replaces the stored license_key.
            if (getTempLicenseKey() != null) {
                AppSettings.putSettingAttribute("license_key", getTempLicenseKey());
            }

            // Move saved resources to final storage
            for (File tmpFile : tmpDir.listFiles()) {
                // Each staged file is copied to the internal-storage file of the same name, then
                // removed from staging.
                File finalFile = IOUtils.getFileFromInternalStorage(tmpFile.getName());
                try {
                    IOUtils.saveFileToPrivateStorage(tmpFile, finalFile);
                    tmpFile.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed copy ends the run with ERROR midway: settings are already committed
                    // and files moved before this one stay moved, while the rest remain staged
                    // until the next run deletes them.
                    return ERROR;
                }
            }

            XMLDOMParser parser = new XMLDOMParser();
            // The first ChirpePhotoBooth element of the saved document is parsed from its first
            // child into entries that replace the app settings, so later reads see the committed
            // values.
            Node root = PixeApplication.getApp().getSavedDoc().getElementsByTagName("ChirpePhotoBooth").item(0);
            Node firstChild = root.getFirstChild();
            List<XMLEntry> updatedEntries = parser.getXMLEntries(firstChild, true);
            PixeApplication.getApp().setAppSettings(updatedEntries);

            // These two run only after the settings have been reloaded from the saved document.
            AppSettings.saveCaptionTextColor();
            AppSettings.saveImageOverlays();

            return SUCCESS;
        } else {
            return ERROR;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        switch (result) {
            case SUCCESS:
                getCallback().onSuccess();
                getCallback().onComplete();
                break;
            case ERROR:
                getCallback().onError();
                getCallback().onComplete();
                break;
            case CANCELLED:
                getCallback().onCancelled();
                break;
            default:
                break;
        }
    }

    /**
     * This method will TRY to download all images saved in the path attributes
     * of the settings to the internal app storage. If any fail, the process
     * will NOT terminate.
     *
     * @return true if all downloads succeeded, false otherwise.
     */
    public boolean doDownloadAndSaveAllResources() {

        // Any step's failure clears this flag, but every later step still runs.
        boolean didDownloadSucceed = true;
        // Both flags are read before any download, so one decision governs the whole run: logos
        // are fetched every time, default images only for a changed base path, and caption and
        // background images only for a changed license path.
        boolean isBasePathUpdated = AppSettings.isBasePathUpdated();
        boolean isLicensePathUpdated = AppSettings.isLicensePathUpdated();

        // Logos
        if (!downloadAndSaveLogos() && didDownloadSucceed) {
            didDownloadSucceed = false;
        }

        // Landing and button images
        if (isBasePathUpdated && !downloadAndSaveDefaultImages() && didDownloadSucceed) {
            didDownloadSucceed = false;
        }

        // Caption Images
        if (isLicensePathUpdated) {
            if (!downloadAndSaveCaptionImages() && didDownloadSucceed) {
                didDownloadSucceed = false;
            }
            // Background-image results are not counted, so their failures never make the run
            // report an error.
            downloadAndSaveGreenScreenImages();
        }

        return didDownloadSucceed;
    }

    public boolean downloadAndSaveCaptionImages() {

        boolean didDownloadSucceed = true;
        // The start log prints raw epoch milliseconds; the end log prints elapsed whole seconds.
        long time = System.currentTimeMillis();
        Log.d(DownloadResourcesTask.class.getSimpleName(), "Downloading caption images: " + time);

        // With LicensePath "lic" the first image fetched is "lic/CaptionImages/CaptionImage0.png";
        // a slash is appended only when missing, so "lic/" gives the same path.
        String licensePath = AppSettings.getStringSettingAttributeTmp("LicensePath");
        if (!licensePath.endsWith("/")) {
            licensePath += "/";
        }
        licensePath += "CaptionImages/";
        String imageNameFormat = "CaptionImage%d.png";
        // The full path ending in "CaptionImage%d.png", its own percent signs escaped so that a
        // percent-encoded path stays as it is. The %d is filled with the image index below.
        String imageFormat = licensePath.replace("%", "%%") + imageNameFormat;
        int imageNum = 0;
        // Download numbered caption images until the first one that fails
        while (didDownloadSucceed) {
            String imagePath = String.format(imageFormat, imageNum);
            if (!downloadAndSaveResourceTmp(imagePath) && didDownloadSucceed) {
                didDownloadSucceed = false;
            }
            // imageNum grows even for the failed image, so it ends one past the last success: with
            // images 0 to 2 present and 3 missing it ends at 4 and num_caption_images is 3; if
            // image 0 fails the count is 0.
            imageNum++;
        }

        // Write number of caption images in the staged settings, committed with the images
        AppSettings.putSettingAttributeTmp("num_caption_images", String.valueOf(imageNum - 1));

        // Finish with time
        time = System.currentTimeMillis() - time;
        // Integer division truncates, so 2999 ms logs as 2.
        time /= 1000;
        Log.d(DownloadResourcesTask.class.getSimpleName(), "Finished downloading caption images: " + time);
        // The result is true whatever the downloads did, since the loop can only end on a failed
        // download; the caption step therefore never makes the run fail.
        return true;
    }

    public boolean downloadAndSavePhotoRightsHTML() {
        long time = System.currentTimeMillis();
        Log.d(DownloadResourcesTask.class.getSimpleName(), "Downloading photo rights html: " + time);

        // Reads the URL attribute of PhotoRightsHTML from the staged settings and returns this
        // single download's result.
        String url = AppSettings.getStringSettingAttributeTmp("PhotoRightsHTML", "URL");
        boolean didDownloadSucceed = downloadAndSaveResourceTmp(url);

        // Finish with time
        time = System.currentTimeMillis() - time;
        time /= 1000;
        Log.d(DownloadResourcesTask.class.getSimpleName(), "Finished downloading photo rights html: " + time);
        return didDownloadSucceed;
    }

    public boolean downloadAndSaveLogos() {
        boolean didSucceed = true;
        long time = System.currentTimeMillis();
        Log.d(DownloadResourcesTask.class.getSimpleName(), "Downloading logos: " + time);

        String sponsorImageUrl = AppSettings.getStringSettingAttributeTmp("SponsorImage", "URL");
        String poweredByImageUrl = AppSettings.getStringSettingAttributeTmp("PoweredByImage", "URL");
        String eventImageUrl = AppSettings.getStringSettingAttributeTmp("EventImage", "URL");

        // The result needs both the sponsor and event images; the powered-by result is dropped.
        // Example: sponsor ok, powered-by failed, event ok gives true; a failed sponsor gives
        // false whatever the others do.
        didSucceed = downloadAndSaveResourceTmp(sponsorImageUrl);
        downloadAndSaveResourceTmp(poweredByImageUrl);
        if (downloadAndSaveResourceTmp(eventImageUrl) && didSucceed) {
            didSucceed = true;
        } else {
            didSucceed = false;
        }


        // Finish with time
        time = System.currentTimeMillis() - time;
        time /= 1000;
        Log.d(DownloadResourcesTask.class.getSimpleName(), "Finished downloading logos: " + time);
        return didSucceed;
    }

    /**
     * This helper function takes in a full file pat and will try to download
     * the file to the internal license path on the device.
     *
     * @param resourcePath This is a full file path including protocol.
     *
     * @return true on success and false otherwise.
     */
    public static boolean downloadAndSaveResource(String resourcePath) {
        String resourceName = IOUtils.getFileNameFromPath(resourcePath);
        // Unlike downloadAndSaveResourceTmp, this writes straight to the final file name,
        // bypassing staging and the commit in doInBackground.
        return IOUtils.downloadAndSaveFileToPrivateStorage(resourceName, resourcePath);
    }

    public boolean downloadAndSaveResourceTmp(String resourcePath) {
        String resourceName = IOUtils.getFileNameFromPath(resourcePath);
        // Recreated here in case the staging folder was removed after construction.
        if (!tmpDir.isDirectory()) {
            tmpDir.mkdirs();
        }
        // The "tmp/" prefix matches tmpDir's folder name, so the file is staged under the name
        // IOUtils derives from the path.
        return IOUtils.downloadAndSaveFileToPrivateStorage("tmp/" + resourceName, resourcePath);
    }

    public boolean downloadAndSaveDefaultImages() {
        // With BasePath "base", landing images come from "base/AppImages/" and buttons from
        // "base/buttonImages/", such as "base/buttonImages/backScreen.png".
        String basePath = AppSettings
                .getStringSettingAttributeTmp("BasePath");
        if (!basePath.endsWith("/")) {
            basePath += "/";
        }

        // Default backgrounds
        String defaultLandingPageImageTopLandscape = basePath
                + "AppImages/landingpagetop-landscape~ipad.png";
        String defaultLandingPageImageBottomLandscape = basePath
                + "AppImages/landingpagebottom-Landscape~ipad.png";

        // Save these but dont report on them
        downloadAndSaveResourceTmp(defaultLandingPageImageTopLandscape);
        downloadAndSaveResourceTmp(defaultLandingPageImageBottomLandscape);

        // Default button images
        String buttonImage = "buttonImages/";
        String backScreenImage = basePath + buttonImage + "backScreen.png";
        String backSubScreenImage = basePath + buttonImage
                + "backSubScreen.png";
        String cameraFlashImage = basePath + buttonImage + "cameraFlash.png";
        String cameraFlashOnImage = basePath + buttonImage
                + "cameraFlashOn.png";
        String cameraFlashOffImage = basePath + buttonImage
                + "cameraFlashOff.png";
        String cameraPressImage = basePath + buttonImage + "cameraPress.png";
        String cameraRotateImage = basePath + buttonImage + "cameraRotate.png";
        String cameraRollImage = basePath + buttonImage + "cameraRoll.png";
        String cameraTimerImage = basePath + buttonImage + "cameraTimer.png";
        String finishedButtonImage = basePath + buttonImage
                + "finishedButton.png";
        String flipImageImage = basePath + buttonImage + "flipImage.png";
        String forwardScreenImage = basePath + buttonImage
                + "forwardScreen.png";
        String forwardSubScreenImage = basePath + buttonImage
                + "forwardSubScreen.png";
        String locationFoundImage = basePath + buttonImage
                + "locationFound.png";
        String locationNoneImage = basePath + buttonImage + "locationNone.png";

        // Save these
        downloadAndSaveResourceTmp(backScreenImage);
        downloadAndSaveResourceTmp(backSubScreenImage);
        downloadAndSaveResourceTmp(cameraFlashImage);
        downloadAndSaveResourceTmp(cameraRollImage);
        downloadAndSaveResourceTmp(cameraFlashOnImage);
        downloadAndSaveResourceTmp(cameraFlashOffImage);
        downloadAndSaveResourceTmp(cameraPressImage);
        downloadAndSaveResourceTmp(cameraRotateImage);
        downloadAndSaveResourceTmp(cameraTimerImage);
        downloadAndSaveResourceTmp(finishedButtonImage);
        downloadAndSaveResourceTmp(flipImageImage);
        downloadAndSaveResourceTmp(forwardScreenImage);
        // Only this download decides the result; the other sixteen downloads in this method are
        // attempted but their outcomes are dropped.
        boolean didDownloadSucceed = downloadAndSaveResourceTmp(forwardSubScreenImage);
        downloadAndSaveResourceTmp(locationFoundImage);
        downloadAndSaveResourceTmp(locationNoneImage);

        return didDownloadSucceed;
    }

    public void downloadAndSaveGreenScreenImages() {

        String licensePath = AppSettings
                .getStringSettingAttributeTmp("LicensePath");
        if (!licensePath.endsWith("/")) {
            licensePath += "/";
        }
        String landscapeFormat = licensePath
                + "BackgroundLandscapeImages/";
        String portraitFormat = licensePath
                + "BackgroundPortraitImages/";

        String landscapePrefix = "BGland";
        String portraitPrefix = "BGport";

        // Indices 0 to 4 give ten fetches, "BGland0.jpg" and "BGport0.jpg" through "BGland4.jpg"
        // and "BGport4.jpg", each under its own folder; results are not checked, so missing
        // backgrounds are skipped without notice.
        for (int i = 0; i < 5; i++) {
            String landscapePath = landscapeFormat + landscapePrefix
                    + i + ".jpg";
            String portraitPath = portraitFormat + portraitPrefix + i
                    + ".jpg";
            downloadAndSaveResourceTmp(landscapePath);
            downloadAndSaveResourceTmp(portraitPath);
        }
    }

    // ----- Getters ----- //

    public DownloadCallback getCallback() {
        return callback;
    }

    // ----- Setters ----- //

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    public void setCancelled(boolean isCancelled) {
        // Takes effect only if set before doInBackground reaches its cancel check.
        this.isCancelled = isCancelled;
    }

    public String getTempLicenseKey() {
        return tempLicenseKey;
    }

    public void setTempLicenseKey(String tempLicenseKey) {
        // Read in doInBackground at commit time, so it must be set before the downloads finish to
        // be stored.
        this.tempLicenseKey = tempLicenseKey;
    }
}
