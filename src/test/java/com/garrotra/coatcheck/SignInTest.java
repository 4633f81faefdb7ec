/*
 * Checks sign-in and free tickets against the test server. The ticket tests check saved
 * preferences and receipt texts, and the sign-in test checks the field errors and the snackbar. A
 * free ticket prints once and then prompts for a second copy, and receipts() accumulates every
 * print within a test, so receipt counts and indices follow the order of actions.
 */
package com.garrotra.coatcheck;

import static com.garrotra.coatcheck.AppTestSupport.click;
import static com.garrotra.coatcheck.AppTestSupport.freeTicket;
import static com.garrotra.coatcheck.AppTestSupport.launch;
import static com.garrotra.coatcheck.AppTestSupport.receipts;
import static com.garrotra.coatcheck.AppTestSupport.serverAnswers;
import static com.garrotra.coatcheck.AppTestSupport.signIn;
import static com.garrotra.coatcheck.AppTestSupport.type;
import static com.garrotra.coatcheck.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garrotra.coatcheck.activities.MainActivity;
import com.garrotra.coatcheck.storageutils.MyPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signsInAndPrintsAFreeTicketTwice() {
        MainActivity activity = signIn("device-free");
        MyPreferences preferences = MyApp.getInstance().getMyPreferences();
        // Sign-in saves the merchant, business "10" and a device registration whose id, like
        // getAndroidDeviceId, is the name passed to signIn.
        assertEquals("cloakroom", preferences.getLoggedInMerchant().username);
        assertEquals("10", preferences.getBusinessId());
        assertEquals("device-free", preferences.getDeviceRegistration().device_id);
        assertEquals("device-free", preferences.getAndroidDeviceId());

        freeTicket(activity);

        List<String> receipts = receipts();
        assertEquals(2, receipts.size());
        // Two equal receipts are the free ticket and its second copy.
        assertEquals(receipts.get(0), receipts.get(1));
        assertTrue(receipts.get(0).contains("Riverside Hall Cloakroom"));
        assertTrue(receipts.get(0).contains("Receipt Date:-"));
        Matcher number = Pattern.compile("Ticket No:- (\\d+)").matcher(receipts.get(0));
        assertTrue(number.find());
        // the server's number: this business's tickets so far
        freeTicket(activity);
        // The second ticket's copies are receipts 2 and 3, so index 2 holds its number.
        Matcher next = Pattern.compile("Ticket No:- (\\d+)").matcher(receipts().get(2));
        assertTrue(next.find());
        // The second ticket's number is exactly one more than the first's.
        assertEquals(Integer.parseInt(number.group(1)) + 1, Integer.parseInt(next.group(1)));
    }

    @Test
    public void freeTicketSecondCopyCanBeDeclinedAndAnUnreadableRefusalEndsTheWait() {
        MainActivity activity = signIn("device-free-errors");
        click(activity, R.id.txtNewTicket);
        click(activity, R.id.rdFree);
        // Waiting for the first print means the latest dialog is the second-copy prompt.
        waitFor(() -> receipts().size() == 1);
        AlertDialog copy = (AlertDialog) ShadowDialog.getLatestDialog();
        Button cancel = copy.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // Its negative button closes the prompt without printing, so the count stays at 1.
        cancel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(copy.isShowing());
        assertEquals(1, receipts().size());

        // A 400 answer with an HTML body for ticket creation shows "Unknown Error" in a snackbar.
        // The latest dialog is closed and no new receipt appears.
        serverAnswers("coat_ticket/create", 400, "<html><body>Bad Request</body></html>");
        click(activity, R.id.txtNewTicket);
        click(activity, R.id.rdFree);
        TextView snackbar = waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text));
        assertEquals("Unknown Error", snackbar.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, receipts().size());
    }

    @Test
    public void signInRefusesEmptyFieldsAndAWrongPassword() {
        // launch opens the app without signing in, so the sign-in form is shown.
        MainActivity activity = launch("device-sign-in");
        EditText username = activity.findViewById(R.id.etUsername);
        EditText password = activity.findViewById(R.id.etPassword);

        // Empty fields are checked in order: the username first, then the password only once a
        // username is present.
        click(activity, R.id.btnSignIn);
        assertEquals("Please enter username", username.getError().toString());

        type(activity, R.id.etUsername, "cloakroom");
        click(activity, R.id.btnSignIn);
        assertEquals("Please enter password", password.getError().toString());

        type(activity, R.id.etPassword, "wrong");
        click(activity, R.id.btnSignIn);
        TextView snackbar = waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text));
        assertEquals("Invalid username or password", snackbar.getText().toString());
        // A wrong password shows a snackbar and saves no merchant.
        assertNull(MyApp.getInstance().getMyPreferences().getLoggedInMerchant());
    }
}
