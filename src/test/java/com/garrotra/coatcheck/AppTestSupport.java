package com.garrotra.coatcheck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.androidnetworking.AndroidNetworking;
import com.garrotra.coatcheck.activities.MainActivity;
import com.garrotra.coatcheck.stubserver.CoatCheckServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The server stand-in, started once in-process on a free port with the app's base URL pointed at
 * it, and the steps a user takes on the screens.
 */
public final class AppTestSupport {
    public static final CoatCheckServer SERVER = startServer();

    private static CoatCheckServer startServer() {
        try {
            CoatCheckServer server = new CoatCheckServer(Paths.get("stubs/server-seed.json"));
            System.setProperty("coatcheck.base_url", "http://localhost:" + server.start(0) + "/api/");
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * From now on in this test the app's requests to this path get this answer, as from a proxy
     * in front of the server; the next test's app connects plainly again.
     */
    public static void serverAnswers(String path, int code, String body) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> chain.request().url().encodedPath().endsWith(path)
                ? new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("Answer")
                        .body(ResponseBody.create(body, MediaType.get("text/html"))).build()
                : chain.proceed(chain.request())).build();
        try {
            Field field = AndroidNetworking.class.getDeclaredField("client");
            field.setAccessible(true);
            field.set(null, client);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper, its clock going on, letting background work answer, until the
     * supplier gives neither null nor false.
     */
    public static <T> T waitFor(Supplier<T> value) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            T found = value.get();
            if (found != null && !Boolean.FALSE.equals(found)) return found;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Launches the app on a device with this Android id.
     */
    public static MainActivity launch(String androidId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Launches the app on a device with this Android id and signs in through the screen.
     */
    public static MainActivity signIn(String androidId) {
        MainActivity activity = launch(androidId);
        type(activity, R.id.etUsername, "cloakroom");
        type(activity, R.id.etPassword, "coats2026");
        activity.findViewById(R.id.btnSignIn).performClick();
        waitFor(() -> activity.findViewById(R.id.txtNewTicket));
        return activity;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        waitFor(() -> (View) activity.findViewById(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the first view under root showing this text, once it is there.
     */
    public static void clickText(View root, String text) {
        waitFor(() -> find(root, text)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /**
     * The child dialog of the current screen with this tag, once it shows.
     */
    public static View dialog(FragmentActivity activity, String tag) {
        return waitFor(() -> {
            Fragment dialog = screen(activity).getChildFragmentManager().findFragmentByTag(tag);
            return dialog == null ? null : dialog.getView();
        });
    }

    /**
     * Receipts the printer stand-in has printed in this test, oldest first.
     */
    public static List<String> receipts() {
        return ShadowLog.getLogsForTag("PosApiHelper").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * Answers "Is Second Copy Required ?" with OK once it shows after the count-th receipt.
     */
    public static void secondCopy(int count) {
        waitFor(() -> receipts().size() == count);
        AlertDialog dialog = (AlertDialog) waitFor(ShadowDialog::getLatestDialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void freeTicket(MainActivity activity) {
        int before = receipts().size();
        click(activity, R.id.txtNewTicket);
        click(activity, R.id.rdFree);
        secondCopy(before + 1);
    }

    /**
     * New Ticket, Paid, the amount typed as digits ("1250" for 12.50), Confirm.
     */
    public static void enterAmount(MainActivity activity, String digits) {
        click(activity, R.id.txtNewTicket);
        click(activity, R.id.rdPaid);
        waitFor(() -> activity.findViewById(R.id.etAmount));
        type(activity, R.id.etAmount, digits);
        click(activity, R.id.btnConfirm);
    }

    /**
     * Grants the Bluetooth permissions the payment dialog asks for, so it scans at once.
     */
    public static void allowBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
    }

    /**
     * A paid ticket through the card reader "Counter reader", with Bluetooth allowed and on.
     */
    public static void paidTicketByCardReader(MainActivity activity, String digits) {
        allowBluetooth();
        int before = receipts().size();
        enterAmount(activity, digits);
        payByCounterReader(activity);
        secondCopy(before + 1);
    }

    /**
     * From payment type selection: Card Reader, "Counter reader", Confirm; gives the payment
     * dialog's view.
     */
    public static View payByCounterReader(MainActivity activity) {
        clickText(waitFor(() -> activity.findViewById(R.id.rvSelection)), "Card Reader");
        View readers = dialog(activity, "select_card_reader");
        clickText(readers, "Counter reader");
        readers.findViewById(R.id.btnConfirm).performClick();
        return dialog(activity, "card_reader_payment");
    }
}
