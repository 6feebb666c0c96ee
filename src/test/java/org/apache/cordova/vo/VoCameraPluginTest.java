/*
 * Checks the camera plugin's getCameraSensorSize through the PluginManager from
 * CordovaHostExample.host(). Each test builds a host, sets up Camera 1 and Camera2 cameras,
 * optionally lowers Build.VERSION.SDK_INT, then reads the JSON result stored under callback id
 * "cb". The tests cover the Camera2 answer, the answer with no Camera2 cameras, the answer before
 * Lollipop and error results.
 */
package org.apache.cordova.vo;

import static org.apache.cordova.vo.CordovaHostExample.camera1;
import static org.apache.cordova.vo.CordovaHostExample.camera2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Build;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoCameraPluginTest {

  /**
   * The JSON fields built from camera1(0); vfov is the float 51.2f widened to a double.
   */
  static final String CAMERA1 = "\"hfov\":66.5,\"vfov\":51.20000076293945,\"mm_px\":6.299212455749512";

  private static String call(PluginManager host, String args, Status status) {
    host.exec("VoCameraPlugin", "getCameraSensorSize", "cb", args);
    // Every call uses id "cb", so this reads the newest result.
    PluginResult result = CordovaHostExample.results.get("cb");
    // PluginResult reports its status as an int, so it is compared against the enum's ordinal.
    assertEquals(status.ordinal(), result.getStatus());
    return result.getMessage();
  }

  private static void setSdk(int sdk) {
    // The change stays in force for the rest of the test, so a later call sees it unless it is set
    // again.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
  }

  @Test
  public void loadsFromPluginXmlAndAnswers() throws Exception {
    PluginManager host = CordovaHostExample.host();
    camera1(0);
    call(host, "[0]", Status.OK);
    // Besides answering, the plugin keeps the application context in its static ctx field.
    assertSame(RuntimeEnvironment.getApplication(), VoCameraPlugin.ctx);
  }

  @Test
  public void camera2AnswersTheIndexedCamera() throws Exception {
    PluginManager host = CordovaHostExample.host();
    camera1(1);
    camera2("0", 4.8f, 3.6f, 4.3f);
    camera2("1", 6.4f, 4.8f, 5.6f);
    // Focal length, width and height come from the Camera2 camera "1" (5.6f, 6.4f, 4.8f as
    // doubles); the angles come from camera1(1), whose hfov is 65.5.
    assertEquals("{\"focal_length\":5.599999904632568," + CAMERA1.replace("66.5", "65.5") + ",\"width\":6.400000095367432,\"height\":4.800000190734863}",
        call(host, "[1]", Status.OK));
  }

  @Test
  public void noCamera2CamerasAnswersTheEmptyIdList() throws Exception {
    PluginManager host = CordovaHostExample.host();
    camera1(0);
    // With no Camera2 camera added, the answer has an empty Cameras list in place of width and
    // height.
    assertEquals("{\"focal_length\":3.9000000953674316," + CAMERA1 + ",\"Cameras\":[]}", call(host, "[0]", Status.OK));
  }

  @Test
  public void beforeLollipopAnswersCamera1WithNoSensorSize() throws Exception {
    PluginManager host = CordovaHostExample.host();
    setSdk(Build.VERSION_CODES.KITKAT);
    camera1(0);
    camera2("0", 4.8f, 3.6f, 4.3f);
    // At KitKat the registered Camera2 camera is ignored and width and height are 0.
    assertEquals("{\"focal_length\":3.9000000953674316," + CAMERA1 + ",\"width\":0,\"height\":0}", call(host, "[0]", Status.OK));
  }

  @Test
  public void errorsGoToTheErrorCallback() throws Exception {
    PluginManager host = CordovaHostExample.host();
    camera2("0", 4.8f, 3.6f, 4.3f);
    // Robolectric's default camera has no focal length: its parameters can't be read, on both paths.
    assertEquals("{\"error\":", call(host, "[0]", Status.ERROR).substring(0, 9));
    setSdk(Build.VERSION_CODES.KITKAT);
    assertEquals("{\"error\":", call(host, "[0]", Status.ERROR).substring(0, 9));
    // The SDK level goes back up so that the last call takes the Camera2 path again.
    setSdk(Build.VERSION_CODES.VANILLA_ICE_CREAM);
    camera1(1);
    // Only Camera2 id "0" was registered in this test; the error text is the JVM's
    // index-out-of-bounds message.
    assertEquals("{\"error\":\"Index 1 out of bounds for length 1\"}", call(host, "[1]", Status.ERROR));
  }
}
