package com.obbevel.android.aodlib.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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
  private volatile String mContentType;
  private volatile String mBody;
  private volatile int mStatus = 200;

  @Before
  public void startServer() throws Exception {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    mServer.createContext("/aod", exchange -> {
      mContentType = exchange.getRequestHeaders().getFirst("Content-Type");
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      InputStream in = exchange.getRequestBody();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
        body.write(buffer, 0, n);
      }
      mBody = body.toString("UTF-8");
      exchange.sendResponseHeaders(mStatus, -1);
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
    task.get(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void postsEachFieldAsAFormDataPartAndReportsSuccess() throws Exception {
    HashMap<String, String> fields = new HashMap<>();
    fields.put("user_mail", "a@b.c");
    fields.put("photo", null);

    assertEquals("sent", upload(fields));
    String boundary = mContentType.substring(mContentType.indexOf("boundary=") + "boundary=".length());
    assertTrue(mContentType.startsWith("multipart/form-data"));
    assertTrue(mBody.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"user_mail\"\r\n\r\na@b.c\r\n"));
    assertTrue(mBody.contains("Content-Disposition: form-data; name=\"photo\"\r\n\r\n\r\n"));
    assertTrue(mBody.endsWith("--" + boundary + "--\r\n"));
  }

  @Test
  public void reportsTheFailTextWhenTheServerRefuses() throws Exception {
    mStatus = 500;
    assertEquals("failed, try again", upload(new HashMap<String, String>()));
  }
}
