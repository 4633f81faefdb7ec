/*
 * Checks the ticket report and the date format it relies on. After two free tickets and a 12.50
 * paid one, the report dialog's chips, date label, list rows and printed report must agree on
 * three tickets. The row and day helpers turn list rows into "label=value" strings and build the
 * date regex, using the default locale as the app does.
 */
package com.garrotra.coatcheck;

import static com.garrotra.coatcheck.AppTestSupport.click;
import static com.garrotra.coatcheck.AppTestSupport.clickText;
import static com.garrotra.coatcheck.AppTestSupport.dialog;
import static com.garrotra.coatcheck.AppTestSupport.freeTicket;
import static com.garrotra.coatcheck.AppTestSupport.paidTicketByCardReader;
import static com.garrotra.coatcheck.AppTestSupport.receipts;
import static com.garrotra.coatcheck.AppTestSupport.signIn;
import static com.garrotra.coatcheck.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garrotra.coatcheck.activities.MainActivity;
import com.garrotra.coatcheck.utils.CommonFunctions;
import com.google.android.material.chip.Chip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TicketReportTest {

    /**
     * Joins a row's two standard text views as "label=value".
     */
    private static String row(RecyclerView rows, int position) {
        View row = rows.getChildAt(position);
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + "=" + ((TextView) row.findViewById(android.R.id.text2)).getText();
    }

    private static String day(LocalDate date) {
        // Builds a regex, not a literal: the day number, two word characters for the suffix (such
        // as th or st), then month and year.
        return date.getDayOfMonth() + "\\w\\w " + date.format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.getDefault()));
    }

    @Test
    public void printsTheLastThreeDaysCounts() {
        MainActivity activity = signIn("device-report");
        freeTicket(activity);
        freeTicket(activity);
        paidTicketByCardReader(activity, "1250");

        click(activity, R.id.txtReport);
        View options = dialog(activity, "options");
        RecyclerView filters = options.findViewById(R.id.rvFilters);
        // The filter list holds three chips, with Today checked first and Last 3 Days third.
        waitFor(() -> filters.getChildCount() == 3);
        assertTrue(((Chip) filters.getChildAt(0)).isChecked());
        assertEquals("Today", ((Chip) filters.getChildAt(0)).getText().toString());
        clickText(filters, "Last 3 Days");
        assertTrue(((Chip) filters.getChildAt(2)).isChecked());
        options.findViewById(R.id.btnConfirm).performClick();

        String label = ((TextView) options.findViewById(R.id.tvDate)).getText().toString();
        LocalDate today = LocalDate.now();
        // Last 3 Days spans from three days back to today, both shown with a day suffix.
        assertTrue(label, label.matches("Date: " + day(today.minusDays(3)) + " to " + day(today)));
        RecyclerView rows = options.findViewById(R.id.rvReportList);
        // Four rows are expected: ticket, paid and free counts, then payments, with the paid 1250
        // shown as £12.50.
        waitFor(() -> rows.getChildCount() == 4);
        assertEquals("Total Tickets=3", row(rows, 0));
        assertEquals("Total Paid Tickets=1", row(rows, 1));
        assertEquals("Total Free Tickets=2", row(rows, 2));
        assertEquals("Total Payments=£12.50", row(rows, 3));

        options.findViewById(R.id.btnConfirmPrint).performClick();
        // Six ticket copies come before the report, so the printed report is receipt 6.
        List<String> receipts = waitFor(() -> receipts().size() == 7 ? receipts() : null);
        String report = receipts.get(6);
        assertTrue(report.contains("Ticket Report"));
        assertTrue(report.contains(label));
        // The printed report pads its labels with spaces before each colon.
        assertTrue(report.contains("Tickets                       :3"));
        assertTrue(report.contains("Paid Tickets                  :1"));
        assertTrue(report.contains("Free Tickets                  :2"));
        assertTrue(report.contains("Payments              :12.50 GBP"));
    }

    @Test
    public void shortDayMonthGivesTheShortMonthOnEveryDay() {
        // Each date is parsed with the PHP_DATE_TIME_FORMAT_ZULU pattern and reformatted as "dd
        // MMM". The day then carries its own suffix: 14 gives 14th and 21 gives 21st.
        String format = MyApp.PHP_DATE_TIME_FORMAT_ZULU;
        assertEquals("14th Dec", CommonFunctions.formatUnknownDateTime("2026-12-14T10:00:00Z", format, "dd MMM"));
        assertEquals("21st Dec", CommonFunctions.formatUnknownDateTime("2026-12-21T10:00:00Z", format, "dd MMM"));
    }
}
