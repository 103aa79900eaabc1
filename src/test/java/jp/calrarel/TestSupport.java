/*
 * Helpers the Robolectric tests share: they start the StandInServer, save accounts into the app's
 * database, and step the main looper while the app's worker threads talk to the server. waitFor
 * underlies the rest: started and dialogShowing poll through it, and each round idles the main
 * looper so that results the workers posted get run. answer then types into and clicks a dialog
 * found this way. texts and find walk a view tree depth first, the view itself before its
 * children.
 */
package jp.calrarel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import jp.calrarel.SSO.PassEncryption;
import jp.calrarel.SSO.db.UserInformation;
import jp.calrarel.SSO.db.Userdb;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** What the tests share: the stand-in server, accounts, waiting for the app's worker threads, dialogs. */
final class TestSupport {
    private TestSupport() {
    }

    static StandInServer server() {
        return StandInServer.start();
    }

    /** Saves an account as the account screen does (its password through PassEncryption). */
    static UserInformation addAccount(String mail, String password, boolean isDefault) {
        Context context = RuntimeEnvironment.getApplication();
        Userdb db = new Userdb(context);
        UserInformation user = new UserInformation(context);
        user.setAddress(mail);
        user.setPasscheack("".equals(password) ? 1 : 0);
        user.setCheack(isDefault ? 1 : 0);
        user.setCheackChange(true);
        // The database stays open until PassNewEncrypt has used it, and is closed only afterwards.
        new PassEncryption(context).PassNewEncrypt(password, user, db, true);
        db.close();
        return user;
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the server. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline uses the real clock, 30 seconds from now. A condition that already holds
        // returns after one idle, with no sleep.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which also ends the loop.
                fail("timed out waiting for " + what);
            }
            try {
                // With 50 ms between rounds, the loop makes at most about 600 rounds before the
                // deadline.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The next activity the given one starts of that class (other starts, such as permission requests, are passed over). */
    static Intent started(Activity activity, Class<? extends Activity> type) {
        // A one-element array, because the lambda can capture only effectively final locals.
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            // Each poll takes intents off the started-activity queue. Any intent of another class
            // is dropped for good, so a later call cannot see it.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The dialog on top, once one whose texts contain the given text shows. */
    static AlertDialog dialogShowing(String text) {
        waitFor("a dialog showing \"" + text + "\"", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked, so an older dialog that holds the text never
            // matches.
            return d instanceof AlertDialog && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
        });
        // This gives the dialog the condition saw, unless another one was shown after it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the dialog's text field and presses its button (AlertDialog.BUTTON_*). */
    static void answer(AlertDialog dialog, String input, int button) {
        // With null input nothing is typed, for dialogs that only have buttons.
        if (input != null) {
            EditText field = find(dialog.getWindow().getDecorView(), EditText.class);
            assertNotNull("the dialog has a text field", field);
            field.setText(input);
        }
        // getButton gives null for a button the dialog lacks, and performClick then throws a
        // NullPointerException.
        Button b = dialog.getButton(button);
        b.performClick();
        // Idling runs the work the click posted to the main looper before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each TextView adds its text and a '\n', in depth-first order. Buttons and EditTexts count as
     * TextViews, and hidden views count too. A title "Error" above a message "Bad" gives
     * "Error\nBad\n".
     */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Gives the first match in pre-order, or null when no view matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
