package jp.calrarel;

import static jp.calrarel.BrowserTest.account;
import static jp.calrarel.BrowserTest.signIn;
import static jp.calrarel.BrowserTest.tab;
import static jp.calrarel.BrowserTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.calrarel.CSI.BundleContents;
import jp.calrarel.FAVO.Favorite;
import jp.calrarel.FAVO.FavoriteAddView;
import jp.calrarel.FAVO.FavoriteFolderActivity;
import jp.calrarel.FAVO.FavoriteListView;
import jp.calrarel.FAVO.FavoriteShareActivity;
import jp.calrarel.SSO.MyDBHelper;
import jp.calrarel.SSO.R;
import jp.calrarel.WEB.BrowserAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import standin.Account;
import standin.StandInServer;

/** Bookmarks of the in-app browser (personal ones per account, shared ones from the policy). */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {
    private static final String FILES = StandInServer.BASE + "files/";

    @Test
    public void addingTheCurrentPageRefusesEmptyFieldsAndSavesForTheAccount() {
        BrowserAct browser = signIn(account()).get();
        // Passing the title through the tab's WebChromeClient is what lets the add form prefill
        // it.
        shadowOf(tab(browser)).getWebChromeClient().onReceivedTitle(tab(browser), "Sign-in page");
        browser.onOptionsItemSelected(new RoboMenuItem(BrowserAct.MENU_ADD_BOOKMARK));
        Activity form = open(browser, FavoriteAddView.class);
        assertEquals("Sign-in page", field(form, R.id.TitleEditText).getText().toString());
        // The first tab loads BundleContents.SSODEVICE after sign-in, so that address becomes the
        // prefilled URL.
        assertEquals(BundleContents.SSODEVICE, field(form, R.id.UrlEditText).getText().toString());
        field(form, R.id.TitleEditText).setText("");
        form.findViewById(R.id.favoriteadd_save_button).performClick();
        // An empty title is refused with the ERROR_FAVORITE message, the form stays open and
        // nothing is stored.
        TestSupport.answer(TestSupport.dialogShowing(text(R.string.ERROR_FAVORITE)), null, AlertDialog.BUTTON_POSITIVE);
        assertFalse(form.isFinishing());
        assertEquals(List.of(), titles());
        field(form, R.id.TitleEditText).setText("Sign in");
        form.findViewById(R.id.favoriteadd_save_button).performClick();
        assertTrue(form.isFinishing());
        assertEquals(List.of("Sign in"), titles());
        // The saved row keeps the URL that was prefilled, because only the title was edited.
        assertEquals(BundleContents.SSODEVICE, stored().get(0).getUrl());
    }

    @Test
    public void sharedBookmarkFromThePolicyOpensInTheCurrentTab() {
        ActivityController<BrowserAct> browser = signIn(account());
        browser.get().onOptionsItemSelected(new RoboMenuItem(BrowserAct.MENU_BOOKMARKS));
        ActivityController<FavoriteFolderActivity> folder = Robolectric.buildActivity(FavoriteFolderActivity.class,
            TestSupport.started(browser.get(), FavoriteFolderActivity.class)).setup();
        // Shared bookmarks come first in the folder list and personal ones second; the click
        // helpers use positions 0 and 1 for them.
        assertEquals(List.of(text(R.string.FAVORITE_SHARE_BOOKMARK), text(R.string.FAVORITE_PERSONAL_BOOKMARK)), rows(folder.get(), R.id.FavoriteFolderListView));
        click(folder.get(), R.id.FavoriteFolderListView, 0);
        Activity shared = open(folder.get(), FavoriteShareActivity.class);
        assertEquals(List.of("Shared files"), rows(shared, R.id.FavoriteListView));
        click(shared, R.id.FavoriteListView, 0);
        // Picking a shared bookmark finishes its list; resuming the folder screen then finishes
        // that screen too.
        assertTrue(shared.isFinishing());
        folder.pause().resume();
        assertTrue(folder.get().isFinishing());
        browser.pause().resume();
        // The browser loads the picked URL into the current tab when it is resumed.
        assertEquals(FILES, shadowOf(tab(browser.get())).getLastLoadedUrl());
    }

    @Test
    public void policyForbiddingPersonalBookmarksLeavesOnlyTheSharedOnes() {
        // With this policy value the menu has no add-bookmark item and the folder list drops the
        // personal entry.
        BrowserAct browser = signIn(account("is_forbidden_personal_bookmark", "FORBIDDEN")).get();
        assertNull(BrowserTest.menu(browser).findItem(BrowserAct.MENU_ADD_BOOKMARK));
        browser.onOptionsItemSelected(new RoboMenuItem(BrowserAct.MENU_BOOKMARKS));
        Activity folder = open(browser, FavoriteFolderActivity.class);
        assertEquals(List.of(text(R.string.FAVORITE_SHARE_BOOKMARK)), rows(folder, R.id.FavoriteFolderListView));
    }

    @Test
    public void personalBookmarkOpensInTheCurrentTab() {
        ActivityController<BrowserAct> browser = signIn(account());
        // The bookmark is written directly for the signed-in account, without going through the
        // add screen.
        save("Files", FILES);
        ActivityController<FavoriteListView> list = personalList(browser.get());
        // A personal row reads its title and URL joined by a newline.
        assertEquals(List.of("Files\n" + FILES), rows(list.get(), R.id.FavoriteListView));
        click(list.get(), R.id.FavoriteListView, 0);
        assertTrue(list.get().isFinishing());
        browser.pause().resume();
        assertEquals(FILES, shadowOf(tab(browser.get())).getLastLoadedUrl());
    }

    @Test
    public void longPressEditsOrDeletesThePersonalBookmark() {
        BrowserAct browser = signIn(account()).get();
        save("Files", FILES);
        save("Sample", FILES + "sample.txt");
        ActivityController<FavoriteListView> list = personalList(browser);
        // Row 1 is "Sample"; item 1 of the long-press menu edits it.
        longPress(list.get(), 1, 1);   // Edit
        Activity form = open(list.get(), FavoriteAddView.class);
        // An edit form labels its button with DIALOG_BUTTON_SAVE.
        assertEquals(text(R.string.DIALOG_BUTTON_SAVE), ((Button) form.findViewById(R.id.favoriteadd_save_button)).getText().toString());
        field(form, R.id.TitleEditText).setText("Sample text");
        form.findViewById(R.id.favoriteadd_save_button).performClick();
        assertEquals(List.of("Files", "Sample text"), titles());
        // The list is reloaded so that it shows the edited title before row 0 is deleted.
        list.pause().resume();
        longPress(list.get(), 0, 2);   // Delete
        // Deleting asks first; after the positive answer a completion message shows.
        TestSupport.answer(TestSupport.dialogShowing(text(R.string.FAVORITE_DELETE_MESSAGE)), null, AlertDialog.BUTTON_POSITIVE);
        TestSupport.dialogShowing(text(R.string.FAVORITE_DELETE_COMPLETE_MESSAGE));
        assertEquals(List.of("Sample text"), titles());
        assertEquals(List.of("Sample text\n" + FILES + "sample.txt"), rows(list.get(), R.id.FavoriteListView));
    }

    @Test
    public void newBookmarkFromTheMenuOrTheLongPressDialogStartsAnEmptyForm() {
        BrowserAct browser = signIn(account()).get();
        save("Files", FILES);
        FavoriteListView list = personalList(browser).get();
        list.onOptionsItemSelected(new RoboMenuItem(FavoriteListView.MENU_NEW));
        Activity form = open(list, FavoriteAddView.class);
        assertEquals("", field(form, R.id.TitleEditText).getText().toString());
        // Item 0 opens an empty form even though it is chosen on an existing row.
        longPress(list, 0, 0);   // New
        form = open(list, FavoriteAddView.class);
        assertEquals("", field(form, R.id.UrlEditText).getText().toString());
        field(form, R.id.TitleEditText).setText("Sample");
        field(form, R.id.UrlEditText).setText(FILES + "sample.txt");
        form.findViewById(R.id.favoriteadd_save_button).performClick();
        assertEquals(List.of("Files", "Sample"), titles());
    }

    @Test
    public void personalBookmarksBelongToTheirAccountAndStayForItsNextSignIn() {
        Account first = account();
        BrowserAct browser = signIn(first).get();
        browser.onOptionsItemSelected(new RoboMenuItem(BrowserAct.MENU_ADD_BOOKMARK));
        // Saving the add form unedited stores the new-tab title and the SSO address, which the
        // next line spells out.
        open(browser, FavoriteAddView.class).findViewById(R.id.favoriteadd_save_button).performClick();
        String saved = text(R.string.BROWSER_MENU_NEW_TAB) + "\n" + BundleContents.SSODEVICE;
        // A second, new account signed in on the same device sees no personal bookmarks.
        assertEquals(List.of(), rows(personalList(signIn(account()).get()).get(), R.id.FavoriteListView));
        // Making the first account the default again means its next sign-in sees the bookmark it
        // saved.
        BrowserTest.use(first);
        assertEquals(List.of(saved), rows(personalList(signIn(first).get()).get(), R.id.FavoriteListView));
    }

    private static ActivityController<FavoriteListView> personalList(BrowserAct browser) {
        browser.onOptionsItemSelected(new RoboMenuItem(BrowserAct.MENU_BOOKMARKS));
        Activity folder = open(browser, FavoriteFolderActivity.class);
        // Row 1 of the folder list is the personal bookmarks.
        click(folder, R.id.FavoriteFolderListView, 1);
        return Robolectric.buildActivity(FavoriteListView.class, TestSupport.started(folder, FavoriteListView.class)).setup();
    }

    /** Long-presses the row and picks an item of the bookmark menu (0 new, 1 edit, 2 delete). */
    private static void longPress(Activity list, int row, int item) {
        ListView view = list.findViewById(R.id.FavoriteListView);
        // The listener is called directly with a null view; only the position matters for the menu
        // that follows.
        view.getOnItemLongClickListener().onItemLongClick(view, null, row, row);
        AlertDialog menu = TestSupport.dialogShowing(text(R.string.FAVORITE_MENU));
        // Items 0, 1 and 2 of the bookmark menu are new, edit and delete.
        shadowOf(menu).clickOnItem(item);
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, TestSupport.started(from, type)).setup().get();
    }

    private static void click(Activity activity, int list, int row) {
        ListView view = activity.findViewById(list);
        // A real row view is passed because the list's click handling may read the row's views.
        view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
    }

    private static List<String> rows(Activity activity, int list) {
        ListView view = activity.findViewById(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // The row's texts are joined by TestSupport.texts and trimmed, which gives
            // "title\nurl" for a personal row.
            rows.add(TestSupport.texts(view.getAdapter().getView(i, null, view)).trim());
        }
        return rows;
    }

    private static EditText field(Activity form, int id) {
        return form.findViewById(id);
    }

    /** Saves a bookmark for the signed-in account as the add screen does. */
    private static void save(String title, String url) {
        Favorite favorite = new Favorite();
        favorite.setTitle(title);
        favorite.setUrl(url);
        // This insert goes straight to the database, so no screen takes part.
        helper().insert(favorite);
    }

    private static List<Favorite> stored() {
        return helper().selectAll();
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Favorite favorite : stored()) {
            titles.add(favorite.getTitle());
        }
        return titles;
    }

    private static MyDBHelper helper() {
        // The helper is built anew on each call, so it uses the value BundleContents.USERPOSITION
        // holds at that moment.
        return new MyDBHelper(RuntimeEnvironment.getApplication(), "NEW", BundleContents.USERPOSITION);
    }
}
