package com.brimevik.base.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.brimevik.PixeApplication;
import com.brimevik.R;
import com.brimevik.base.tasks.LoadImageTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class IOUtils {
    private static final String TAG = IOUtils.class.getSimpleName();

	private static Context mContext = PixeApplication.getApp();
	public final static String FORWARD_SLASH = "/";
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_IMAGE_JPG = 4;
	public static final int MEDIA_TYPE_IMAGE_PNG = 3;
	public static final int MEDIA_TYPE_VIDEO = 2;

	//PERSISTENCE AND CACHING
	//================================================================================

	public static String getInternalApplicationDir(){
		return mContext.getFilesDir().getAbsolutePath();
	}
	
	public static String getExternalApplicationDir(){
		return mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
	}

	public static String getInternalLicenseKeyDir(){
		// The setting's value is used as a subdirectory name, so a value containing "/" produces
		// nested directories; mkdirs creates every missing level and returns false without
		// throwing if they already exist.
		String license_key = (String) AppSettings.getSettingAttributeDef("license_key", "ftstrcgvnsq/xrxkuses");
		new File(getInternalApplicationDir()+"/"+license_key).mkdirs();
		return getInternalApplicationDir()+"/"+license_key;
	}
	
	/** Create a file Uri for saving an image or video */
	public static Uri getOutputMediaFileUri(int type){
	      return Uri.fromFile(getOutputMediaFile(type));
	}

    public static File getOutputMediaFile(int type) {
        
        String licenseKey = (String) AppSettings.getSettingAttribute("license_key");
        // falls back to the cache directory if the public pictures directory is unavailable
        File mediaStorageDir;
        
        try {
        	// Anything thrown while resolving or creating the public pictures directory switches
        	// to the app cache directory; the app-name subfolder is then placed under whichever
        	// root was chosen.
        	mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        	mediaStorageDir.mkdirs();
        }
        catch (Exception e){
        	mediaStorageDir = PixeApplication.getApp().getCacheDir();
        }
        
        mediaStorageDir = new File(mediaStorageDir, PixeApplication.getApp().getString(R.string.app_name));

        if (!mediaStorageDir.exists()) {
            // Returns null rather than throwing, so callers, including getOutputMediaFileUri, must
            // handle a null file.
            if (!mediaStorageDir.mkdirs()) {
                Log.d(IOUtils.class.getSimpleName(), "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File mediaFile;
        // Type 1 and type 3 both produce a ".png" name, and type 4 produces ".jpg"; any other
        // value yields null.
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            "IMG_"+ timeStamp + ".png");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            "VID_"+ timeStamp + ".mp4");
        } else if(type == 3){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            "IMG_"+ timeStamp + ".png");
        } else if (type == 4){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else {
        	return null;
        }

        return mediaFile;
    }
    
    public static File getInstagramOutputMediaFile() {
    	
        File mediaStorageDir;
        
        // getExternalFilesDir can return null when shared storage is unavailable; this File
        // constructor then treats the name as a plain relative path.
        mediaStorageDir = PixeApplication.getApp().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File mediaFile;
        
        mediaFile = new File(mediaStorageDir,
                "INSTAGRAM_IMG_"+ timeStamp + ".jpg");

        return mediaFile;
    }

	//HTTP CONNECTIVITY
	//================================================================================

	/**
	 *  Download file from the given url
	 *  
	 * @param file url of the file to download
	 * 
	 * @return Inputstream to use for reference or writing out the file, or null if the response is not OK
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 */
	public static InputStream downloadFromUrl(String file) throws ClientProtocolException, IOException{
		HttpClient hc = new DefaultHttpClient();
		HttpGet get = new HttpGet(file);
		HttpResponse rp = hc.execute(get);
		// Only status 200 returns a stream; any other status, including other 2xx codes, gives
		// null, and the caller gets no status code.
		if(rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			// The returned stream is the live response body, and the caller is responsible for
			// reading and closing it.
			return rp.getEntity().getContent();
	    } else {
			return null;
	    }
	}
	
	/**
	 * Copies the source file to the destination file
	 * 
	 * @param source file to copy
	 * @param dest file to write
	 * @throws IOException
	 */
	public static void saveFileToPrivateStorage(File source, File dest) throws IOException {
		try (InputStream fis =  new FileInputStream(source);
	    		OutputStream fos = new FileOutputStream(dest)) {
	    
	    byte[] buffer = new byte[1024];
	    int length;					  
	    // A read of zero bytes also ends the loop, so the copy stops at the first empty read as
	    // well as at end of stream.
	    while ((length = fis.read(buffer)) > 0) {
	        fos.write(buffer, 0, length);
	    }
	    }
	}
	
	
	/**
	 * Writes the input stream to a file in internal storage
	 * 
	 * @param filename file in internal storage
	 * @param inputStream inputstream to write
	 * 
	 * @return true if the file was written
	 */
	public static boolean saveFileToPrivateStorage(String filename, InputStream inputStream){
		if(inputStream != null){
			try {
				// The name is made safe here and again by callers, which is harmless because the
				// replacement is idempotent: "a-b~c" becomes "a_b_c" however many times it is
				// applied.
				File dest = new File(getInternalLicenseKeyDir(), toAndroidSafeName(filename));
				FileOutputStream fos = new FileOutputStream(dest);
				
			    byte[] buffer = new byte[1024];
			    int length;					  
			    // Same loop shape as the file copy: any read returning zero or -1 ends writing.
			    while ((length = inputStream.read(buffer)) > 0) {
			        fos.write(buffer, 0, length);
			    }
			    inputStream.close();
			    fos.close();
			    return true;
			} catch (IOException ie) {
				try {
					// clean up file
					File choke = IOUtils.getFileFromInternalStorage(toAndroidSafeName(filename));
					choke.delete();
				} catch (NullPointerException npe){}
			}
		}
		return false;
		
	}
	
	/**
	 * Downloads a file and saves it to internal storage
	 * 
	 * @param filename file to save to internal storage
	 * @param urlString url point to source of download
	 * 
	 * @return true if the file was saved
	 */
	public static boolean downloadAndSaveFileToPrivateStorage(String filename, String urlString) {
		InputStream inputStream;
		boolean result;
		try {
			inputStream = IOUtils.downloadFromUrl(urlString);
			result = saveFileToPrivateStorage(toAndroidSafeName(filename), inputStream);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Downloads a file and saves it to internal storage. The result of saving
	 * the file is ignored.
	 * 
	 * @param filename file to save to internal storage
	 * @param urlString url point to source of download
	 * 
	 * @return false only if an exception was thrown
	 */
	public static boolean downloadAndSaveFileToPrivateStorageIgnoreExceptions(String filename, String urlString) {
		InputStream inputStream;
		boolean result = true;
		try {
			inputStream = IOUtils.downloadFromUrl(urlString);
			// The save result is discarded, so a null stream from a non-200 response still returns
			// true.
			saveFileToPrivateStorage(toAndroidSafeName(filename), inputStream);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public static void downloadAndSaveFileToPrivateStorageAsync(final String filename, final String urlString){
		new AsyncTask<URL, Void, Boolean>(){
			
			@Override
			protected Boolean doInBackground(URL... params) {
				InputStream inputStream;
				try {
					inputStream = IOUtils.downloadFromUrl(urlString);
				} catch (Exception e) {
					if(e != null) e.printStackTrace();
					return false;
				} 
				// Runs on the background thread; a null stream from a non-200 response makes the
				// save return false.
				return saveFileToPrivateStorage(toAndroidSafeName(filename), inputStream);
			};
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
			}
		}.execute();
	}

	public static void downloadAndSaveImageToPrivateStorageAsync(final String urlString,
            final LoadImageTask.IImageLoadAsyncCallback callback){
        new AsyncTask<URL, Void, Bitmap>(){

            @Override
            protected Bitmap doInBackground(URL... params) {
                InputStream inputStream;
                try {
                    inputStream = IOUtils.downloadFromUrl(urlString);
                } catch (Exception e) {
                    if(e != null) e.printStackTrace();
                    return null;
                }

                // The cache key is the last URL path segment, so two URLs ending in the same name
                // share one stored file.
                String imagePath = getFileNameFromPath(urlString);

                saveFileToPrivateStorage(imagePath, inputStream);
                File imageFile = getFileFromInternalStorage(imagePath);
                // If the save failed, decodeFile finds no file or an unreadable one and returns
                // null, so the callback is skipped.
                return BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);

                // The callback runs on the main thread and only when a bitmap was decoded;
                // failures produce no callback.
                if(callback != null && result != null){
                    callback.onBitmapLoad(result);
                }
            }
        }.execute();
    }

	// FILE UTILITIES
	//================================================================================

	/**
	 * Get stored file from internal application storage
	 * 
	 * @param filename name of file. This must be the filename minus the path
	 * @return File
	 */
	public static File getFileFromInternalStorage(String filename){
		String licenseKey = (String) AppSettings.getSettingAttribute("license_key");
		File file = new File(getInternalLicenseKeyDir(), toAndroidSafeName(filename));
		return file;
	}

	public static boolean internalFileExists(String filename){
		if(filename == null) return false;
		String licenseKey = (String) AppSettings.getSettingAttribute("license_key");
		File f = new File(getInternalLicenseKeyDir(), toAndroidSafeName(filename));
		return f.exists();
	}
	
	/**
	 * Get InputStream to filename passed.
	 * 
	 * @param filename
	 * @return
	 */
	public static InputStream getFileInputStream(String filename){
		InputStream fis = null;
		// Null or empty names return null without touching storage; a missing file also returns
		// null after logging.
		if(filename != null && !filename.equals("")){
			try {
				fis = new FileInputStream(getFileFromInternalStorage(toAndroidSafeName(filename)));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		return fis;
	}
	
	/**
	 * Returns substring of filename minus path.
	 * 
	 * @param path Fully qualified path
	 * 
	 * @return String
	 */
	public static String getFileNameFromPath(String path){
		if(path != null && path.contains(FORWARD_SLASH)){
			return toAndroidSafeName(path.substring(path.lastIndexOf(FORWARD_SLASH)+1));
		} else {
			return path;
		}
	}
	
	/**
	 * Replaces "-" and "~" with "_" in filenames
	 * @param name
	 * @return
	 */
	public static String toAndroidSafeName(String name){
		// Null and empty input are passed through unchanged.
		return name != null && !name.equals("") ? name.replace("-", "_").replace("~", "_") : name;
	}

	/**
	 * Changes filenames to lowercase and replaces "-" and "~" with "_" for android resource naming restrictions
	 * @param name
	 * @return
	 */
	public static String toAndroidSafeResourceName(String name){
		// Lowercasing uses the default locale, so the result can differ between device locales for
		// some letters.
		return name != null && !name.equals("") ? name.replace("-", "_").replace("~", "_").toLowerCase(Locale.getDefault()) : name;
	}

	// IO STREAM UTILITIES
	//================================================================================
	
	
    /**
     * Method reads the complete content of the input stream
     * into a byte array.
     * 
     * @param inputStream the stream from which the data
     * needs to be read.
     * 
     * @return The array of bytes having the entire stream data.
     */
    public static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int buffSize = 1024;
        byte[] buff = new byte[buffSize];
        int len = 0;
        
        // Unlike the file copies, this reads until -1, so zero-byte reads do not end it early.
        while ((len = inputStream.read(buff)) != -1) {
            byteBuffer.write(buff, 0, len);
        }

        return byteBuffer.toByteArray();
    }
    
    public static Bitmap getPhotoRollThumbnail(Context context){
    	Bitmap thumb = null;
    	// 45 dp converted to pixels for the current screen density; the value is truncated to an
    	// int for the thumbnail size.
    	float dp = ScreenUtils.dpToPx(context, 45);
    	// get pixe folder
    	File photoRoot = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

    	File pixeDir = new File(photoRoot, context.getString(R.string.app_name));
    	
    	if(pixeDir.exists()){
    		File[] files = pixeDir.listFiles();
    		// listFiles gives null for a folder that cannot be listed.
    		if (files != null && files.length > 0){
    			// Walks listFiles from last to first and returns the first file that decodes;
    			// listFiles gives no guaranteed order, so this is not necessarily the newest file.
    			for (int c = files.length-1; c >= 0; c--){
    				thumb = ImageUtils.getThumbnailFromFile(files[c].getAbsolutePath(), (int)dp);
    				if(thumb != null){
    					return thumb;
    				}
    	    	}
    		}
    	}
    	
    	// get gallery shot
    	File camera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    	File photoDir = new File(camera, "Camera");
    	// listFiles gives null for a folder that is missing or cannot be listed.
    	File[] files = photoDir.listFiles();
    	if(files != null){
    		for (int c = files.length-1; c >= 0; c--){
				thumb = ImageUtils.getThumbnailFromFile(files[c].getAbsolutePath(), (int)dp);
				if(thumb != null){
					return thumb;
				}
			}
    	}
    	
    	
    	// get gallery shot
    	File dcimRoot = Environment.getExternalStorageDirectory();

    	File cameraDir = new File(dcimRoot, "DCIM/Camera");
    	
    	files = cameraDir.listFiles();
    	if(files != null){
    		for (int c = files.length-1; c >= 0; c--){
				thumb = ImageUtils.getThumbnailFromFile(files[c].getAbsolutePath(), (int)dp);
				if(thumb != null){
					return thumb;
				}
			}
    	}
    	
    	// Null when no location yielded a decodable image.
    	return thumb;
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public static void writeImageToFile(byte[] data, String absoluteImagePath) {

        try (FileOutputStream fos = new FileOutputStream(absoluteImagePath)) {
            fos.write(data);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }
        // The scan runs even when the write failed and always declares the file as JPEG, whatever
        // its extension.
        MediaScannerConnection.scanFile(PixeApplication.getApp(),
                new String[]{absoluteImagePath}, new String[]{"image/jpeg"}, null);
    }
}
