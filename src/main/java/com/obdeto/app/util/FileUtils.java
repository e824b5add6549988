package com.obdeto.app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.obdeto.app.App;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
	private static final String TAG = "FileUtils";
	public static final String SHELL_CMD_CHMOD = "chmod";

	/**
	 * Passed to doChmod as the decimal digits "700", which chmod reads as an octal mode.
	 */
	public static final int CHMOD_EXEC_VALUE = 700;
	/**
	 * 252 * 128 = 32256 bytes per read in pipeStreams.
	 */
	private static final int IO_BUFFER_SIZE = 252 * 128;	
	
	public static String getImageFilePath(String aName, String aBasePath) {
		IPLog.d(TAG, "getImageFilePath " + MiscUtils.getDensity() + " " + aName);
		String resultImagePath = getFilePath(aName, aBasePath);

		// Below a density of 1.5 the plain path is returned without looking for a high-resolution
		// variant.
		if (MiscUtils.getDensity() < 1.5) {
			return resultImagePath;
		}
		
		String imageFileName = FileUtils.getBasename(resultImagePath);
		
		String[] splittedBasename = imageFileName.split("\\.(?=[^\\.]+$)"); // split filename und extension
		
		String x2imageName = splittedBasename[0] + "@2x." +  splittedBasename[1];
		String x2ImageFilePath = resultImagePath.replace(imageFileName, x2imageName);
		
		// The "@2x" file is used only if it exists, checked through the asset or file system as
		// the path requires; otherwise the plain path is returned.
		if (FileUtils.fileExists(x2ImageFilePath)) {
			IPLog.d(TAG, "x2 path " + x2ImageFilePath);
			return x2ImageFilePath;
		}
		return resultImagePath;
    }
	
	public static InputStream getFileInputStream(String aName) throws IOException{
		InputStream in = new FileInputStream(aName);
    	return in;
	}
	
	public static Drawable getDrawable(String aImageFilePath){
		InputStream in;
		// Stays null when the file cannot be opened, so callers get null rather than an exception.
		Drawable drawableToRevert = null;
		try {
			in = getFileInputStream(aImageFilePath);
			drawableToRevert = Drawable.createFromStream(in, null);
			in.close();
		} catch (IOException e) {
			IPLog.e(TAG, "Error", e);
		}
		return drawableToRevert;
	}
	
	public static String getImagePopup(String aCoverFilePath, String aBasePath) {
		IPLog.d(TAG, "getImagePopup coverFilePath=" + aCoverFilePath + " baseDir=" + aBasePath);
		String imageFileName = FileUtils.getBasename(aCoverFilePath);
		
		String[] splittedBasename = imageFileName.split("\\.(?=[^\\.]+$)"); // split filename und extension
		
		String thumbNailName = splittedBasename[0] + "_popup." +  splittedBasename[1];
		String thumbnailFilePath = aCoverFilePath.replace(imageFileName, thumbNailName);
		
		return getImageFilePath(thumbnailFilePath, aBasePath);
	}
	
	public static String getImagePageThumbnail(String aCoverFilePath, String aBasePath) {
		String imageFileName = FileUtils.getBasename(aCoverFilePath);
		
		String[] splittedBasename = imageFileName.split("\\.(?=[^\\.]+$)"); // split filename und extension
		
		String thumbNailName = splittedBasename[0] + "_thumbnail." +  splittedBasename[1];
		String thumbnailFilePath = aCoverFilePath.replace(imageFileName, thumbNailName);
		
		return getImageFilePath(thumbnailFilePath, aBasePath);
	}
	
	public static String getImageCoverStart(String aCoverFilePath, String aBasePath) {
		String imageFileName = FileUtils.getBasename(aCoverFilePath);
		
		String[] splittedBasename = imageFileName.split("\\.(?=[^\\.]+$)"); // split filename und extension
		
		String thumbNailName = splittedBasename[0] + "_start." +  splittedBasename[1];
		String thumbnailFilePath = aCoverFilePath.replace(imageFileName, thumbNailName);
		
		return getImageFilePath(thumbnailFilePath, aBasePath);
	}

	/**
	 * Joins with a single "/" whether or not aBasePath already ends with one.
	 */
	public static String getFilePath(String aName, String aBasePath) {
		String filePath = aBasePath + "/" + aName;
		return filePath;
	}
	
	public static String getBasename(String aPath) {
		return new File(aPath).getName();
	}

	public static Uri getUri(String aPath) {
		// Asset URLs are kept as they are; Uri.fromFile would turn them into a file: URI for an
		// on-disk path.
		if (aPath.contains("file:///android_asset/")) {
			return Uri.parse(aPath);
		}
		
		return Uri.fromFile(new File(aPath));
	}	
	
	public static File createFileFromAssetFile(String aAssetPath){
		File resultFile = null;
		if (aAssetPath.contains("file:///android_asset/")) {
			AssetManager assetManager = App.getAppContext().getAssets();
			
			// The whole asset URL, with each "/" turned into "_", becomes a flat file name in the
			// cache directory, so each asset maps to one cached copy.
			String tmpFilePath = App.getAppContext().getCacheDir().getAbsolutePath() + "/" + aAssetPath.replace("/", "_");
			
			// An existing cached copy is reused and never refreshed from the asset.
			if (FileUtils.fileExists(tmpFilePath)) {
				resultFile = new File(tmpFilePath);
			} else {
				try {
					resultFile = new File(tmpFilePath);
					
					OutputStream out = new FileOutputStream(resultFile);
					
					byte[] buffer = new byte[1024];
				    int length = 0;

				    // AssetManager.open takes the path relative to the assets root, so the URL
				    // prefix is stripped.
				    InputStream in = assetManager.open(aAssetPath.replace("file:///android_asset/", ""));

				    while((length = in.read(buffer)) >0){
				      out.write(buffer, 0, length);
				    }

				    out.close();
				    in.close();															
				} catch (IOException e) {
					IPLog.e(TAG, "Error", e);
					// Removes the partly written copy so a later call does not reuse it as if it
					// were complete, and signals failure with null.
					resultFile.delete();
					resultFile = null;
				}						
			}
		} else {
			// Non-asset paths are wrapped as a File without checking that they exist.
			resultFile = new File(aAssetPath);
		}
		return resultFile;
	}
	
	public static Boolean fileExists(String aFilePath) {
		Boolean result;
		if (aFilePath.contains("file:///android_asset/")) {
			result = false;
			try {
				AssetManager assetManager = App.getAppContext().getAssets();
				// Assets have no exists() check here, so existence is tested by opening and
				// closing the asset; any IOException leaves the result false.
				InputStream in = assetManager.open(aFilePath.replace("file:///android_asset/", ""));
				in.close();
				result = true;
			} catch (IOException e) {
			}
		} else {
			File file = new File(aFilePath);
			result = file.exists();
		}
		return result;
	}	
	
	public static Boolean fileIsDir(String aFilePath) {
		Boolean result;
		if (aFilePath.contains("file:///android_asset/")) {
			// Asset paths are always reported as not being directories.
			result = false;
		} else {
			File file = new File(aFilePath);
			result = file.isDirectory();
		}
		return result;
	}
	
	public static boolean unpackBookZip(String aBasePath, String aZipFilePath) {
		String maskDir = "";
		InputStream is;
		try {
			is = new FileInputStream(aZipFilePath);	
			ZipInputStream zis;
				zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry entry;
			// ZipInputStream reads forward only, so this first pass finds the prefix before the
			// second pass extracts. The first entry whose name contains "book.xml" sets it, for
			// example "MyBook/book.xml" gives "MyBook/".
			while ((entry = zis.getNextEntry()) != null) {
				String entryPath = entry.getName();
				if (entryPath.contains("book.xml")) {
					maskDir = entryPath.replace("book.xml", "");
					break;
				}
			}
			zis.close();
			
			is = new FileInputStream(aZipFilePath);
			zis = new ZipInputStream(new BufferedInputStream(is));
			
			String fileName;
			String entryFileName;
			int count;
			byte[] buffer = new byte[1024];	
			while ((entry = zis.getNextEntry()) != null) {

				fileName = entry.getName();

				// Removes the first literal occurrence of the prefix. If no book.xml entry was
				// found, the prefix is empty and names stay unchanged.
				fileName = fileName.replaceFirst(Pattern.quote(maskDir), "");

				IPLog.d(TAG, "unpackZip " + fileName);
				// Entry names are appended directly, so aBasePath must end with a separator:
				// "/data/book" plus "page.xml" gives "/data/bookpage.xml", which the check below
				// rejects.
				entryFileName = aBasePath + fileName;
				
				File entryFile = new File(entryFileName);

				// Any entry that resolves outside aBasePath throws, which aborts the whole unpack
				// and returns false, leaving already written files in place.
				if (!isInsideDir(new File(aBasePath), entryFile)) {
					throw new IOException("Zip entry outside target directory: " + entry.getName());
				}

				if (entry.isDirectory()) {
					if (!entryFile.exists())
						entryFile.mkdirs();
				} else {
					// Parent folders are created on demand because archives need not list
					// directory entries before their files.
					File dir = new File(entryFile.getParent());
					if (!dir.exists())
						dir.mkdirs();

					FileOutputStream fout;
					fout = new FileOutputStream(aBasePath + fileName);
					
					while ( (count = zis.read(buffer)) != -1 ) {
						fout.write(buffer, 0, count);
	    			}
	    			
					fout.close();
				}
				
		     	zis.closeEntry();
			}
			
			zis.close();
			is.close();
		} catch (IOException e) {
			IPLog.e(TAG, "Error", e);
			IPLog.e(TAG, "unpackZip failed", e);
			
			return false;
		}
		IPLog.e(TAG, "unpackZip finished");
		return true;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
	 * so "/a/bc" is not taken as inside "/a/b"; the base itself counts as inside.
	 */
	private static boolean isInsideDir(File aBaseDir, File aFile) throws IOException {
		String basePath = aBaseDir.getCanonicalPath();
		String filePath = aFile.getCanonicalPath();
		if (filePath.equals(basePath)) {
			return true;
		}
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}
	
    public static void doChmod(File aFile, int aMode){
		try {
		  // exec starts chmod and returns without waiting, so the mode may not be applied yet when
		  // this method returns.
		  Runtime.getRuntime().exec(new String[] {SHELL_CMD_CHMOD, Integer.toString(aMode), aFile.getAbsolutePath()});
			
		} catch (IOException e) {
			Log.e(TAG, "Error performing chmod", e);
		}			
    }
    
	public static void installBinaryFromRaw(Context aContext, int rawBinaryID, File aDestBinary){
		InputStream is = aContext.getResources().openRawResource(rawBinaryID);	
		OutputStream os = FileUtils.getFileOutputStream(aDestBinary);
		
		// getFileOutputStream returns null when the destination cannot be opened, in which case
		// nothing is copied.
		if (is != null && os != null){
			FileUtils.pipeStreams(is, os);
			
			try {
				is.close();
				os.close();
				
			} catch (IOException e) {
				Log.e(TAG, "Failed to close streams!", e);
			}
		}
		
	}
	
    public static void checkFilePerms(File aFile){
    	Process process;
		try {
		    String rootPath = aFile.toString();
		    
		    // Lists the path with ls -l and writes the output to the debug log.
		    process = Runtime.getRuntime().exec(new String[] {"ls", "-l", rootPath});
		    
		    InputStream is = process.getInputStream();
		    
			logInputStream(is);
			is.close();
			process.destroy();
	
		} catch (IOException e) {
			Log.e(TAG, "Error checking file permissions.", e);
		}    	
    }	
    
    public static void logInputStream(InputStream aInput){    	
    	StringBuilder out = new StringBuilder();
    	BufferedReader reader = new BufferedReader(new InputStreamReader(aInput));

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
		        out.append(line);
		        out.append("\n");
		        }		
		} catch (IOException e) {
			Log.e(TAG, "Error reading inputstream.", e);
		}
		// All lines are gathered and logged as one debug message, including any part read before
		// an error.
		Log.d(TAG, out.toString());
    }    
    
    public static OutputStream getFileOutputStream(File aFile){
    	OutputStream os = null;
		try {
			os = new FileOutputStream( aFile );
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File not found attempting to stream file.", e);
		}
		
		return os;
    }
    
    public static void pipeStreams(InputStream aInput, OutputStream aOutput){   	
    	byte buffer[] = new byte[IO_BUFFER_SIZE];
    	int rc = 0;
    	try {
			// Copies until read returns no more bytes. Neither stream is closed here; the caller
			// owns both.
			while (( rc = aInput.read( buffer )) > 0 ){
				aOutput.write(buffer, 0 , rc);
			}

		} catch (IOException e) {
			Log.e(TAG, "Error writing stream.", e);
		}
    	
    }    
    
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        // Creates or overwrites dst; an IOException is passed to the caller.
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }    
   
}
