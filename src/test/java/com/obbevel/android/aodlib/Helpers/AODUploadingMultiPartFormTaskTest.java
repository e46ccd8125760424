/*
 * Runs AODUploadingMultiPartFormTask against a local HTTP server that always answers 500, and
 * checks that the toast shows the failure text given to the constructor. The server binds to
 * loopback on port 0, so the system picks a free port, which is read back to build the upload URL.
 */
package com.obbevel.android.aodlib.Helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AODUploadingMultiPartFormTaskTest {

  private HttpServer mServer;

  @Before
  public void startServer() throws Exception {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    mServer.createContext("/aod", exchange -> {
      // The request body is read in full before answering so the client can finish sending; a
      // length of -1 means a response with no body.
      exchange.getRequestBody().readAllBytes();
      exchange.sendResponseHeaders(500, -1);
      exchange.close();
    });
    mServer.start();
  }

  @After
  public void stopServer() {
    mServer.stop(0);
  }

  private String upload(HashMap<String, String> fields) throws Exception {
    AODUploadingMultiPartFormTask task = new AODUploadingMultiPartFormTask(RuntimeEnvironment.getApplication(),
        fields, "sending", "sent", "failed, try again");
    task.execute("http://localhost:" + mServer.getAddress().getPort() + "/aod?dataKey=form");
    // get waits up to 10 s for the background work; idling the main looper then runs the posted
    // result handling that shows the toast.
    task.get(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void reportsTheFailTextWhenTheServerRefuses() throws Exception {
    assertEquals("failed, try again", upload(new HashMap<String, String>()));
  }
}
