/*
 * Reports camera properties to a Cordova web view for the "getCameraSensorSize" action. initialize
 * stores the application context in a static field, and execute then picks a path by Android API
 * level. Both paths first call getCameraProperties, which opens the camera through the Camera 1
 * API. The camera2 path then adds the physical sensor size and replaces focal_length. The older
 * path fills width and height with zero. Results and errors reach JavaScript only through the
 * CallbackContext, so initialize must run before any execute call.
 */
package org.apache.cordova.vo;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;
import android.util.SizeF;
import android.util.TypedValue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoCameraPlugin extends CordovaPlugin {

  public static final String TAG = "VoCameraPlugin";
  /**
   * Set in initialize and read later for display metrics and the camera service; it stays null
   * until initialize has run.
   */
  public static Context ctx;

  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    ctx = cordova.getActivity().getApplicationContext();
    Log.d(TAG, "Init VoCameraPlugin");
  }

  /**
   * Returns true only when the requested action succeeded; unknown actions return false.
   * args.getInt(0) throws JSONException when the index argument is missing.
   */
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    boolean ret = false;

    Log.d(TAG, "VoCameraPlugin received:" + action);

    // getCameraSensorSize.
    if (action.equals("getCameraSensorSize")) {
      int camNum = args.getInt(0);
      // camera2 (CameraManager, CameraCharacteristics) requires API 21, so older devices fall back
      // to Camera 1.
      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
        ret = getCameraSensorSize(camNum, callbackContext);
      }
      else {
          //use old way (camera 1 api)
          ret = getCameraSensorSizeDep(camNum, callbackContext);
      }
    }

    return ret;
  }

  /**
   * Reads values from camera camNum with the Camera 1 API and releases the camera afterwards; a
   * failure to open it propagates to the caller.
   */
  private JSONObject getCameraProperties(int camNum) throws JSONException, Exception {

    JSONObject ret = new JSONObject();

    // Opens camera camNum to read its parameters
    try {
        Camera camera = Camera.open(camNum);
        Camera.Parameters cameraParameters = camera.getParameters();
        float focalLength = cameraParameters.getFocalLength();
        double hfov = cameraParameters.getHorizontalViewAngle();
        double vfov = cameraParameters.getVerticalViewAngle();

        ret.put("focal_length", focalLength);
        ret.put("hfov", hfov);
        ret.put("vfov", vfov);
        // Pixels per physical millimetre on this display, computed from xdpi / 25.4; for example,
        // xdpi 254 gives 10.
        ret.put("mm_px", TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, ctx.getResources().getDisplayMetrics()));

        //free camera
        if(camera != null) {
            camera.stopPreview();
            camera.release();
        }
    }
    catch (Exception ex){
        throw ex;
    }

    return ret;
  }

  /**
   * Any failure is turned into an error callback of the form {"error": message}, and the method
   * returns false.
   */
  private boolean getCameraSensorSizeDep(int camNum, CallbackContext callbackContext) throws JSONException {
    boolean ret = false;
    try {
      JSONObject propObj = getCameraProperties(camNum);
      // sensor size is not reported through the Camera 1 API
      propObj.put("width", 0);
      propObj.put("height", 0);
      callbackContext.success(propObj);
      ret = true;
    } catch (Exception ex) {
      JSONObject waat = new JSONObject();
      Log.d(TAG, ex.getMessage(), ex);
      waat.put("error", ex.getMessage());
      callbackContext.error(waat);
    }
    return ret;
  }

  /**
   * camNum is used both as the Camera 1 index and as a position in the camera2 id list.
   */
  private boolean getCameraSensorSize(int camNum, CallbackContext callbackContext) throws JSONException {
    boolean ret = false;
    SizeF size = new SizeF(0, 0);
    CameraManager cManager = (CameraManager)ctx.getSystemService(Context.CAMERA_SERVICE);
    try {
      JSONObject propObj = getCameraProperties(camNum);
      String[] cameraIds = cManager.getCameraIdList();
      if (cameraIds.length > 0) {
        // If camNum is past the end of the list, the index exception is caught by the generic
        // handler below and reported as an error.
        CameraCharacteristics cc = cManager.getCameraCharacteristics(cameraIds[camNum]);
          size = cc.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] focalLengthsF = cc.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        propObj.put("width", size.getWidth());
        propObj.put("height", size.getHeight());
        // Overwrites the Camera 1 focal length with the first advertised lens focal length.
        propObj.put("focal_length", focalLengthsF[0]);
        callbackContext.success(propObj);
        ret = true;

        Log.d(TAG, "VoCameraPlugin Size:" + size.getWidth() + " : " + size.getHeight());
      } else {
        // With no cameras listed, the call reports success with an empty array, but the method
        // still returns false.
        propObj.put("Cameras", new JSONArray(cameraIds));
        Log.d(TAG, "VoCameraPlugin Cameras:" + cameraIds);
        callbackContext.success(propObj);
      }

    } catch (CameraAccessException e) {
      JSONObject waat = new JSONObject();
      Log.d(TAG, e.getMessage(), e);
      waat.put("error", e.getMessage());
      callbackContext.error(waat);

    } catch (Exception exx) {
      JSONObject waat = new JSONObject();
      Log.d(TAG, exx.getMessage(), exx);
      waat.put("error", exx.getMessage());
      callbackContext.error(waat);

    }
    return ret;
  }
}
