/*
 * Drives downloads from a signed-in browser page. preview() fires the WebView's download listener
 * with a file under FILES, then builds the imageView activity from the intent the browser started.
 * Tests then check what that screen shows (a bitmap in CustomImageView, a started MuPDFActivity or
 * TextViewActivity, a zip entry dialog) or what it asked of DownloadManager. The fields browser,
 * page and controller carry state from preview() to the assertions, and controller holds the last
 * preview built, for the lifecycle checks.
 */
package jp.calrarel;

import static jp.calrarel.PageTest.FILES;
import static jp.calrarel.TestSupport.answer;
import static jp.calrarel.TestSupport.dialogShowing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.R;
import jp.calrarel.WEB.BrowserAct;
import jp.calrarel.WEB.PassWordZip;
import jp.calrarel.WEB.TextViewActivity;
import jp.calrarel.WEB.image.CustomImageView;
import jp.calrarel.WEB.image.imageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.Account;

/** A download from a page is previewed (image, PDF, text, zip, password zip) or handed to DownloadManager. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Null until the first sign-in of a test. preview() signs in only while it is null, so later
     * previews in the same test reuse the same browser and page.
     */
    private BrowserAct browser;
    private WebView page;
    private ActivityController<imageView> controller;

    @Before
    public void server() {
        TestSupport.server();
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // as on a device: what is no image decodes to null
    }

    @Test
    public void imageShowsInTheZoomView() {
        // The served image.png is 64 pixels wide, so this width shows the decoded file reached the
        // view.
        assertEquals(64, shown(preview("image.png", "image/png")).getWidth());
    }

    @Test
    public void pdfOpensInMuPdfAndTextInTheTextView() throws Exception {
        imageView pdfPreview = preview("doc.pdf", "application/pdf");
        // The PDF goes to MuPDFActivity as a file URI, and that file must start with the PDF
        // header "%PDF-".
        Uri pdf = TestSupport.started(pdfPreview, MuPDFActivity.class).getData();
        assertTrue(new String(Files.readAllBytes(new File(pdf.getPath()).toPath())).startsWith("%PDF-"));
        // The preview closes itself once it has handed the PDF on.
        assertTrue(pdfPreview.isFinishing());
        assertEquals("A plain text note from the stand-in server.\n", text(preview("note.txt", "text/plain")));
    }

    @Test
    public void zipListsItsEntriesAndOpensTheChosenPicture() {
        imageView preview = preview("archive.zip", "application/zip");
        // The zip's entries are offered in a dialog titled ZipFile, and this archive has two.
        AlertDialog list = dialogShowing("ZipFile");
        assertEquals(2, list.getListView().getCount());
        choose(list, "/picture.png");
        // The chosen picture is 48 pixels wide, unlike image.png's 64, so the width tells which
        // image is shown.
        assertEquals(48, shown(preview).getWidth());
    }

    @Test
    public void zipThatCannotBeFetchedClosesThePreview() {
        // A file the server does not serve, so the preview finishes instead of showing anything.
        assertTrue(preview("gone.zip", "application/zip").isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void pictureGivenByPathShowsAndStaysStillWhenNarrowerThanTheView() {
        imageView preview = preview("archive.zip", "application/zip");
        CustomImageView view = preview.findViewById(R.id.id_my_image_view);
        // Sets the picture by a file path under the external directory instead of through the zip
        // list.
        view.setImage(CommonFunction.getExternalDirectory(preview) + "/SecurityBrowser/picture.png");
        assertEquals(48, shown(preview).getWidth());
        // Two draws in a row must give the same horizontal offset, so a picture narrower than the
        // landscape view is not shifted by drawing.
        assertEquals(drawnX(view), drawnX(view), 0f);
    }

    @Test
    public void passwordZipAsksUntilTheRightPasswordThenOpensTheChosenText() {
        imageView preview = preview("secret.zip", "application/zip");
        AlertDialog ask = dialogShowing(preview.getString(R.string.ZIP_FILE_MESSAGE));
        // An empty password is refused, and the question comes back in a new dialog.
        answer(ask, "", AlertDialog.BUTTON_POSITIVE);
        AlertDialog again = dialogShowing(preview.getString(R.string.ZIP_FILE_MESSAGE));
        // A different dialog object, not the first one left open.
        assertNotSame(ask, again);
        answer(again, "wrong-pass", AlertDialog.BUTTON_POSITIVE);
        // After a wrong password, the error dialog takes the next try, and the right password
        // opens the entry list.
        answer(dialogShowing(preview.getString(R.string.ERROR_ZIP_FILE)), "zip-pass", AlertDialog.BUTTON_POSITIVE);
        choose(dialogShowing("ZipFile"), "/readme.txt");
        assertEquals("Archive made by the stand-in server.\n", text(preview));
    }

    @Test
    public void passwordZipListsAFileWhoseNameHoldsAnotherListedName() throws Exception {
        PassWordZip zip = new PassWordZip(RuntimeEnvironment.getApplication());
        // Gives the instance empty lists for the private listZipFiles method to fill.
        ReflectionHelpers.setField(zip, "ZipName", new ArrayList<String>());
        ReflectionHelpers.setField(zip, "ZipFullName", new ArrayList<String>());
        // "data.txt" ends with "a.txt", so the second name contains the first.
        for (String name : List.of("a.txt", "data.txt")) {   // two folders of the extracted zip, listed in turn
            File dir = Files.createTempDirectory("zip").toFile();
            Files.write(new File(dir, name).toPath(), new byte[1]);
            ReflectionHelpers.callInstanceMethod(zip, "listZipFiles",
                    ClassParameter.from(File.class, dir), ClassParameter.from(String.class, "d"));
        }
        // Each file must appear once with the "d/" prefix, in the order its folder was listed,
        // even though one name contains the other.
        assertEquals(List.of("d/a.txt", "d/data.txt"), zip.getZipName());
    }

    @Test
    public void previewForbiddenByPolicyShowsItsMessage() {
        Account a = PageTest.account("nopreview@example.com");
        // An empty value for the attachment-preview policy key makes the browser refuse to
        // preview.
        a.policy.put("is_available_attachfile_preview", "");
        signIn(a);
        // Fires the download directly instead of through preview(), because no imageView is
        // expected to start.
        shadowOf(page).getDownloadListener().onDownloadStart(FILES + "image.png", "", "", "image/png", 0);
        dialogShowing(browser.getString(R.string.FILE_SHOW_MESSAGE));
        // Only the refusal message shows, and no activity is started.
        assertNull(shadowOf(browser).getNextStartedActivity());
    }

    @Test
    public void otherFilesGoToDownloadManagerAndOpenWhenDone() throws Exception {
        // the user's answer to the storage permission request (the host's part)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        imageView preview = preview("data.bin", "application/octet-stream");
        DownloadManager manager = (DownloadManager) preview.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = Shadow.extract(manager);
        // The octet-stream file is not previewed. Exactly one request reaches DownloadManager.
        assertEquals(1, shadow.getRequestCount());
        // Reads the activity's private request field so its shadow can show the URI, title and
        // destination.
        DownloadManager.Request request = ReflectionHelpers.getField(preview, "request");
        ShadowDownloadManager.ShadowRequest r = Shadow.extract(request);
        assertEquals(FILES + "data.bin", r.getUri().toString());
        assertEquals("data.bin", r.getTitle().toString());
        // the system's download: the served file lands where the request asked
        File target = new File(r.getDestination().getPath());
        target.getParentFile().mkdirs();
        try (InputStream in = new URL(FILES + "data.bin").openStream()) {
            Files.write(target.toPath(), in.readAllBytes());
        }
        // Marks the shadowed download as done, so the completion handling sees a successful
        // download.
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        preview.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, r.getId()));
        // Runs the main looper so the broadcast is delivered and handled before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent open = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/octet-stream", open.getType());
        // The file is opened through a content URI, with the download's MIME type, and the preview
        // then finishes.
        assertEquals("content", open.getData().getScheme());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void downloadIsStartedOnceWhenThePreviewComesBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        imageView preview = preview("data.bin", "application/octet-stream");
        // A pause and resume of the preview must not enqueue a second download.
        controller.pause().resume();
        ShadowDownloadManager shadow = Shadow.extract(preview.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, shadow.getRequestCount());
        controller.destroy();
        // After destroy, no receiver for DOWNLOAD_COMPLETE may stay registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }

    /** The download the page starts, as the WebView reports it, and the preview screen it opens. */
    private imageView preview(String name, String mimetype) {
        // Signs in only on the first call, so later previews in one test reuse the browser and
        // page.
        if (browser == null) {
            signIn(PageTest.account("downloads@example.com"));
        }
        String ua = page.getSettings().getUserAgentString();
        // Passes the page's own user agent and an attachment disposition naming the file, as the
        // WebView reports a download.
        shadowOf(page).getDownloadListener().onDownloadStart(FILES + name, ua, "attachment; filename=\"" + name + "\"", mimetype, 0);
        Intent intent = TestSupport.started(browser, imageView.class);
        // Keeps the controller so tests can drive this preview's lifecycle later.
        return (controller = Robolectric.buildActivity(imageView.class, intent).setup()).get();
    }

    /** Signs in as the account and opens the shared files page, where the downloads start. */
    private void signIn(Account a) {
        // Replaces both browser and page. A test that needs another account signs in before
        // calling preview().
        browser = PageTest.signIn(a);
        page = PageTest.open(browser, FILES);
    }

    private static Bitmap shown(imageView preview) {
        CustomImageView view = preview.findViewById(R.id.id_my_image_view);
        // Requires a BitmapDrawable in the view; any other drawable fails the cast.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Draws the view and gives where its picture's left edge went. */
    private static float drawnX(CustomImageView view) {
        // Draws into an off-screen bitmap of the view's size, then reads the image matrix's x
        // translation. A view of zero width or height makes createBitmap throw.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }

    /** Picks the entry in the zip's list and presses OK. */
    private static void choose(AlertDialog list, String entry) {
        ListView items = list.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their string form, which for zip entries starts with a slash.
            if (entry.equals(items.getItemAtPosition(i).toString())) {
                // Selects the item first, then presses OK to open it. An entry that is not listed
                // falls through to the AssertionError.
                items.performItemClick(null, i, i);
                answer(list, null, AlertDialog.BUTTON_POSITIVE);
                return;
            }
        }
        throw new AssertionError(entry + " is not listed");
    }

    /** What the text screen the preview started shows. */
    private static String text(imageView preview) {
        // Takes the TextViewActivity intent the preview started, builds that screen from it, and
        // returns the text of its first TextView.
        Intent intent = TestSupport.started(preview, TextViewActivity.class);
        TextViewActivity screen = Robolectric.buildActivity(TextViewActivity.class, intent).setup().get();
        return TestSupport.find(screen.getWindow().getDecorView(), TextView.class).getText().toString();
    }
}
