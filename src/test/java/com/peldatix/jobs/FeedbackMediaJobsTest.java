/*
 * Drives the app's feedback, camera, album and flashlight page calls, with Robolectric shadows
 * playing the part of the device. A call that starts another app for a result is caught with
 * PageCalls.startedForResult. The helper answer then feeds a result back to the activity, and the
 * page's event is awaited. The helper picture writes files into the app's external files folder,
 * so their paths and bytes are known when checked. The app is stopped after every test.
 */
package com.peldatix.jobs;

import static com.peldatix.jobs.PageCalls.event;
import static com.peldatix.jobs.PageCalls.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.peldatix.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Feedback and media: a picture picked for feedback, the feedback committed with its
 * pictures to the stand-in cloud, the camera and album through the media system, the flashlight.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackMediaJobsTest {

    @After
    public void stopApp() {
        AppHarness.stopApp();
    }

    /** A picture on the device, as the gallery or camera app leaves it. */
    private static File picture(AppHarness app, String name) throws Exception {
        // The content includes the name, so two pictures written by one test have different bytes.
        File f = new File(app.activity.getExternalFilesDir(null), name);
        Files.write(f.toPath(), ("stand-in picture " + name).getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The device's part: the app it started for a result answers with the intent. */
    private static void answer(AppHarness app, ShadowActivity.IntentForResult started, Intent result) {
        // Always answers RESULT_OK. Robolectric matches the answer to the request by the original
        // started intent, so the app gets back the request code it used.
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void selectFeedBackImgHandsThePickedPictureToThePage() throws Exception {
        AppHarness app = PageCalls.launch();
        File picked = picture(app, "brake.jpg");
        app.exec("selectFeedBackImg", "[]");
        ShadowActivity.IntentForResult started = PageCalls.startedForResult(app, i -> Intent.ACTION_PICK.equals(i.getAction()), 10000);
        // The pick must be started with request code 2987. The path of the answered picture must
        // then reach the page in the pictureList of FEED_BACK_IMG_LIST.
        assertEquals(2987, started.requestCode);
        answer(app, started, new Intent().setData(Uri.fromFile(picked)));
        JSONObject list = JSON.parseObject(event(app, "FEED_BACK_IMG_LIST", 10000).getString("data"));
        assertEquals(picked.getPath(), list.getJSONArray("pictureList").getJSONObject(0).getString("path"));
    }

    @Test
    public void selectFeedBackImgFromDownloadsWithAnMsfIdStillAnswersThePage() throws Exception {
        // Android 10+ Downloads gives document ids like "msf:12"; the pick must not crash the app.
        AppHarness app = PageCalls.launch();
        // Registers a Downloads documents provider for DocumentsContract.PROVIDER_INTERFACE. The
        // answered URI is a document URI with id msf:12, for which no file is written, so the page
        // must get an empty pictureList.
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        app.exec("selectFeedBackImg", "[]");
        ShadowActivity.IntentForResult started = PageCalls.startedForResult(app, i -> Intent.ACTION_PICK.equals(i.getAction()), 10000);
        answer(app, started, new Intent().setData(DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "msf:12")));
        JSONObject list = JSON.parseObject(event(app, "FEED_BACK_IMG_LIST", 10000).getString("data"));
        assertEquals(0, list.getJSONArray("pictureList").size());
    }

    @Test
    public void commitFeedBackInfoUploadsThePicturesAndCommits() throws Exception {
        AppHarness app = PageCalls.launch();
        File picked = picture(app, "dash.jpg");
        // new JSONObject(true) keeps the fields in insertion order. The picture is referred to by
        // its path with id 1, and the whole object is passed as a JSON string inside the argument
        // array.
        JSONObject feedback = new JSONObject(true);
        feedback.put("questionType", "2");
        feedback.put("feedbackContent", "The dashboard light stays on.");
        feedback.put("contactNum", "555-0100");
        feedback.put("fileList", new JSONArray().fluentAdd(new JSONObject().fluentPut("path", picked.getPath()).fluentPut("id", "1")));
        String args = new JSONArray().fluentAdd(feedback.toJSONString()).toJSONString();

        PageCalls.signIn("S-15");
        app.exec("commitFeedBackInfo", args);
        // Signed in as S-15, the commit must answer ErrorCode 0. The first FeedbackCommit record
        // of the cloud must carry the session, the text and an image URL ending in the picture's
        // name.
        assertEquals(0, event(app, "FEED_BACK_COMMIT", 15000).getJSONObject("data").getIntValue("ErrorCode"));
        JSONObject commit = PageCalls.cloudRecords("FeedbackCommit").get(0);
        assertEquals("S-15", commit.getString("SessionID"));
        assertEquals("The dashboard light stays on.", commit.getString("Content"));
        String url = commit.getJSONArray("Imgs").getString(0);
        assertTrue(url, url.endsWith("/dash.jpg"));
        // Finds the uploaded picture anywhere under the cloud's objects folder by its file name
        // and compares its bytes with the original.
        File uploaded = Files.walk(new File(PageCalls.cloudStore(), "objects").toPath())
                .filter(f -> f.getFileName().toString().equals("dash.jpg")).findFirst().get().toFile();
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(uploaded.toPath()));

        // Without the network the page is told the cloud can't be reached.
        ReportJobsTest.network(app, false);
        int skip = app.messages().size();
        app.exec("commitFeedBackInfo", args);
        JSONObject offline = event(app, "FEED_BACK_COMMIT", e -> true, 10000, skip).getJSONObject("data");
        assertEquals(20001, offline.getIntValue("ErrorCode"));
    }

    @Test
    public void mediaSystemTakesPhotosAndPicksFromTheAlbum() throws Exception {
        AppHarness app = PageCalls.launch();
        app.exec("openMediaSystem", "[]");
        // Opening the media system must give MEDIA_STATE 1; closing it later must give 0.
        assertEquals(1, event(app, "MEDIA_STATE", 10000).getIntValue("data"));

        // The device's camera app.
        ResolveInfo camera = new ResolveInfo();
        // Registering a resolver entry for ACTION_IMAGE_CAPTURE makes the capture intent
        // resolvable, so capturePhoto can start it.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        app.exec("capturePhoto", "[]");
        ShadowActivity.IntentForResult capture = PageCalls.startedForResult(app, i -> MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()), 10000);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The provider's "root" path holds the file's own path.
        File photo = new File(output.getPath().substring("/root".length()));
        // The photo must exist at the requested output path before the answer arrives.
        Files.write(photo.toPath(), "stand-in photo".getBytes(StandardCharsets.UTF_8));
        // The capture answers with no data intent. The app must report the file URI of the output
        // path it asked for.
        answer(app, capture, null);
        assertEquals(Uri.fromFile(photo).toString(), event(app, "MEDIA_RESULT", 10000).getString("data"));

        File picked = picture(app, "album.jpg");
        int skip = app.messages().size();
        app.exec("openAlbum", "[]");
        ShadowActivity.IntentForResult album = PageCalls.startedForResult(app, i -> Intent.ACTION_GET_CONTENT.equals(i.getAction()), 10000);
        assertEquals(1988, album.requestCode);
        answer(app, album, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("file://" + picked.getPath(), event(app, "MEDIA_RESULT", e -> true, 10000, skip).getString("data"));

        skip = app.messages().size();
        app.exec("closeMediaSystem", "[]");
        assertEquals(0, event(app, "MEDIA_STATE", e -> true, 10000, skip).getIntValue("data"));
        // Closed, the media system takes no more pictures.
        app.exec("capturePhoto", "[]");
        // Gives the app 500 ms, then checks that no activity was started for a result.
        app.idle(500);
        assertEquals(null, shadowOf(app.activity).getNextStartedActivityForResult());
    }

    @Test
    public void openFlashLightTurnsTheTorchOn() throws Exception {
        AppHarness app = PageCalls.launch();
        // Without a camera with a flash the torch can't be turned on.
        String first = app.exec("openFlashLight", "[]");
        app.idle(500);
        // The second call, still with no camera registered, must reply FAILURE.
        assertEquals("FAILURE", reply(app, app.exec("openFlashLight", "[]"), 10000));

        // Registers camera 0 with FLASH_INFO_AVAILABLE set. openFlashLight must then reply SUCCESS
        // and switch on the torch mode of camera 0.
        CameraManager cameras = (CameraManager) app.activity.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(flash)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", flash);
        assertEquals("SUCCESS", reply(app, app.exec("openFlashLight", "[]"), 10000));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // The first call only asked for the camera permission, which the user granted.
        assertFalse(app.messages().stream().anyMatch(m -> m.startsWith("cordova.callbackFromNative('" + first + "',true,1,")));
    }
}
