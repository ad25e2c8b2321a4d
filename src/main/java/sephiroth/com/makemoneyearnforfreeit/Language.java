/*
 * Shows a language choice whose two buttons store "it" or "en" under the "Language" default
 * preference and then open the Registration screen with no transition animation.
 */
package sephiroth.com.makemoneyearnforfreeit;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/* ==========================================
SCELTA DELLA LINGUA: salva "Language" e riapre il login
 ==========================================*/
public class Language extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        findViewById(R.id.italiano).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseLanguage("it");
            }
        });
        findViewById(R.id.english).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseLanguage("en");
            }
        });
    }

    /**
     * commit() writes at once, so the stored code is in place before Registration starts; this
     * screen is not finished here.
     */
    private void chooseLanguage(String language) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("Language", language).commit();
        startActivity(new Intent(Language.this, Registration.class));
        // Zero for both animations makes the switch to Registration instant.
        overridePendingTransition(0, 0);
    }
}
