/*
 * Drives the signed-in app through paid tickets under Robolectric and checks each outcome in up to
 * three places: the payment intents the test server recorded, the receipt texts returned by
 * receipts(), and saved preferences. Each test signs in under its own device name and then uses
 * the AppTestSupport helpers to enter an amount, pick a payment method and wait on the UI. A
 * failed payment is checked through the payment dialog's message and an empty receipt list. Some
 * tests also advance the main looper clock, grant permissions or intercept the process exit to
 * reach the timed and restart paths.
 */
package com.garrotra.coatcheck;

import static com.garrotra.coatcheck.AppTestSupport.SERVER;
import static com.garrotra.coatcheck.AppTestSupport.allowBluetooth;
import static com.garrotra.coatcheck.AppTestSupport.click;
import static com.garrotra.coatcheck.AppTestSupport.clickText;
import static com.garrotra.coatcheck.AppTestSupport.dialog;
import static com.garrotra.coatcheck.AppTestSupport.enterAmount;
import static com.garrotra.coatcheck.AppTestSupport.paidTicketByCardReader;
import static com.garrotra.coatcheck.AppTestSupport.payByCounterReader;
import static com.garrotra.coatcheck.AppTestSupport.receipts;
import static com.garrotra.coatcheck.AppTestSupport.screen;
import static com.garrotra.coatcheck.AppTestSupport.secondCopy;
import static com.garrotra.coatcheck.AppTestSupport.serverAnswers;
import static com.garrotra.coatcheck.AppTestSupport.signIn;
import static com.garrotra.coatcheck.AppTestSupport.type;
import static com.garrotra.coatcheck.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garrotra.coatcheck.activities.MainActivity;
import com.garrotra.coatcheck.fragments.PaymentTypeSelection;
import com.garrotra.coatcheck.fragments.Theme2PaymentSelection;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PaidTicketTest {

    @Test
    public void cardReaderPaymentPrintsAPaidTicket() {
        MainActivity activity = signIn("device-card");
        paidTicketByCardReader(activity, "1250");

        // Picks the succeeded intent of 1250, and orElseThrow fails the test if there is none. The
        // amount typed as "1250" is stored as 1250 and printed as 12.50 GBP, so the amount field
        // takes minor units.
        JsonObject intent = SERVER.paymentIntents.values().stream()
                .filter(paid -> paid.get("status").getAsString().equals("succeeded") && paid.get("amount").getAsLong() == 1250)
                .findFirst().orElseThrow(AssertionError::new);
        assertEquals("gbp", intent.get("currency").getAsString());
        // The terminal id prefix shows that the simulated Bluetooth reader took the payment,
        // unlike the phone prefix checked in the tap-to-pay test.
        assertTrue(intent.get("s_terminal_id").getAsString().startsWith("tmr_simulated_bluetooth_"));
        assertTrue(receipts().get(0).contains("12.50 GBP"));
        // Two equal receipts are the ticket and its second copy.
        assertEquals(receipts().get(0), receipts().get(1));
        // After a card-reader payment, the reader with id "101" is saved as the default and the
        // flag read by getIsUbEnableStatus is false.
        assertEquals("101", MyApp.getInstance().getMyPreferences().getDefaultCardReader().id);
        assertFalse(MyApp.getInstance().getMyPreferences().getIsUbEnableStatus());
    }

    @Test
    public void tapToPayPaymentPrintsAPaidTicket() {
        MainActivity activity = signIn("device-tap");
        enterAmount(activity, "700");
        clickText(activity.findViewById(R.id.rvSelection), "Tap to Pay");
        secondCopy(1);

        assertTrue(receipts().get(0).contains("7.00 GBP"));
        // A Tap to Pay payment of "700" is recorded as 700 with a phone-simulated terminal id,
        // which tells it apart from a reader payment.
        assertTrue(SERVER.paymentIntents.values().stream().anyMatch(intent -> intent.get("amount").getAsLong() == 700
                && intent.get("status").getAsString().equals("succeeded")
                && intent.get("s_terminal_id").getAsString().startsWith("tmr_simulated_phone_")));
    }

    @Test
    public void refusesAnEmptyAmountNoReaderAndAPaymentTheServerRefuses() {
        MainActivity activity = signIn("device-refused");
        allowBluetooth();
        click(activity, R.id.txtNewTicket);
        click(activity, R.id.rdPaid);
        click(activity, R.id.btnConfirm);
        // Confirming with no amount keeps Theme2PaymentSelection on screen and puts an error on
        // the amount field instead of moving on.
        assertTrue(screen(activity) instanceof Theme2PaymentSelection);
        assertEquals("Please enter amount", ((EditText) activity.findViewById(R.id.etAmount)).getError().toString());

        // "0" passes the empty check and reaches the payment choices, so the later failure comes
        // from the payment itself.
        type(activity, R.id.etAmount, "0");
        click(activity, R.id.btnConfirm);
        clickText(waitFor(() -> activity.findViewById(R.id.rvSelection)), "Card Reader");
        View readers = dialog(activity, "select_card_reader");
        // Confirming the reader dialog with nothing chosen only shows a toast and leaves the
        // dialog open, so the same view is used again below.
        readers.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> "Please select card reader".equals(ShadowToast.getTextOfLatestToast()));

        clickText(readers, "Counter reader");
        readers.findViewById(R.id.btnConfirm).performClick();
        View payment = dialog(activity, "card_reader_payment");
        View cancel = payment.findViewById(R.id.btnCancel);
        // The cancel button becoming visible marks the end of the attempt, so the message is read
        // only after that.
        waitFor(() -> cancel.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) payment.findViewById(R.id.tvMessage)).getText().toString().startsWith("Payment Failed"));
        cancel.performClick();
        waitFor(() -> screen(activity) instanceof PaymentTypeSelection);
        assertTrue(receipts().isEmpty());
    }

    @Test
    public void amountPastAThousandUnderAFrenchLocaleKeepsTheSeparatorsItReads() {
        MainActivity activity = signIn("device-locale");
        Locale locale = Locale.getDefault();
        // The default locale changes only after sign-in, so only the amount field's formatting
        // below sees France. The finally block restores it so other tests keep their own default.
        Locale.setDefault(Locale.FRANCE);
        try {
            click(activity, R.id.txtNewTicket);
            click(activity, R.id.rdPaid);
            EditText amount = waitFor(() -> activity.findViewById(R.id.etAmount));
            amount.setText("125000");
            amount.append("0");
            // The digits "1250000" read as 12,500.00: the last two digits become the decimals, and
            // a comma groups the thousands and a point separates the decimals even under the
            // French default.
            assertEquals("12,500.00", amount.getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void unreadableServerErrorsFailThePaymentWithoutACrash() {
        MainActivity activity = signIn("device-bad-gateway");
        allowBluetooth();
        enterAmount(activity, "400");
        // Each pass makes one server path answer 502 with an HTML body instead of JSON, first
        // payment_intent and then capture_payment_intent, and pays 400 through the counter reader
        // again.
        for (String path : new String[]{"stripe/payment_intent", "stripe/capture_payment_intent"}) {
            serverAnswers(path, 502, "<html><body>Bad Gateway</body></html>");
            View payment = payByCounterReader(activity);
            View cancel = payment.findViewById(R.id.btnCancel);
            waitFor(() -> cancel.getVisibility() == View.VISIBLE);
            // The message is exactly "Payment Failed: " because the unreadable body adds no
            // detail.
            assertEquals("Payment Failed: ", ((TextView) payment.findViewById(R.id.tvMessage)).getText().toString());
            cancel.performClick();
            // Returning to PaymentTypeSelection lets the next pass start from the same screen.
            waitFor(() -> screen(activity) instanceof PaymentTypeSelection);
        }
        assertTrue(receipts().isEmpty());
    }

    @Test
    public void captureListingNoChargeStillPrintsThePaidTicket() {
        MainActivity activity = signIn("device-no-charges");
        // The capture answer succeeds but lists no charges, and the ticket still prints, with
        // "300" shown as 3.00 GBP.
        serverAnswers("stripe/capture_payment_intent", 200, "{\"id\": \"pi_0\", \"status\": \"succeeded\", \"charges\": {\"data\": []}}");
        paidTicketByCardReader(activity, "300");
        assertTrue(receipts().get(0).contains("3.00 GBP"));
    }

    @Test
    public void backWhileTheReaderWaitsForACardTakesNoPayment() throws InterruptedException {
        MainActivity activity = signIn("device-back");
        allowBluetooth();
        enterAmount(activity, "900");
        TextView message = payByCounterReader(activity).findViewById(R.id.tvMessage);
        // Back is pressed only once the reader shows "Please present card", that is, while it
        // waits for a card.
        waitFor(() -> message.getText().toString().equals("Please present card"));

        ((DialogFragment) screen(activity).getChildFragmentManager().findFragmentByTag("card_reader_payment")).requireDialog().onBackPressed();
        waitFor(() -> screen(activity) instanceof PaymentTypeSelection);
        // the card comes a second after it was asked for; a payment still going would end soon after
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // After the wait, there must be no succeeded intent of 900 and no receipt.
        assertTrue(SERVER.paymentIntents.values().stream().noneMatch(intent -> intent.get("amount").getAsLong() == 900
                && intent.get("status").getAsString().equals("succeeded")));
        assertTrue(receipts().isEmpty());
    }

    @Test
    public void scanTimeOutOffersRestartThroughTheLauncher() {
        MainActivity activity = signIn("device-restart");
        enterAmount(activity, "500");
        View payment = payByCounterReader(activity);

        // Bluetooth stays off: the permissions it needs come only after the dialog asked for them.
        String[] permissions = {"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"};
        // Permissions are granted in the shadow application first and the result is then handed
        // straight to the payment fragment, as though the system had answered its request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        screen(activity).getChildFragmentManager().findFragmentByTag("card_reader_payment")
                .onRequestPermissionsResult(100, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Thirty simulated seconds pass on the main looper, so discovery runs past its wait and
        // the dialog shows the restart button and its "taking more time" message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        View restart = payment.findViewById(R.id.btnReStart);
        waitFor(() -> restart.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) payment.findViewById(R.id.tvMessage)).getText().toString().startsWith("Discovering readers taking more time"));

        // This security manager turns System.exit into a SecurityException that carries the
        // status, so the test JVM keeps running. The empty checkPermission lets every other check
        // pass.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(noExit);
        try {
            restart.performClick();
            // Reaching this line means the click returned without asking for an exit.
            fail("the app did not end its process");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Clearing the manager in finally keeps later tests free of it.
            System.setSecurityManager(null);
        }
        // Robolectric records a started activity instead of launching it. Here the next one is
        // MainActivity with CLEAR_TASK set, and a preference marks the restart as coming from the
        // card reader.
        Intent restarted = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restarted.getComponent().getClassName());
        assertTrue((restarted.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(MyApp.getInstance().getMyPreferences().isReStartFromCardReader());
    }
}
