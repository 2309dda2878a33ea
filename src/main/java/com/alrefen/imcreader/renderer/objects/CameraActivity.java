/*
 * Runs a full-screen, landscape-locked camera screen that captures one photo and leaves it as a
 * Base64 JPEG string in RendererActivity.encodedBitmap. onCreate scales a 1024x768 design space to
 * the screen, sizes the preview with it and adds buttons described in the OBJECTJSON extra. The
 * surface callbacks open the current camera, start the preview in surfaceChanged and release the camera in
 * surfaceDestroyed. takePicture delivers the JPEG to a callback that scales it, encodes it and
 * finishes the activity.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.util.SupportUtilities;
import com.alrefen.imcreader.util.URIHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraActivity extends Activity implements SurfaceHolder.Callback {
	
    private Camera camera;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Records whether startPreview has run, so surfaceChanged stops the preview before restarting
     * it.
     */
    private boolean previewing = false;

    private int currentCameraId = 0;
    
    /**
     * The factor from design units to screen pixels, set by calculateViewDimensions before any
     * view is sized.
     */
    private float scale;
    private int screenWidth;
    private int screenHeight;

    public Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback(){
        @Override
        public void onShutter() {
        	//called when the shutter is closed
        }
    };
    
    public Camera.PictureCallback myPictureCallback_RAW = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        	//handle raw data
        }
    };

    public Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        	Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
        	
            // The output height is 100 density-independent pixels and the width keeps the aspect
            // ratio. For example, a 4000x3000 photo at density 2 gives height 200 and width 4000 *
            // 200 / 3000 = 266.
            int height = (int)(100 * CameraActivity.this.getBaseContext().getResources().getDisplayMetrics().density);
            double ratio = ((double)(image.getWidth() * height))/((double)image.getHeight());
            
            Bitmap resizedImage = Bitmap.createScaledBitmap(image, (int)ratio, height, true);
            
            // convert image to encoded string
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();  
            resizedImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);  
  	  		// The result goes into a static field on RendererActivity rather than into an activity
  	  		// result.
  	  		RendererActivity.encodedBitmap = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_CLOSE).toString();
            
            // end activity and finish
  	  		finish();
        }
    };

    /**
     * Each button in the JSON gets a view. The image is resolved relative to mediaPath,
     * and position and size are in design units scaled by scale. The caller has already checked
     * that every key exists.
     */
    private void addButton(JsonObject cameraButton, String mediaPath) {
        	// create camera button
        	CustomCameraButton newCameraButton = new CustomCameraButton(this,
        			mediaPath + "/" + cameraButton.get("image").getAsString(),
        			cameraButton.get("bgColor").getAsString(),
        			cameraButton.get("x").getAsInt(),
        			cameraButton.get("y").getAsInt(),
        			cameraButton.get("width").getAsInt(),
        			cameraButton.get("height").getAsInt(),
        			cameraButton.get("action").getAsString(),
        			scale);
    		
    		// add camera button
        	RelativeLayout cameraLayout = (RelativeLayout)findViewById(R.id.cameraLayout);
        	
        	if(cameraLayout != null) {
        		cameraLayout.addView(newCameraButton);
        	}
    }
    
    /**
     * Picks a 1024x768 design size in landscape, or 768x1024 otherwise. It fits to the screen
     * width, then falls back to fitting the height if the result is too tall. For example, a
     * 1920x1080 screen gives 1.875, and 768 * 1.875 = 1440 > 1080, so the scale becomes 1080 / 768
     * ≈ 1.406.
     */
    private void calculateViewDimensions() {
        if(SupportUtilities.isLandscape(this)) {
        	screenWidth = 1024;
        	screenHeight = 768;
        } else {
        	screenWidth = 768;
        	screenHeight = 1024;
        }

        scale = (float)SupportUtilities.getScreenWidth(this)/(float)screenWidth;
        
        // adjust if too tall
        if(((float)screenHeight*scale) > (float)SupportUtilities.getScreenHeight(this)) {
            scale = (float)SupportUtilities.getScreenHeight(this)/(float)screenHeight;
        }
    }
    
    private void setUpCustomButtons() {
    	
     	String mediaPath = getIntent().getStringExtra("PATH");
    	JsonParser parser = new JsonParser();
    	// OBJECTJSON is URI-decoded, then parsed as an array whose first element holds
    	// camera.landscape, an array of button objects.
    	JsonElement jsonElement = parser.parse(URIHelper.getInstance().decodeURIPath(getIntent().getStringExtra("OBJECTJSON")));
		
    	@SuppressWarnings("unused")
		int cameraObjectsCount = jsonElement.getAsJsonArray().get(0).getAsJsonObject().get("camera").getAsJsonObject().get("landscape").getAsJsonArray().size();
		
    	// add custom camera buttons if exist
		for(int i = 0; i < jsonElement.getAsJsonArray().get(0).getAsJsonObject().get("camera").getAsJsonObject().get("landscape").getAsJsonArray().size(); i++) {
			JsonObject objectJson = (JsonObject)jsonElement.getAsJsonArray().get(0).getAsJsonObject().get("camera").getAsJsonObject().get("landscape").getAsJsonArray().get(i);

    		// Entries missing any required key are skipped silently.
    		if(objectJson.has("image") && objectJson.has("bgColor") && objectJson.has("x") && objectJson.has("y") && objectJson.has("width") && objectJson.has("height") && objectJson.has("action")) {
    			
    			// if toggle camera, don't render if less than 2 cameras
    			if(objectJson.get("action").getAsString().equals("toggleCamera") && Camera.getNumberOfCameras() <= 1)
    				continue;
    			
    			// add camera button
    			addButton(objectJson,mediaPath);
    		}
		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_layout);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.UNKNOWN);
        // Orientation is forced to landscape, so calculateViewDimensions normally takes its
        // landscape branch.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        // read in values and store based on device size
        calculateViewDimensions();
        
        surfaceView = (SurfaceView)findViewById(R.id.camerapreview);
        surfaceHolder = surfaceView.getHolder();
        // The callback makes the surface lifecycle open the camera, run the preview and release
        // the camera.
        surfaceHolder.addCallback(this);
        
        // resize view area    
        surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(Math.round((float)screenWidth * scale), Math.round((float)screenHeight * scale)));        
        
        // add custom camera buttons
        setUpCustomButtons();
        
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each surface change restarts the preview, stopping the running one first.
        if(previewing){
            camera.stopPreview();
            previewing = false;
        }

        if (camera != null){
        	try {
        		camera.setPreviewDisplay(surfaceHolder);
        		camera.startPreview();
        		previewing = true;
        	} 
        	catch (IOException e) {
        		e.printStackTrace();
        	}
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the camera selected by currentCameraId.
        camera = Camera.open(currentCameraId);
        
        // try to set to landscape
        Camera.Parameters p = camera.getParameters();
        p.set("orientation", "landscape");
        camera.setParameters(p);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing the camera and nulling the field keeps a later surfaceChanged from touching a
        // released camera.
        camera.stopPreview();
        camera.release();
        camera = null;
        previewing = false;
    }

    /**
     * Acts only when the device has more than one camera. It toggles the id between 0 and 1,
     * reopens the camera and restarts the preview on the same surface.
     */
    public void switchCamera() {
    	if(Camera.getNumberOfCameras() > 1) {
            camera.stopPreview();
            camera.release();
            
            // switch id
            currentCameraId = (currentCameraId == 0 ? 1 : 0);
            
            // open new camera
            camera = Camera.open(currentCameraId);
        	
            try {
        		camera.setPreviewDisplay(surfaceHolder);
        		camera.startPreview();
        		previewing = true;
            } catch (IOException e) {
        		e.printStackTrace();
        	}
    	}
    }
        
    
    public void takePicture() {
    	camera.setPreviewCallback(null);
        // No raw callback is passed, so only myPictureCallback_JPG receives data.
        camera.takePicture(myShutterCallback, null, myPictureCallback_JPG);
    }
}
