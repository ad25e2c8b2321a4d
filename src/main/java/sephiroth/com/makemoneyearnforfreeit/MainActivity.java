package sephiroth.com.makemoneyearnforfreeit;

import android.support.v7.app.AppCompatActivity;

// The screen that a login opens; the login screen only starts it.
public class MainActivity extends AppCompatActivity {
}
