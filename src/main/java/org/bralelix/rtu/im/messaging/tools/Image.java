/*
 * Turns an image file into upload data: prepare() decodes the file, makes a small low-quality JPEG
 * preview, scales the bitmap through Utils.resize with a 1024 by 1024 limit and encodes it as a
 * full-quality JPEG held in memory. The getters read the two byte buffers that prepare() fills, so
 * prepare() must run before them. recycle() releases the buffers and bitmaps afterwards.
 */
package org.bralelix.rtu.im.messaging.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * @hide
 */
public class Image {

    public Image(File file) {
    	mFile = file;
    }
    
    public Image(String fileName) {
    	this(new File(fileName));
    }
    
    private final File mFile;

    private ByteArrayOutputStream mOutputStream, mPreview;
    private Bitmap mBitmap, mPreviewBitmap;

	private static final int MAX_WIDTH = 1024;
	private static final int MAX_HEIGHT = 1024;
	
	private static final int PREVIEW_WIDTH = 64;
	private static final int PREVIEW_HEIGHT = 64;
	
    
    private static final String TAG = "rtuim";
    
    
    
    /**
     * Returns false both when the file is absent and when BitmapFactory cannot decode it, since
     * decodeFile yields null.
     */
    private boolean load() {
    	if(!mFile.exists())
    		return false;
    	
		mBitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath());
		
		return (mBitmap != null);
    }
    
    
    /**
     * On a null result from Utils.resize the current bitmap is kept and false is returned.
     */
    private boolean resize() {

    	Bitmap bitmap = Utils.resize(mBitmap, MAX_WIDTH, MAX_HEIGHT);
    	
    	if(bitmap == null)
    		return false;
    	
    	mBitmap = bitmap;

    	return true;
    }
    
    
    
    /**
     * Encodes the current bitmap, after resize in prepare(), as JPEG at quality 100 into the
     * buffer that getSize() and makeInputStream() read.
     */
    private void openInputStream() {
        mOutputStream = new ByteArrayOutputStream();
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, mOutputStream);
	}


    
    /**
     * Runs before resize() in prepare(), so the preview is scaled from the decoded bitmap, then
     * encoded at JPEG quality 30.
     */
    private void createPreview() {

		mPreviewBitmap = Utils.resize(mBitmap, PREVIEW_WIDTH, PREVIEW_HEIGHT);


        mPreview = new ByteArrayOutputStream();
        mPreviewBitmap.compress(Bitmap.CompressFormat.JPEG, 30, mPreview);
	}


	public byte [] getPreviewBytes() {

		return mPreview.toByteArray();
	}
  
	/**
	 * Each call wraps a fresh copy of the bytes, so every returned stream reads from the start
	 * independently.
	 */
	public InputStream makeInputStream() {

		return new ByteArrayInputStream(mOutputStream.toByteArray());
	}
	
	public int getSize() {

		return mOutputStream.size();
	}
    
    public void recycle() {
    	
    	// The first exception skips the remaining steps and is only printed.
    	try {
    		mOutputStream.close();
    		mPreview.close();
    		mBitmap.recycle();
    		mBitmap = null;
    		mPreviewBitmap.recycle();
    		mPreviewBitmap = null;
    	}
    	catch(Exception e) {
    		e.printStackTrace();
        }
    }
 
    
    
	public void prepare() {
		if(!load()) {
			// Nothing to send: empty data and preview, so getSize() is 0 and the getters
			// do not throw.
			mOutputStream = new ByteArrayOutputStream();
			mPreview = new ByteArrayOutputStream();
			return;
		}
		createPreview();
		resize();
		openInputStream();
	}
	
	
	public String fileName() {
		return mFile.getPath();
	}
}
