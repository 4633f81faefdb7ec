/*
 * Shows that MainActivity opens straight on the ticket home screen when the preferences already
 * hold a session, skipping sign-in.
 */
package com.garrotra.coatcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrotra.coatcheck.activities.MainActivity;
import com.garrotra.coatcheck.fragments.TicketTypeSelection;
import com.garrotra.coatcheck.models.Merchant;
import com.garrotra.coatcheck.models.MerchantBusinesses;
import com.garrotra.coatcheck.storageutils.MyPreferences;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensHomeScreenWithSavedSession() {
        MyPreferences preferences = MyApp.getInstance().getMyPreferences();
        Merchant merchant = new Merchant();
        merchant.username = "cloakroom";
        // The merchant and an empty MerchantBusinesses are saved before the activity exists, so
        // its start-up reads them as a signed-in session.
        preferences.saveMerchant(merchant);
        preferences.saveMerchantBusinesses(new MerchantBusinesses());

        // setup() takes the activity through create, start and resume, so the fragment shown below
        // is already in place.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The home fragment is TicketTypeSelection, with its three entries labelled New Ticket,
        // Report and Ticket History.
        assertTrue(AppTestSupport.screen(activity) instanceof TicketTypeSelection);
        assertEquals("New Ticket", ((TextView) activity.findViewById(R.id.txtNewTicket)).getText().toString());
        assertEquals("Report", ((TextView) activity.findViewById(R.id.txtReport)).getText().toString());
        assertEquals("Ticket History", ((TextView) activity.findViewById(R.id.txtTicketHistory)).getText().toString());
    }
}
