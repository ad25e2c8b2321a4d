package sephiroth.com.makemoneyearnforfreeit;

import android.support.v7.app.AppCompatActivity;

// The first commit only opens this screen; it says nothing of what it holds.
public class MainActivity extends AppCompatActivity {
}
