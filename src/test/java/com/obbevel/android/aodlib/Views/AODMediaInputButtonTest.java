/*
 * Opens the account tab's feedback form, fills its mail field, and follows a photo from the media
 * button's choice sheet to the thumbnail and the submitted fields. The tests play the part of the
 * other apps themselves. They read the intent the form started for a result and feed the answer
 * back through receiveResult. They also register streams on the shadow content resolver for the
 * URIs the form reads or writes. send then submits the form and reads what the server recorded
 * under "feedback", so each test can check the "photo" field against the URI it supplied.
 */
package com.obbevel.android.aodlib.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbevel.android.aodlib.AODAccountDriver;
import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODContentActivity;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodserver.AODContentServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The feedback form of the account page (a ListView whose first item holds the fields, and
 * the page's "submit" action): the media input button's photo reaches the thumbnail and the form,
 * and the submit posts the fields to the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AODMediaInputButtonTest {

    /**
     * Started in openForm and reset in tearDown after every test.
     */
    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    /**
     * Every test starts here. Filling the mail field gives the submission a sender to check in the
     * recorded fields.
     */
    private AODContentActivity openForm() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        AODAppDriver.tapTab(main, 5);
        AODAppDriver.view(main, "accountFeedback").performClick();
        AODContentActivity form = AODAppDriver.startNext(main, AODContentActivity.class);
        ((TextView) AODAppDriver.view(form, "feedbackMail")).setText("reader@example.com");
        return form;
    }

    /** Taps the media button and the choice; returns the request the app started for it. */
    private static ShadowActivity.IntentForResult choose(AODContentActivity form, String choice) throws InterruptedException {
        // The choice sheet appears only after a short idle. Its four rows are checked in order
        // before the chosen one is tapped.
        AODAppDriver.view(form, "feedbackMedia").performClick();
        AODAppDriver.idle(300);
        assertEquals(Arrays.asList("Take a photo", "Choose a photo", "Record a video", "Choose a video"), AODAccountDriver.sheetRows());
        AODAccountDriver.tapSheetRow(choice);
        // The returned record holds the started intent, which the tests hand back to receiveResult
        // together with the simulated answer.
        return shadowOf(form).getNextStartedActivityForResult();
    }

    private Map<String, String> send(AODContentActivity form) throws InterruptedException {
        AODAppDriver.view(form, "feedbackSend").performClick();
        // One second of idling lets the post reach the server before the toast and the recorded
        // fields are read.
        AODAppDriver.idle(1000);
        assertEquals("Thank you", ShadowToast.getTextOfLatestToast());
        return mServer.formSubmissions.get("feedback");
    }

    private static Bitmap thumbnail(AODContentActivity form) {
        ImageView thumb = (ImageView) AODAppDriver.view(form, "feedbackThumb");
        // Only a BitmapDrawable exposes the decoded picture whose width the tests compare.
        assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) thumb.getDrawable()).getBitmap();
    }

    @Test
    public void aChosenPhotoShowsAndIsSentWithTheForm() throws Exception {
        AODContentActivity form = openForm();
        ShadowActivity.IntentForResult pick = choose(form, "Choose a photo");
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        // the gallery answers with a photo, shown 512 wide
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1024 × 768 PNG is served for the gallery URI. The form decodes it into a thumbnail 512
        // wide, half the original width.
        Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(form.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // The answer carries only the URI as data, so the form has to read the photo through the
        // stream registered above.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));

        assertEquals(512, thumbnail(form).getWidth());
        Map<String, String> sent = send(form);
        assertEquals("reader@example.com", sent.get("user_mail"));
        // A picked photo is sent as its content URI, not as image bytes.
        assertEquals(photo.toString(), sent.get("photo"));
    }

    @Test
    public void aTakenPhotoShowsAtOnceAndIsSavedOnceStorageIsAllowed() throws Exception {
        AODContentActivity form = openForm();
        ShadowActivity.IntentForResult camera = choose(form, "Take a photo");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The camera answers with a bitmap in the "data" extra, so the thumbnail needs no stream.
        // At 64 wide it keeps its width and is not scaled up to 512.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals(64, thumbnail(form).getWidth());
        // The permission request is captured so its code and permission list can be echoed back in
        // the grant below.
        ShadowActivity.PermissionsRequest ask = shadowOf(form).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(ask.requestedPermissions));

        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the picture library takes the saved photo as its first image
        Uri saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(form.getContentResolver()).registerOutputStream(saved, file);
        // Feeding the grant back with the same request code triggers the save into the registered
        // output stream.
        form.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        assertTrue(file.size() > 0);
        // Once saved, the form sends the library URI of the new image as "photo".
        assertEquals(saved.toString(), send(form).get("photo"));
    }
}
