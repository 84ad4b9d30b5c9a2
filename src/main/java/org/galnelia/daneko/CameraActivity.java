/*
 * Full-screen camera screen that takes and saves photos. Surface callbacks open the default
 * camera, pick preview and picture sizes and start the preview; a shutter tap runs autofocus and
 * then takePicture, whose callback freezes the preview, shows the shot and turns the shutter into
 * a save button. Saving writes the raw JPEG under DCIM/BabyDaybook, appends the capture time to
 * the result intent's "picture" extra and returns to the preview, while a background thread
 * registers the file in the media database. The listener on mShutter and the JPEG bytes held in
 * mSnapshot's tag carry the state between those steps.
 */
package org.galnelia.daneko;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.ShutterCallback {
	private Camera      mCamera;
	private SurfaceHolder mHolder;
	private ImageView   mSnapshot;
	private ImageView   mShutter;
	private ImageView   mCancel;
	private TextView    mAutofocus;
	
	/**
	 * Capture times in milliseconds of every photo saved in this session; the whole array goes
	 * into the result after each save, so the caller receives all of them.
	 */
	private long[] mPicture = new long[0];
	
    private Camera.AutoFocusCallback mAutoFocusListener = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
    		// The picture is taken whether or not focusing succeeded; the label only reports a
    		// successful focus.
    		if (success) {
    			mAutofocus.setVisibility(View.VISIBLE);
    		}
            camera.takePicture(shutterListener, null, pictureListener);
        }
    };
    
    private Camera.ShutterCallback shutterListener = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };
    
    private Camera.PictureCallback pictureListener = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] jpeg, Camera camera) {
			// Freezes the preview so the screen shows the snapshot until it is saved or cancelled,
			// both of which restart the preview.
			camera.stopPreview();
				
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPurgeable = true;
			opt.inSampleSize = 1;
				
			Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opt);
			mSnapshot.setImageBitmap(bitmap);
			mSnapshot.setVisibility(View.VISIBLE);
			// The raw JPEG bytes are kept in the tag so saving writes the camera's data unchanged
			// instead of re-encoding the bitmap.
			mSnapshot.setTag(jpeg);
				
			mCancel.setVisibility(View.VISIBLE);
			mShutter.setImageResource(R.drawable.ic_camera_save);
			// From here a shutter tap saves rather than captures, until the listener is switched
			// back.
			mShutter.setOnClickListener(onClickSaveListener);
			mShutter.setVisibility(View.VISIBLE);
        }
    };
    
    private View.OnClickListener onClickSaveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageView shutter = (ImageView)v;
			shutter.setVisibility(View.INVISIBLE);
			mCancel.setVisibility(View.INVISIBLE);
			mAutofocus.setVisibility(View.INVISIBLE);
			
			Date   date = new Date();
			String path = Environment.getExternalStorageDirectory().getPath()+"/DCIM";
	    	File   dir  = new File(path);

			// mkdir creates only one level, so DCIM must exist or be created before BabyDaybook
			// inside it.
			if (!dir.isDirectory() && !dir.mkdir()) {
				Toast.makeText(v.getContext(), getString(R.string.camera_error_mkdir_1), Toast.LENGTH_LONG).show();
			} else {
		    	path = Environment.getExternalStorageDirectory().getPath()+"/DCIM/BabyDaybook";
		    	dir  = new File(path);
		    	if (!dir.isDirectory() && !dir.mkdir()) {
		    		Toast.makeText(v.getContext(), getString(R.string.camera_error_mkdir_2), Toast.LENGTH_LONG).show();
		    	} else {
		    		// The file name is the save time formatted to the second, and the same string
		    		// becomes the media entry's title.
		    		SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");
					String title = dateformat.format(date);
					
			    	path = Environment.getExternalStorageDirectory().getPath()+"/DCIM/BabyDaybook/"+title+".jpg";
					
					FileOutputStream fos = null;
					try {
						byte[] jpeg = (byte[])mSnapshot.getTag();
						if (jpeg == null) {
							Toast.makeText(v.getContext(), "Can't get JPEG data.", Toast.LENGTH_LONG).show();
							
							mCamera.startPreview();
							return;
						} else {
							fos = new FileOutputStream(path);
							fos.write(jpeg);
							fos.flush();
							fos.close();
							
							// Nulling the stream after close keeps the finally block from closing
							// it again; that block closes the stream only when writing threw.
							fos = null;
							mSnapshot.setTag(null);
							System.gc();
	
							// The array grows by one per save: a copy of the old entries plus this
							// photo's time, so two saved times become a three-element array.
							long[] picture = new long[mPicture.length+1];
							if (mPicture.length > 0) {
								System.arraycopy(mPicture, 0, picture, 0, mPicture.length);
							}
							picture[picture.length-1] = date.getTime();
							mPicture = picture;
							
							// The launching intent is reused as the result, so the caller gets its
							// own extras back along with "picture".
							Intent intent = getIntent();
							intent.putExtra("picture", mPicture);
							setResult(RESULT_OK, intent);
						}
					} catch (IOException ex) {
						Toast.makeText(v.getContext(), getString(R.string.camera_error_write, path), Toast.LENGTH_LONG).show();
						Logger.write(ex.getClass().getName()+": "+ex.getLocalizedMessage());
						// Nothing was saved, so nothing goes to the media database below.
						path = null;
					} finally {
						if (fos != null) {
							 try {
	                            fos.close();
	                        } catch (IOException ex) {
	                        	Logger.e("CameraPreview  failed file close.", ex);
	                        }
						}
					}
	
					// 表示をカメラプレビューに戻す
					mSnapshot.setVisibility(View.INVISIBLE);
					// The UI returns to the live preview whether the write succeeded or failed.
					shutter.setImageResource(R.drawable.ic_camera_shutter);
					shutter.setOnClickListener(onClickShutterListener);
					shutter.setVisibility(View.VISIBLE);
					mCamera.startPreview();

					// メディア・データベースへの追加
					if (path != null) {
						// The insert runs on its own thread so the media database call does not
						// block the click handler.
						new ContentResolverUpdater(title, path).start();
					}
				}
			}
		}
    };
    
    private View.OnClickListener onClickShutterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.setVisibility(View.INVISIBLE);
			// Capture continues in mAutoFocusListener once focusing finishes.
			mCamera.autoFocus(mAutoFocusListener);
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs UncaughtExceptionHandlerImpl as the process default only when the current
        // default is not already one, so a new activity instance does not replace it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandlerImpl)) {
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerImpl(this));
        }
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.camera);

        SurfaceView surface = (SurfaceView)findViewById(R.id.camera_preview);
        mHolder = surface.getHolder();
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHolder.addCallback(this);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        mSnapshot = (ImageView)findViewById(R.id.camera_snapshot);
        mShutter = (ImageView)findViewById(R.id.camera_button_shutter);
        mShutter.setOnClickListener(onClickShutterListener);
        mCancel  = (ImageView)findViewById(R.id.camera_button_cancel);
        mAutofocus = (TextView)findViewById(R.id.camera_auto_focus);
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // mCamera is null when surfaceCreated could not open the camera; the screen is then closed
        // instead of configured.
        if (mCamera == null) {
            if (!isFinishing()) {
                finish();
            }
        } else{
        	Camera.Parameters params = mCamera.getParameters();
			String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			Logger.v("  display pixels "+metrics.widthPixels+"x"+metrics.heightPixels);
			
			// fallback settings when the device ID is missing or has this fixed value
			if (deviceId == null || deviceId.equals("9774d56d682e549c")) {
				// This branch fixes the picture size at 320x240 and keeps whatever preview size
				// the camera already has.
				params.setPictureSize(320, 240);
				if (format != -1) {
					params.setPreviewFormat(format);
				}
				mCamera.setParameters(params);
				mCamera.startPreview();
			} else {
				Camera.Size pSize = getOptimalPreviewSize(mCamera.getParameters().getSupportedPreviewSizes(), width, height);
				params.setPreviewSize(pSize.width, pSize.height);
				Logger.v("  preview size  "+pSize.width+"x"+pSize.height);
				
				int maxWidth  = metrics.widthPixels;
				int maxHeight = metrics.heightPixels;
				// Display dimensions are compared in landscape order, e.g. a 480x800 portrait
				// display becomes 800x480.
				if (maxHeight > maxWidth) {
					maxWidth  = metrics.heightPixels;
					maxHeight = metrics.widthPixels;
				}
				
				Camera.Size pic = null;
				List<Camera.Size> sizes = mCamera.getParameters().getSupportedPictureSizes();
				// Orders by width only, ascending; sizes with equal width keep their list order
				// because Collections.sort is stable.
				Collections.sort(sizes, new Comparator<Camera.Size>() {
					@Override
					public int compare(Camera.Size a, Camera.Size b) {
						return (a.width == b.width) ? 0 : ((a.width > b.width) ? 1 : -1);
					}
				});
				Logger.v("  supported picture sizes");
				for (int i = 0; i < sizes.size(); i++) {
					Logger.v("    "+sizes.get(i).width+"x"+sizes.get(i).height);
				}
				// Takes the first size that equals the preview size or exceeds the display on both
				// sides; if none qualifies the loop ends on the widest size. E.g. with preview
				// 800x480 on an 800x480 display and sizes 640x480, 1024x768, 2048x1536, 640x480
				// fails both tests and 1024x768 is chosen.
				for (int i = 0; i < sizes.size(); i++) {
					pic = sizes.get(i);
					if ((pic.width == pSize.width && pic.height == pSize.height) || (pic.width > maxWidth && pic.height > maxHeight)) {
						break;
					}
				}
				Logger.v("  picture size  "+pic.width+"x"+pic.height);
				params.setPictureSize(pic.width, pic.height);
				
				mCamera.setParameters(params);
		        mCamera.startPreview();
			}
        }
    }
    
    /**
     * Among sizes whose width/height ratio is within 0.05 of w/h, returns the one whose height is
     * closest to h, ties keeping the earlier size. E.g. w=800, h=480 (ratio 1.667) skips 640x480
     * (1.333) and picks 800x480 with difference 0. Returns null when sizes is null.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.05;
        double targetRatio = (double) w / h;
        if (sizes == null) {
        	return null;
        }
        
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        
        int targetHeight = h;
        
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
            	continue;
            }
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        
        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
        	// Camera.open() with no argument opens the first back-facing camera; any failure here
        	// releases whatever was opened and finishes the activity.
        	mCamera = Camera.open();
        	mCamera.setPreviewDisplay(holder);
        } catch (Exception ex) {
        	Logger.write(ex.getClass().getName()+": "+ex.getLocalizedMessage());
        	if (mCamera != null) {
        		mCamera.release();
        		mCamera = null;
        	}
        	finish();
        }
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // onPause releases the camera too; the null check keeps whichever runs second from
        // releasing it again.
        if (mCamera != null) {
        	mCamera.stopPreview();
        	mCamera.release();
        	mCamera = null;
        }
    }
    
    @Override
    public void onShutter() {
    	// Acts like a tap on the shutter button: hides it and starts autofocus followed by
    	// capture.
    	onClickShutterListener.onClick(mShutter);
    }

	/**
	 * Discards the shown snapshot and sets the shutter back to capturing; the JPEG left in the tag
	 * is replaced when the next picture is taken.
	 */
	public void onClickCancel(View v) {
		v.setVisibility(View.INVISIBLE);
		mAutofocus.setVisibility(View.INVISIBLE);
		
		mShutter.setImageResource(R.drawable.ic_camera_shutter);
		mShutter.setOnClickListener(onClickShutterListener);

		mSnapshot.setVisibility(View.INVISIBLE);
		mCamera.startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
        	mCamera.stopPreview();
        	mCamera.release();
        	mCamera = null;
        }
		// Finishing on pause means the activity never resumes with a released camera; a result set
		// by earlier saves is delivered to the caller.
		finish();
	}
	
	/**
	 * Registers one saved JPEG in the media store's external images table from a background
	 * thread.
	 */
	class ContentResolverUpdater extends Thread {
		private String path;
		private String title;
		
		public ContentResolverUpdater(String title, String path) {
			super();
			this.path  = path;
			this.title = title;
		}

		@Override
		public void run() {
			ContentResolver contentresolver = CameraActivity.this.getContentResolver();
	    	ContentValues con = new ContentValues();
	    	con.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
	    	con.put(MediaStore.MediaColumns.DATA, path);
	    	con.put(MediaStore.Images.Media.TITLE, title);
	    	// The greedy pattern strips everything up to the last separator, e.g.
	    	// ".../DCIM/BabyDaybook/T.jpg" becomes "T.jpg".
	    	con.put(MediaStore.MediaColumns.DISPLAY_NAME, path.replaceAll(".+"+File.separator+"(.+)$", "$1"));
	    	try {
	    		contentresolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, con);
	    	} catch (java.lang.UnsupportedOperationException ex) {
	        	Logger.write(ex.getClass().getName()+": "+ex.getLocalizedMessage());
	    	} catch (Exception ex) {
	    		Logger.write(ex.getClass().getName()+": "+ex.getLocalizedMessage());
	    	}
		}
	}
}
