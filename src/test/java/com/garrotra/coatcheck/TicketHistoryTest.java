/*
 * Prints one free and one paid ticket, then opens Ticket History and checks that the list shows
 * newest first and reprints. A click only records the history intent, so the test builds
 * TicketHistoryActivity from that intent itself and reads its RecyclerView rows.
 */
package com.garrotra.coatcheck;

import static com.garrotra.coatcheck.AppTestSupport.click;
import static com.garrotra.coatcheck.AppTestSupport.freeTicket;
import static com.garrotra.coatcheck.AppTestSupport.paidTicketByCardReader;
import static com.garrotra.coatcheck.AppTestSupport.receipts;
import static com.garrotra.coatcheck.AppTestSupport.signIn;
import static com.garrotra.coatcheck.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garrotra.coatcheck.activities.MainActivity;
import com.garrotra.coatcheck.activities.TicketHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketHistoryTest {

    /**
     * Reads the text of a TextView inside a list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsThisDevicesTicketsNewestFirstAndReprints() {
        MainActivity activity = signIn("device-history");
        freeTicket(activity);
        paidTicketByCardReader(activity, "1500");
        // The free ticket's two copies are receipts 0 and 1, so index 2 is the paid ticket. (?s)
        // lets .* cross line breaks, so the whole receipt is replaced by the ticket number alone.
        String paidNumber = receipts().get(2).replaceAll("(?s).*Ticket No:- (\\d+).*", "$1");

        click(activity, R.id.txtTicketHistory);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TicketHistoryActivity.class.getName(), intent.getComponent().getClassName());
        TicketHistoryActivity history = Robolectric.buildActivity(TicketHistoryActivity.class, intent).setup().get();
        RecyclerView list = history.findViewById(R.id.rvTicketHistory);
        // Two rows are expected: the paid ticket first as the newest, then the free one.
        waitFor(() -> list.getChildCount() == 2);

        View paid = list.getChildAt(0);
        View free = list.getChildAt(1);
        assertEquals(paidNumber, text(paid, R.id.txtTicketNumber));
        assertEquals("paid", text(paid, R.id.txtTicketType));
        // The paid row shows "1500" as 15.00, while the free row hides its amount with GONE.
        assertEquals("15.00", text(paid, R.id.txtTicketAmount));
        assertEquals(View.VISIBLE, paid.findViewById(R.id.txtTicketAmount).getVisibility());
        assertEquals("free", text(free, R.id.txtTicketType));
        assertEquals(View.GONE, free.findViewById(R.id.txtTicketAmount).getVisibility());

        free.findViewById(R.id.txtRePrint).performClick();
        // Four ticket copies come before the reprint, so it is receipt 4. It carries a "Reprint"
        // mark and the free ticket's number.
        String reprint = waitFor(() -> receipts().size() == 5 ? receipts().get(4) : null);
        assertTrue(reprint.contains("Reprint"));
        assertTrue(reprint.contains("Ticket No:- " + text(free, R.id.txtTicketNumber)));
    }
}
