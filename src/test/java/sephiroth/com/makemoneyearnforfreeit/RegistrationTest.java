package sephiroth.com.makemoneyearnforfreeit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import apiserver.ApiServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private Phone phone;
    private SharedPreferences settings;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        settings = PreferenceManager.getDefaultSharedPreferences(phone.application);
        server = new ApiServer();
        // Not banned and with zero coins; the login tests below rely on this account.
        server.add("mario.rossi@example.it", "segreta1", false, 0);
        // Committed before any launch, so the app's requests go to this server's port.
        settings.edit().putString("Server", server.address()).commit();
    }

    @After
    public void tearDown() {
        // Each test opens a new server in setUp, so each one is stopped here.
        server.stop();
    }

    private String link() {
        // t2 holds the register link, whose wording shows which language the screen read.
        return ((TextView) phone.activity.findViewById(R.id.t2)).getText().toString();
    }

    private List<String> dialog() {
        // Gives the showing dialog's texts in view order, such as title, message and button; with
        // no dialog showing, phone.dialog() is null and this throws.
        return Phone.texts(phone.dialog().getWindow().getDecorView(), new ArrayList<>());
    }

    private void assertIdle() {
        // A hidden spinner and a window without FLAG_NOT_TOUCHABLE mean the login's work is over
        // and the screen takes touches again.
        assertEquals(View.INVISIBLE, phone.activity.findViewById(R.id.spin_kit).getVisibility());
        assertEquals(0, phone.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void logIn(String email, String password) throws Exception {
        // Without a stored language, launch opens Language instead of Registration.
        settings.edit().putString("Language", "en").commit();
        // editText is the email field and editText2 the password field.
        phone.launch().type("editText", email).type("editText2", password).tap("Login");
        assertIdle();
    }

    @Test
    public void launchOpensTheScreenThatTheSettingsCallFor() throws Exception {
        // The checks go in this order: no preferences gives Language, a language gives
        // Registration, NewVersion "Yes" gives MainActivity, and Logged "Yes" gives it even with
        // NewVersion "No".
        assertEquals(Language.class, phone.launch().activity.getClass());
        settings.edit().putString("Language", "en").commit();
        assertEquals(Registration.class, phone.launch().activity.getClass());
        settings.edit().putString("NewVersion", "Yes").commit();
        assertEquals(MainActivity.class, phone.launch().activity.getClass());
        settings.edit().putString("NewVersion", "No").putString("Logged", "Yes").commit();
        assertEquals(MainActivity.class, phone.launch().activity.getClass());
    }

    @Test
    public void choosingALanguageStoresItAndShowsTheLoginScreenInIt() throws Exception {
        phone.launch().tap("English");
        assertEquals("en", settings.getString("Language", "No"));
        assertEquals(Registration.class, phone.activity.getClass());
        // English link text shows that Registration read the language just stored.
        assertEquals("You do not have an account? Register.", link());
    }

    @Test
    public void theRegisterLinkOpensRegistration2() throws Exception {
        settings.edit().putString("Language", "it").commit();
        phone.launch();
        assertEquals("Non hai un account? Registrati.", link());
        // Phone.tap clicks a link only where a ClickableSpan covers the middle of the words, so
        // the plain part leaves the screen in place and only "Registrati." opens Registration2.
        phone.tap("Non hai un account?");
        assertEquals(Registration.class, phone.activity.getClass());
        phone.tap("Registrati.");
        assertEquals(Registration2.class, phone.activity.getClass());
    }

    @Test
    public void missingPermissionsAreAskedForAndTheScreenStillWorks() throws Exception {
        // With one permission denied the screen asks again, and the request covers all 7
        // permissions, not only the missing one.
        shadowOf(phone.application).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        settings.edit().putString("Language", "en").commit();
        phone.launch();
        assertEquals(7, shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions.length);
        assertEquals("You do not have an account? Register.", link());
        // Login with empty fields, then the link: the screen still answers after the permission
        // request.
        phone.tap("Login").tap("Register.");
        assertEquals(Registration2.class, phone.activity.getClass());
    }

    @Test
    public void anInvalidEmailOrAnEmptyPasswordIsRefused() throws Exception {
        settings.edit().putString("Language", "en").commit();
        // An email without a domain suffix gets the same toast as an empty field.
        phone.launch().type("editText", "mario.rossi@example").type("editText2", "segreta1").tap("Login");
        assertEquals("You must fill in all fields.", ShadowToast.getTextOfLatestToast());
        // Clears the first toast so the next check can only see the Italian one.
        ShadowToast.reset();
        settings.edit().putString("Language", "it").commit();
        // No password is typed this time.
        phone.launch().type("editText", "mario.rossi@example.it").tap("Login");
        assertEquals("Devi compilare tutti i campi.", ShadowToast.getTextOfLatestToast());
        assertIdle();
    }

    @Test
    public void theBackKeyStaysAndTappingAFieldShowsTheKeyboard() throws Exception {
        settings.edit().putString("Language", "en").commit();
        // Back on the login screen neither leaves it nor finishes it.
        Activity login = phone.launch().back().activity;
        assertEquals(Registration.class, login.getClass());
        assertFalse(login.isFinishing());
        InputMethodManager keyboard = (InputMethodManager) login.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // type() taps the field before typing, which brings up the soft keyboard.
        phone.type("editText2", "x");
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void anUnknownEmailOrAWrongPasswordDoNotMatch() throws Exception {
        // The server answers an unknown email with "No records…", yet the app shows the same
        // dialog as for a wrong password.
        logIn("luigi.verdi@example.it", "segreta1");
        assertEquals(List.of("Error.", "Email or password do not match.", "OK"), dialog());
        // Closes the dialog so the next logIn starts on a touchable screen.
        phone.tap("OK");
        logIn("mario.rossi@example.it", "segreta2");
        assertEquals(List.of("Error.", "Email or password do not match.", "OK"), dialog());
        assertEquals("No", settings.getString("Logged", "No"));
    }

    @Test
    public void theRightPasswordLogsInAndOpensMainActivity() throws Exception {
        logIn("mario.rossi@example.it", "segreta1");
        assertEquals(List.of("Login successful.", "Click on OK to enter.", "OK"), dialog());
        // Logged turns "Yes" only once OK is tapped.
        assertEquals("No", settings.getString("Logged", "No"));
        phone.tap("OK");
        assertEquals(MainActivity.class, phone.activity.getClass());
        assertEquals("Yes", settings.getString("Logged", "No"));
        assertEquals("mario.rossi@example.it", settings.getString("Email", null));
        assertEquals("Yes", settings.getString("NewVersion", "No"));
        // With no coins from an earlier version stored, nothing is posted to coins2.6.php.
        assertTrue(server.accounts.get("mario.rossi@example.it").coinRows.isEmpty());
    }

    @Test
    public void aBannedAccountIsToldSo() throws Exception {
        // A banned account makes banned.php answer "1".
        server.add("luigi.verdi@example.it", "segreta2", true, 0);
        logIn("luigi.verdi@example.it", "segreta2");
        assertEquals(List.of("Error.", "Your account has been banned.", "OK"), dialog());
        phone.tap("OK");
        assertEquals(Registration.class, phone.activity.getClass());
        assertEquals("No", settings.getString("Logged", "No"));
    }

    @Test
    public void aServerDownForMaintenanceIsToldSo() throws Exception {
        // In maintenance every request answers 503.
        server.maintenance = true;
        logIn("mario.rossi@example.it", "segreta1");
        assertEquals(List.of("Error.", "The server is down for maintenance. Please try again soon.", "OK"), dialog());
    }

    @Test
    public void anOddAnswerOrNoServerGivesTheScreenBack() throws Exception {
        // A "/elsewhere" prefix makes every path 404; the assertIdle inside logIn is the check
        // that the screen comes back.
        settings.edit().putString("Server", server.address() + "/elsewhere").commit();
        logIn("mario.rossi@example.it", "segreta1");
        ApiServer gone = new ApiServer();
        // Stopped right away, this server leaves an address where nothing listens, so the
        // connection fails.
        gone.stop();
        settings.edit().putString("Server", gone.address()).commit();
        logIn("mario.rossi@example.it", "segreta1");
        assertEquals("No", settings.getString("Logged", "No"));
    }

    @Test
    public void coinsOfEarlierVersionsGoToTheAccountWithTheDevicesIds() throws Exception {
        SharedPreferences coins = phone.application.getSharedPreferences("your_prefs", Context.MODE_PRIVATE);
        coins.edit().putInt("your_int_key", 30).commit();
        server.accounts.get("mario.rossi@example.it").coins = 100;
        // The transfer script answers 500 on the first login.
        server.failing.add("/addtodatabase/coins2.6.php");
        logIn("mario.rossi@example.it", "segreta1");
        // After the failed transfer the phone keeps its 30 coins for a later try.
        assertEquals(30, coins.getInt("your_int_key", -1));
        server.failing.clear();
        logIn("mario.rossi@example.it", "segreta1");
        ApiServer.Account account = server.accounts.get("mario.rossi@example.it");
        // The second login posts coins=30, so 100 + 30 gives 130.
        assertEquals(130, account.coins);
        TelephonyManager telephony = (TelephonyManager) phone.application.getSystemService(Context.TELEPHONY_SERVICE);
        // The posted row carries the IMEI that Phone gave the device.
        assertEquals(telephony.getDeviceId(), account.coinRows.get(0).get("imei"));
        // After the transfer succeeds the phone's counter is zeroed, so the coins are not sent
        // twice.
        assertEquals(0, coins.getInt("your_int_key", -1));
    }
}
