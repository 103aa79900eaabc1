/*
 * Robolectric tests that reach AccountListActivity from the login screen's menu and
 * AccountActivity from a list row. They fill the form, then check both the list rows and the
 * stored accounts read through Userdb. The list controller kept in `list` and the last form intent
 * kept in `formIntent` are shared state. openList must therefore run before rows, openRow or save,
 * and openRow before save or the delete relay. Each save closes the form and the list, so a test
 * opens the list again before it reads rows.
 */
package jp.calrarel;

import static jp.calrarel.TestSupport.addAccount;
import static jp.calrarel.TestSupport.answer;
import static jp.calrarel.TestSupport.dialogShowing;
import static jp.calrarel.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.List;

import jp.calrarel.SSO.AccountActivity;
import jp.calrarel.SSO.AccountListActivity;
import jp.calrarel.SSO.R;
import jp.calrarel.SSO.db.UserInformation;
import jp.calrarel.SSO.db.Userdb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The account list and the account form, reached from the login screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Suffix on the default account's row, so the default row reads "address\n(Default account)".
     */
    private static final String DEFAULT = "\n(Default account)";
    /**
     * Label of the row that opens an empty form; it is always the last row.
     */
    private static final String ADD = "Add an account";

    /**
     * Set by openList and read by rows, openRow and save.
     */
    private ActivityController<AccountListActivity> list;
    /**
     * The intent the list started for the form; save and the delete test pass it back to
     * receiveResult.
     */
    private Intent formIntent;

    @Test
    public void addRowOpensAWholeEmptyFormAlsoWithNoAccountYetAndTheLoginScreenShowsTheDefault() {
        Activity main = StartApp.launch();
        openList(main);
        // With no accounts stored, the add row is the only row, at position 0.
        assertEquals(List.of(ADD), rows());
        AccountActivity form = openRow(0);
        assertNewForm(form);
        save(form, "first@example.com", "", "", "pw1", true);
        openList(main);
        assertEquals(List.of("first@example.com" + DEFAULT, ADD), rows());
        // With one account, the add row has moved to position 1.
        form = openRow(1);
        assertNewForm(form);
        save(form, "second@example.com", "", "", "pw2", false);
        openList(main);
        assertEquals(List.of("first@example.com" + DEFAULT, "second@example.com", ADD), rows());
        // The login screen rereads the default account only when it is paused and resumed.
        resume(main);
        assertEquals("first@example.com", text(main, R.id.a1_textMailAddress));
        assertTrue(main.findViewById(R.id.a1_btnLogin).isEnabled());
    }

    @Test
    public void editingAnAccountSavesItAndMakingItDefaultMovesTheMarkAndTheLoginScreen() {
        addAccount("a@example.com", "pw1", true);
        addAccount("b@example.com", "pw2", false);
        Activity main = StartApp.launch();
        assertEquals("a@example.com", text(main, R.id.a1_textMailAddress));
        openList(main);
        AccountActivity form = openRow(1);
        assertEquals("b@example.com", text(form, R.id.editMailAddress));
        assertEquals("pw2", text(form, R.id.editPassWord));
        assertEquals("Save", text(form, R.id.btnRegist));
        assertEquals(View.VISIBLE, form.findViewById(R.id.btnDelete).getVisibility());
        // button1 opens the connection-kind dialog and shows the chosen kind afterwards.
        form.findViewById(R.id.button1).performClick();
        AlertDialog kinds = dialogShowing("Connection");
        // Position 1 of the list becomes the connection kind; b.getConnect() later reads back 1.
        kinds.getListView().performItemClick(null, 1, 1);
        answer(kinds, null, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Calrarel (free)", text(form, R.id.button1));
        // The password field is passed through unchanged, so the stored password must stay "pw2".
        save(form, "b2@example.com", "", "", text(form, R.id.editPassWord), true);
        openList(main);
        // Ticking default on b2 takes the mark off a, because only one row carries DEFAULT.
        assertEquals(List.of("a@example.com", "b2@example.com" + DEFAULT, ADD), rows());
        UserInformation b = accounts().get(1);
        assertEquals(1, b.getConnect());
        assertEquals("pw2", b.getEncryptionPassword());
        resume(main);
        assertEquals("b2@example.com", text(main, R.id.a1_textMailAddress));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheAccountAndTheListStaysOpen() {
        addAccount("a@example.com", "pw1", true);
        addAccount("b@example.com", "pw2", false);
        openList(StartApp.launch());
        AccountActivity form = openRow(1);
        form.findViewById(R.id.btnDelete).performClick();
        // The negative answer leaves both accounts and keeps the form open.
        answer(dialogShowing("Delete this account?"), null, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, accounts().size());
        assertFalse(form.isFinishing());
        form.findViewById(R.id.btnDelete).performClick();
        answer(dialogShowing("Delete this account?"), null, AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        // The form's result is passed to the list by hand, because the two activities are built
        // apart; save does the same.
        shadowOf(list.get()).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // Unlike a save, a delete leaves the list open.
        assertFalse(list.get().isFinishing());
        // Pausing and resuming the list makes it reload its rows from the database.
        list.pause().resume();
        assertEquals(List.of("a@example.com" + DEFAULT, ADD), rows());
    }

    @Test
    public void theFormShowsItsRuleMessagesSavesNothingThenAcceptsAnEmployeeIdWithAClientCertificate() {
        addAccount("a@example.com", "pw1", true);
        openList(StartApp.launch());
        // Row 0 here is the existing default account a, not an empty form, because one account is
        // listed before the add row.
        AccountActivity form = openRow(0);
        refused(form, "", "", "", "pw", "Enter a mail address, or an employee ID and a domain.");
        refused(form, "", "emp1", "", "pw", "Enter a domain.");
        refused(form, "", "emp1", "../x", "pw", "The domain may contain only letters, digits, dots, hyphens and underscores.");
        refused(form, "", "emp/1", "example.com", "pw", "The employee ID may contain only letters, digits, dots, hyphens and underscores.");
        refused(form, "c@example.com", "emp1", "", "pw", "Enter either a mail address or an employee ID, not both.");
        refused(form, "c@example.com", "", "example.com", "pw", "Enter either a mail address or a domain, not both.");
        refused(form, "c.example.com", "", "", "pw", "The mail address is not valid.");
        refused(form, "c@example/com", "", "", "pw", "The mail address is not valid.");
        refused(form, "c@example.com", "", "", "", "Enter a password.");
        // This form edits the only account, which is the default, so unticking default is refused.
        refused(form, "c@example.com", "", "", "pw", "One account must be the default account.");
        // After all the refusals, account a is stored unchanged and still default.
        UserInformation a = accounts().get(0);
        assertEquals("a@example.com", a.getAddress());
        assertEquals(1, a.getCheack());
        ((CheckBox) form.findViewById(R.id.checkclient)).setChecked(true);
        save(form, "", "emp1", "example.com", "", true);
        a = accounts().get(0);
        assertEquals("emp1", a.getEmployeeid());
        assertEquals(1, a.getClientCheack());
    }

    @Test
    public void rowsCarryTheLastAccountsNumberAndClosingTheConnectionListUntouchedKeepsTheStoredOne() {
        addAccount("a@example.com", "pw1", true);
        addAccount("b@example.com", "pw2", false);
        UserInformation b = accounts().get(1);
        // The update is given the row's number as its id, as BrowserTest.use does, so it writes
        // back to the same row.
        b.setId(b.getNumber());
        b.setConnect(2);
        Userdb db = new Userdb(RuntimeEnvironment.getApplication());
        db.update(b);
        db.close();
        openList(StartApp.launch());
        AccountActivity form = openRow(1);
        // The list passes the row's account number to the form as "LastUserNumber"; 0 is returned
        // only when the extra is absent.
        assertEquals(b.getNumber(), formIntent.getIntExtra("LastUserNumber", 0));
        // Connection kind 2, stored directly above, shows as "KDDI".
        assertEquals("KDDI", text(form, R.id.button1));
        form.findViewById(R.id.button1).performClick();
        // Confirming the dialog without picking an item keeps the stored kind.
        answer(dialogShowing("Connection"), null, AlertDialog.BUTTON_POSITIVE);
        assertEquals("KDDI", text(form, R.id.button1));
        save(form, "b@example.com", "", "", "pw2", false);
        assertEquals(2, accounts().get(1).getConnect());
    }

    @Test
    public void anAccountPutInABundleIsReadBack() {
        UserInformation a = addAccount("a@example.com", "pw1", true);
        Bundle bundle = new Bundle();
        bundle.putParcelable("user", a);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // The position is rewound to 0 so that reading starts at the bundle just written.
        parcel.setDataPosition(0);
        // The class loader is needed so that the bundle can build UserInformation objects when it
        // unparcels.
        UserInformation back = parcel.readBundle(UserInformation.class.getClassLoader()).getParcelable("user");
        assertEquals("a@example.com", back.getAddress());
        assertEquals(a.getPassword(), back.getPassword());
        assertEquals(1, back.getCheack());
    }

    /** The login screen's menu opens the list (a save closes it, so each visit opens it anew). */
    private void openList(Activity main) {
        shadowOf(main).clickMenuItem(R.id.a1_menu_account_list);
        // The list is built from the intent the menu click started and replaces the previous
        // controller in `list`.
        list = Robolectric.buildActivity(AccountListActivity.class, started(main, AccountListActivity.class)).setup();
    }

    private List<String> rows() {
        ListView view = list.get().findViewById(R.id.ListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Rows are compared by the adapter item's string value, which is the address plus
            // DEFAULT for the default account.
            rows.add(String.valueOf(view.getAdapter().getItem(i)));
        }
        return rows;
    }

    private AccountActivity openRow(int row) {
        ((ListView) list.get().findViewById(R.id.ListView)).performItemClick(null, row, row);
        formIntent = started(list.get(), AccountActivity.class);
        // The form intent is recorded before the form is built so that save can hand the result
        // back to the list.
        return Robolectric.buildActivity(AccountActivity.class, formIntent).setup().get();
    }

    /**
     * An empty form hides the delete button and starts with the standard connection kind and empty
     * fields.
     */
    private static void assertNewForm(AccountActivity form) {
        assertEquals(View.GONE, form.findViewById(R.id.btnDelete).getVisibility());
        assertEquals("Calrarel (standard)", text(form, R.id.button1));
        assertEquals("", text(form, R.id.editMailAddress));
        assertEquals("", text(form, R.id.editPassWord));
    }

    private static void fill(AccountActivity form, String mail, String employee, String domain, String password, boolean isDefault) {
        ((EditText) form.findViewById(R.id.editMailAddress)).setText(mail);
        ((EditText) form.findViewById(R.id.editEmployeeID)).setText(employee);
        ((EditText) form.findViewById(R.id.editDomain)).setText(domain);
        ((EditText) form.findViewById(R.id.editPassWord)).setText(password);
        ((CheckBox) form.findViewById(R.id.checkDefault)).setChecked(isDefault);
        // The form has to be filled before this click, because the click checks the fields and
        // then saves or shows a rule message.
        form.findViewById(R.id.btnRegist).performClick();
    }

    /** Fills and saves the form; the save closes the form and, with RESULT_OK, the list. */
    private void save(AccountActivity form, String mail, String employee, String domain, String password, boolean isDefault) {
        fill(form, mail, employee, domain, password, isDefault);
        // The assertion messages tell which of the two activities failed to close.
        assertTrue("the form closes", form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Passing RESULT_OK to the list is what makes the list finish as well.
        shadowOf(list.get()).receiveResult(formIntent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertTrue("the list closes", list.get().isFinishing());
    }

    /** Presses save with default unticked; the message shows and is closed, and the form stays open. */
    private static void refused(AccountActivity form, String mail, String employee, String domain, String password, String message) {
        // Default stays unticked, so in the last refused case the form edits the only default
        // account and the "one account must be the default" rule applies.
        fill(form, mail, employee, domain, password, false);
        // dialogShowing fails unless a dialog with exactly this message is showing; the positive
        // answer dismisses it.
        answer(dialogShowing(message), null, AlertDialog.BUTTON_POSITIVE);
        assertFalse(message, form.isFinishing());
    }

    private static List<UserInformation> accounts() {
        Userdb db = new Userdb(RuntimeEnvironment.getApplication());
        // Each call opens and closes its own Userdb, so it reads what the activities have
        // committed so far.
        List<UserInformation> all = db.selectAll(RuntimeEnvironment.getApplication());
        db.close();
        return all;
    }

    /** Back on the login screen after the account screens close. */
    private static void resume(Activity main) {
        // Pause and then resume through the instrumentation, so that the login screen rereads the
        // default account as it does on a device.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
