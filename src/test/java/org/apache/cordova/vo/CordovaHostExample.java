/*
 * Hosts the camera plugin under Robolectric for tests. host() parses plugin.xml into a
 * ConfigXmlParser, builds a proxy CordovaWebView that prints each sendPluginResult message and
 * keeps the result in the static results map, and hands both to an initialised PluginManager.
 * camera1 and camera2 set up Robolectric's Camera 1 parameters and CameraManager shadows. Tests
 * call host() first, since it empties results, then set up cameras, then call exec, as run() does.
 */
package org.apache.cordova.vo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.SizeF;
import android.util.Xml;

import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.xmlpull.v1.XmlPullParser;

/**
 * Does a Cordova Android app's part under Robolectric: plugin.xml's features go into Cordova's
 * PluginManager, and a stand-in CordovaWebView prints and keeps each result. Robolectric's camera
 * shadows stand in for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHostExample {

  /** Results sent to the web view, by callback id. */
  static final Map<String, PluginResult> results = new HashMap<>();

  static PluginManager host() throws Exception {
    // The map is static and shared by every test, so it is emptied on each new host.
    results.clear();
    ConfigXmlParser config = new ConfigXmlParser();
    XmlPullParser xml = Xml.newPullParser();
    // The relative path is resolved against the test's working directory.
    xml.setInput(new FileReader("plugin.xml"));
    config.parse(xml);
    // The proxy handles only two methods; every other call on it returns null.
    CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
        new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
          if (method.getName().equals("sendPluginResult")) {
            // Argument 0 is the result and argument 1 the callback id; a second result for the
            // same id replaces the first.
            results.put((String) args[1], (PluginResult) args[0]);
            System.out.println(((PluginResult) args[0]).getMessage());
          }
          // Plugins asking the web view for preferences get those parsed from plugin.xml.
          return method.getName().equals("getPreferences") ? config.getPreferences() : null;
        });
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The plugin entries come from the features that plugin.xml declares.
    PluginManager pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), config.getPluginEntries());
    // init() must run before exec so that the plugins are ready.
    pluginManager.init();
    return pluginManager;
  }

  /** Camera id's Camera 1 parameters; hfov 66.5 - id. */
  static void camera1(int id) {
    Camera.Parameters parameters = Camera.open(id).getParameters();
    parameters.set("focal-length", "3.9");
    // The subtraction happens before the string join, so id 1 gives "65.5".
    parameters.set("horizontal-view-angle", 66.5 - id + "");
    parameters.set("vertical-view-angle", "51.2");
  }

  static void camera2(String id, float width, float height, float focalLength) {
    // Gives a Camera2 camera its sensor size and one focal length, registered under id with the
    // application's CameraManager shadow.
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(width, height));
    shadowOf(characteristics).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {focalLength});
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(id, characteristics);
  }

  @Test
  public void run() throws Exception {
    PluginManager pluginManager = host();
    camera1(0);
    camera2("0", 4.8f, 3.6f, 4.3f);
    // Asks for camera index 0 and prints the result under callback id "VoCameraPlugin1".
    pluginManager.exec("VoCameraPlugin", "getCameraSensorSize", "VoCameraPlugin1", "[0]");
  }
}
