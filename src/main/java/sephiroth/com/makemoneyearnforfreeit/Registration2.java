package sephiroth.com.makemoneyearnforfreeit;

import android.support.v7.app.AppCompatActivity;

// The sign-up screen that the "Register" link opens; the login screen only starts it.
public class Registration2 extends AppCompatActivity {
}
