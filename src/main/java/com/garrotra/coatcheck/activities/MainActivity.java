package com.garrotra.coatcheck.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garrotra.coatcheck.MyApp;
import com.garrotra.coatcheck.R;
import com.garrotra.coatcheck.fragments.SignInFragment;
import com.garrotra.coatcheck.fragments.TicketTypeSelection;

/**
 * The launcher: hosts nav_host_fragment, which opens on the home screen once a merchant is saved
 * and on the sign-in screen before that.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            Fragment first = MyApp.getInstance().getMyPreferences().getLoggedInMerchant() == null
                    ? new SignInFragment() : TicketTypeSelection.getInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.nav_host_fragment, first).commit();
        }
    }
}
