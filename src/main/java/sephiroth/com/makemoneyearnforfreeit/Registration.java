/*
 * Runs the sign-in screen: it reads saved preferences, may jump to the language picker or the main
 * screen, asks for runtime permissions, gathers device identifiers and wires a login button plus a
 * localized "register" link. On login it validates the email and password and starts LoginNow.
 * LoginNow posts the credentials to the configured server on a worker thread and sorts the reply
 * by substring into wrong-credentials, maintenance, banned or success outcomes. On success it may
 * upload locally stored coins with device identifiers, then writes the logged-in flags once the
 * user confirms. The window is made untouchable with a spinner while a request runs, and every
 * outcome path clears both again on the UI thread.
 */
package sephiroth.com.makemoneyearnforfreeit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.github.ybq.android.spinkit.SpinKitView;

import github.nisrulz.easydeviceinfo.base.EasyBatteryMod;
import github.nisrulz.easydeviceinfo.base.EasyBluetoothMod;
import github.nisrulz.easydeviceinfo.base.EasyConfigMod;
import github.nisrulz.easydeviceinfo.base.EasyDeviceMod;
import github.nisrulz.easydeviceinfo.base.EasyDisplayMod;
import github.nisrulz.easydeviceinfo.base.EasyIdMod;
import github.nisrulz.easydeviceinfo.base.EasyMemoryMod;
import github.nisrulz.easydeviceinfo.base.EasyNetworkMod;
import github.nisrulz.easydeviceinfo.base.EasySimMod;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Registration extends AppCompatActivity {


    /**
     * Filled by readDeviceInfo() as String.valueOf of each library value; the fields after the
     * first READ_PHONE_STATE check stay null when that permission is missing, and bluetooth_mac
     * and wifimac are later sent with the coin upload.
     */
    public String is_emulator, bluetooth_mac, pseudoid, androidid, ua, wifimac, ram, battery, resolution,
            IMSI, simserial, country, screen_display_id, manufacturer, model, oscodename, osversion,
            phonenumber, radiover, product, board, hardware, buildbrand, buildhost, buildtime, builduser,
            buildversionrelease, rooted, newversion;
    /**
     * Text of the register link, set to the Italian or English sentence in onCreate; it stays
     * empty for any other language code.
     */
    private String registerLinkText = "";
    /**
     * Localized strings, each assigned just before it is shown in a toast, progress dialog or
     * alert, depending on whether language is "it" or "en".
     */
    private String emptyFieldsMessage, two, three, five, six, errorTitle, wrongLoginMessage, maintenanceMessage,
            loginSuccessfulTitle, clickOkMessage, bannedTitle, bannedMessage, progressMessage, uno, due, tre, quattro, cinque, sei, sette,
            otto;
    /**
     * Start and end character offsets of the clickable part of registerLinkText, chosen per
     * language in onCreate.
     */
    private int left, right;
    public int MY_PERMISSIONS_REQUEST_ACCESS_INTERNET = 1001;
    public int MY_PERMISSIONS_REQUEST_ACCESS_NETWORK_STATE = 1002;
    public int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1003;
    public int MY_PERMISSIONS_REQUEST_ACCESS_WIFI_STATE = 1004;
    public int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1005;
    public int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1006;
    public int MY_PERMISSIONS_REQUEST_BLUETOOTH = 1007;
    private boolean permission = false;
    private EditText editText, editText2;
    /**
     * Copied from the default shared preferences in onCreate: the "Logged" flag, the language code
     * and the server base URL that every endpoint path is appended to.
     */
    private String logged, language, server;
    private Button loginButton;
    private String email, password;
    /**
     * Raw body of the authentication reply, written on the worker thread inside LoginNow and then
     * matched by substring.
     */
    public String result;
    public Boolean neverask = false;
    private SpinKitView spin_kit;
    /**
     * Raw body of the banned.php reply; only the exact strings "0" and "1" lead to a dialog.
     */
    private String resultBanned = "";
    /**
     * Keeps this default when readDeviceInfo returns early or throws before the IMEI is read, and
     * is sent as the imei field of the coin upload in either case.
     */
    public String IMEI = "non trovato";
    /**
     * Coins loaded from the "your_prefs" file during a successful login; a value above zero
     * triggers the upload to the coins endpoint.
     */
    private int coins = 0;
    public Bundle getBundle = null;
    /**
     * Progress dialog created in onPreExecute and dismissed and nulled in onPostExecute.
     */
    private ProgressDialog mProgress;
    public boolean clickedRegister = false;
    /**
     * Display density factor, compared with 0.75 to shrink the layout on low-density (ldpi)
     * screens.
     */
    public float density;
    public boolean contatorepermissionr, contatorepermissionw, contatorepermissionb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // Starts Fabric with Crashlytics before any other setup, so crashes later in onCreate are
        // reported.
        Fabric.with(this, new Crashlytics());

        ActionBar actionBar = getSupportActionBar();
        // The action bar is hidden and its title turned off, leaving only the layout's own views
        // on screen.
        if (actionBar != null) actionBar.hide();
        if (actionBar != null) actionBar.setDisplayShowTitleEnabled(false);

        // "No" is the default, so a fresh install counts as logged out; only the OK button of the
        // success dialog writes "Yes".
        logged = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Logged", "No");
        language = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Language", "No");
        // The hard-coded URL is used only when no "Server" preference has been stored.
        server = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Server", "https://api-server.example");
        // The Arial font from assets is loaded once here and applied to both input fields and to
        // the register link.
        Typeface kMyFont = Typeface.createFromAsset(this.getAssets(), "fonts/arial.ttf");


        // The redirects start another activity but do not return, so the rest of onCreate still
        // builds this screen underneath it.
        if (language.equals("No")) {
            startActivity(new Intent(Registration.this, Language.class));
            overridePendingTransition(0, 0);

        } else {
            if (logged.equals("Yes")) {
                startActivity(new Intent(Registration.this, MainActivity.class));
                overridePendingTransition(0, 0);

            }
            // controllo se è stato aggiornato alla nuova versione
            newversion = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("NewVersion", "No");
            // Sends users who already went through a successful login in this version (NewVersion
            // "Yes") to the main screen even when "Logged" is not "Yes".
            if (newversion.equals("Yes") && !logged.equals("Yes")) {
                startActivity(new Intent(Registration.this, MainActivity.class));
                overridePendingTransition(0, 0);

            }
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        loginButton = (Button) findViewById(R.id.btnLogin);
        spin_kit = (SpinKitView) findViewById(R.id.spin_kit);
        spin_kit.bringToFront();
        editText = (EditText) findViewById(R.id.editText);
        editText2 = (EditText) findViewById(R.id.editText2);
        final TextView link_register = (TextView) findViewById(R.id.t2);
        editText.setTypeface(kMyFont);
        editText2.setTypeface(kMyFont);

        Space space = (Space) findViewById(R.id.space);
        density = getResources().getDisplayMetrics().density;
        // 0.75 is exactly representable as a float, so the equality test matches ldpi devices
        // without rounding trouble; there the spacer collapses to zero height and the link text
        // shrinks to 12sp.
        if(density == 0.75) {
            space.getLayoutParams().height = 0;
            link_register.setTextSize(12);
        }

        // INTERNET, ACCESS_NETWORK_STATE, ACCESS_WIFI_STATE and BLUETOOTH are normal permissions
        // granted at install time, so in practice the prompt is triggered by READ_PHONE_STATE and
        // the two storage permissions.
        String[] permissions = {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH
        };

        // The request uses code 1 and is asynchronous, so the user answers only after onCreate has
        // returned.
        if(!hasPermissions(this, permissions)){
            // Prompt the user
            ActivityCompat.requestPermissions(this, permissions, 1);
        }


        // Runs right after the permission prompt is shown, so on a first launch READ_PHONE_STATE
        // is usually not yet granted and the phone-state fields stay unset.
        readDeviceInfo();


        // Tapping either field asks the input method to show the soft keyboard for that field.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTheKeyboard(getApplicationContext(), editText);

            }
        });
        editText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTheKeyboard(getApplicationContext(), editText2);
            }
        });
        // Login handler: it hides the keyboard, blocks touches and shows the spinner, then either
        // asks for permissions again, shows a validation toast or starts LoginNow.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // CHIUDE LA TATIERA
                hideSoftKeyboard(Registration.this);
                // DISABLITIA I CLICK E PERMETTI I CLICK CHE SI TROVANO SOTTO

                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // The spinner was brought to front in onCreate so it draws above the form while
                // touches are blocked.
                spin_kit.setVisibility(View.VISIBLE);


                String[] permissions = {
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.BLUETOOTH
                };

                // If any permission is still missing, touches and the spinner are restored first
                // so the screen is usable again after the permission dialog closes.
                if(!hasPermissions(Registration.this, permissions)){
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    spin_kit.setVisibility(View.INVISIBLE);
                    // Prompt the user
                    ActivityCompat.requestPermissions(Registration.this, permissions, 1);
                } else {
                    email = editText.getText().toString();
                    password = editText2.getText().toString();
                    // Both checks must pass: the email must match isEmailValid's pattern and the
                    // password must be non-empty. Any failure restores touches before showing the
                    // toast.
                    if (!isEmailValid(email) || password == null || password.equals("")) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        spin_kit.setVisibility(View.INVISIBLE);
                        if (language.equals("it")) {
                            emptyFieldsMessage = "Devi compilare tutti i campi.";

                        } else if (language.equals("en")) {
                            emptyFieldsMessage = "You must fill in all fields.";

                        }
                        Toast.makeText(Registration.this, emptyFieldsMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // A new LoginNow is built on each click, because an AsyncTask instance can
                        // be executed only once; the credentials are passed in at this moment.
                        new LoginNow(email, password).execute();
                    }
                }
            }
        });

        // CREA SPANNABLE STRING
        if (language.equals("it")) {
            registerLinkText = "Non hai un account? Registrati.";

        } else if (language.equals("en")) {
            registerLinkText = "You do not have an account? Register.";

        }
        // The clickable range is attached to this string with left and right computed below.
        SpannableString ss = new SpannableString(registerLinkText);

        // The link span opens the registration form without a transition animation.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Registration.this, Registration2.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The underline is removed and the app's green color is applied, so the link reads
                // as colored text rather than a default hyperlink.
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(getResources().getColor(R.color.newverde));
            }
        };
        // For "it" the text "Non hai un account? Registrati." puts "Registrati." at characters 20
        // to 31. For "en" the text "You do not have an account? Register." puts "Register." at 28
        // to 37, which is the full length of 37.
        if (language.equals("it")) {
            left = 20;
            right = 31;
        } else if (language.equals("en")) {
            left = 28;
            right = 37;
        }
        // The end offset is exclusive, so with the Italian values only the 11 characters of
        // "Registrati." react to taps.
        ss.setSpan(clickableSpan, left, right, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        link_register.setText(ss);
        link_register.setTypeface(kMyFont);
        // Without LinkMovementMethod the TextView would not dispatch taps to the ClickableSpan.
        link_register.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Fills the public device fields in a fixed order through the EasyDeviceInfo modules. Any
     * exception is printed and swallowed, which leaves every field after the failing call at its
     * earlier value.
     */
    private void readDeviceInfo() {
        // Easy Device mod options
        try {

            EasyConfigMod configMod = new EasyConfigMod(this);
            // Emulator detection, the Bluetooth MAC, IDs, the user agent, the Wi-Fi MAC, RAM,
            // battery technology and resolution are read before any permission check, so they are
            // set even when READ_PHONE_STATE is denied.
            is_emulator = (String.valueOf(configMod.isRunningOnEmulator()));

            EasyBluetoothMod easyBluetoothMod = new EasyBluetoothMod(this);
            bluetooth_mac = easyBluetoothMod.getBluetoothMAC();

             EasyIdMod easyIdMod = new EasyIdMod(this);
             pseudoid = (String.valueOf(easyIdMod.getPseudoUniqueID()));
             androidid = (String.valueOf(easyIdMod.getAndroidID()));
             ua = (String.valueOf(easyIdMod.getUA()));

             EasyNetworkMod easyNetworkMod = new EasyNetworkMod(this);
             wifimac = (String.valueOf(easyNetworkMod.getWifiMAC()));

             EasyMemoryMod memoryMod = new EasyMemoryMod(this);
             ram = (String.valueOf(memoryMod.getTotalRAM()));

             EasyBatteryMod batteryModis = new EasyBatteryMod(this);
             battery = (String.valueOf(batteryModis.getBatteryTechnology()));

             EasyDisplayMod displayMod = new EasyDisplayMod(this);
             resolution = (String.valueOf(displayMod.getResolution()));

             EasySimMod easySimMod = new EasySimMod(this);
             // Senza il permesso di leggere lo stato del telefono non si raccolgono altri dati
             if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                 return;
             }
             IMSI = (String.valueOf(easySimMod.getIMSI()));
             simserial = (String.valueOf(easySimMod.getSIMSerial()));
             country = (String.valueOf(easySimMod.getCountry()));

             EasyDeviceMod easyDeviceMod = new EasyDeviceMod(this);
             if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                 return;
             }
             // The same permission check is repeated before each group of telephony reads, so a
             // missing permission stops the method before the first read of any group.
             IMEI = (String.valueOf(easyDeviceMod.getIMEI()));
             screen_display_id = (String.valueOf(easyDeviceMod.getScreenDisplayID()));
             manufacturer = (String.valueOf(easyDeviceMod.getManufacturer()));
             model = (String.valueOf(easyDeviceMod.getModel()));
             oscodename = (String.valueOf(easyDeviceMod.getOSCodename()));
             osversion = (String.valueOf(easyDeviceMod.getOSVersion()));
             if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                 return;
             }
             phonenumber = (String.valueOf(easyDeviceMod.getPhoneNo()));
             radiover = (String.valueOf(easyDeviceMod.getRadioVer()));
             product = (String.valueOf(easyDeviceMod.getProduct()));
             board = (String.valueOf(easyDeviceMod.getBoard()));
             hardware = (String.valueOf(easyDeviceMod.getHardware()));
             buildbrand = (String.valueOf(easyDeviceMod.getBuildBrand()));
             buildhost = (String.valueOf(easyDeviceMod.getBuildHost()));
             buildtime = (String.valueOf(easyDeviceMod.getBuildTime()));
             builduser = (String.valueOf(easyDeviceMod.getBuildUser()));
             buildversionrelease = (String.valueOf(easyDeviceMod.getBuildVersionRelease()));
             // The root check result is stored as the text "true" or "false" through
             // String.valueOf.
             rooted = (String.valueOf(easyDeviceMod.isDeviceRooted()));


            switch (configMod.getDeviceRingerMode()){
                default:
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /* ==========================================
    CONTROLLA LA VALIDITA DELL'EMAIL
     ========--===============================*/
    public static boolean isEmailValid(String email) {
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /*------------------------------------
     * Gestione connessione vera e propria
     * -----------------------------------*/

    private HttpParams getHttpRequestParams() {
        // The connection timeout bounds how long opening the connection may take, and the socket
        // timeout bounds each wait for data once it is open; both values are in milliseconds.
        HttpParams httpRequestParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpRequestParams, 30000); // 30 sec
        HttpConnectionParams.setSoTimeout(httpRequestParams, 30000); // 30 sec
        return httpRequestParams;
    }

    /* ========================================================
    IL TASTO BACK NON FA NULLA IN QUESTA SCHERMATA
    ========================================================*/
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key here, before it reaches the default handling, so
        // back does nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void showTheKeyboard(Context context, EditText view) {
        // The context argument is not used; the input method manager always comes from the
        // application context, and SHOW_IMPLICIT asks for the keyboard without forcing it.
        InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void showTheKeyboardWhenQWERTY(Context context, EditText editText) {
        // toggleSoftInput with flags 0 shows the keyboard if it is hidden and hides it if it is
        // shown.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, 0);

    }

    /**
     * Expects a focused view, because the window token that tells the input method which keyboard
     * to close comes from getCurrentFocus().
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Below Android 6.0 (API 23), or with a null context or array, the result is true because
        // permissions are granted at install time. On API 23 and above, the first permission that
        // is not granted returns false; for example, a denied READ_PHONE_STATE fails the whole
        // set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /* ========================================================
    CLASSE DI CONTROLLO DEL SERVER SE LA PASSWORD E ' CORRETTA
     ========================================================*/

    private class LoginNow extends AsyncTask<String, Integer, Void> {
        /**
         * The credentials are copied in at construction, so later edits to the text fields do not
         * change the request in flight.
         */
        String email, password;

        public LoginNow(String email, String password) {
            this.email = email;
            this.password = password;
        }

        /**
         * Runs the whole login exchange on a separate thread and waits for it with join(), so
         * onPostExecute, which closes the progress dialog, fires only after every request and
         * branch has finished.
         */
        @Override
        protected Void doInBackground(String... strings) {
            try {
                // Every UI change from this thread goes through runOnUiThread, because views may
                // only be touched from the main thread.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Gives this worker thread its own Looper, which Android requires
                            // before any Handler can be created on a thread.
                            Looper.prepare();
                            HttpClient client = new DefaultHttpClient();
                            // First request: a form-encoded POST of user_id and password to the
                            // authentication endpoint under the configured server URL.
                            HttpPost post = new HttpPost(
                                    server + "/user/autenticazione.php");
                            List<NameValuePair> list = new ArrayList<NameValuePair>();
                            list.add(new BasicNameValuePair("user_id", email));
                            list.add(new BasicNameValuePair("password", password));
                            post.setEntity(new UrlEncodedFormEntity(list));
                            HttpResponse response = client.execute(post);
                            HttpEntity respEntity = response.getEntity();
                            // The body must be read into a string before the connection manager is
                            // shut down, since the entity is streamed over that connection.
                            String responseBody = EntityUtils.toString(respEntity);
                            client.getConnectionManager().shutdown();

                            Log.d("Response", " Body: " + responseBody);

                            result = responseBody;

                            // The body is tested by substring in a fixed order and the first match
                            // wins. Two messages mean wrong credentials, a "503 Service
                            // Unavailable" page means maintenance, and "Area riservata" means the
                            // login succeeded; anything else just restores touches.
                            if (result != null) {
                                if (result.contains("No records matching your query were found")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // APPLICA DI NUOVO I CLICK
                                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                            spin_kit.setVisibility(View.INVISIBLE);
                                            if (language.equals("it")) {
                                                errorTitle = "Errore.";
                                                wrongLoginMessage = "Email o password non corrispondono.";
                                            } else if (language.equals("en")) {
                                                errorTitle = "Error.";
                                                wrongLoginMessage = "Email or password do not match.";
                                            }

                                            Typeface kMyFont = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
                                            // The OK button has an empty listener, so pressing it
                                            // only closes the dialog and the user stays on the
                                            // form.
                                            AlertDialog alert = new AlertDialog.Builder(Registration.this).setTitle(errorTitle).setMessage(wrongLoginMessage).create();
                                            alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {


                                                }
                                            });
                                            alert.show();
                                            // The button color and the message font can only be
                                            // set after show(), because the dialog builds those
                                            // views then.
                                            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#000000"));
                                            TextView textView = (TextView) alert.findViewById(android.R.id.message);
                                            textView.setTypeface(kMyFont);
                                        }
                                    });
                                } else if (result.contains("I dati indicati non sono corretti")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // APPLICA DI NUOVO I CLICK
                                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                            spin_kit.setVisibility(View.INVISIBLE);
                                            if (language.equals("it")) {
                                                errorTitle = "Errore.";
                                                wrongLoginMessage = "Email o password non corrispondono.";
                                            } else if (language.equals("en")) {
                                                errorTitle = "Error.";
                                                wrongLoginMessage = "Email or password do not match.";
                                            }

                                            Typeface kMyFont = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
                                            AlertDialog alert = new AlertDialog.Builder(Registration.this).setTitle(errorTitle).setMessage(wrongLoginMessage).create();
                                            alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {


                                                }
                                            });
                                            alert.show();
                                            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#000000"));
                                            TextView textView = (TextView) alert.findViewById(android.R.id.message);
                                            textView.setTypeface(kMyFont);
                                        }
                                    });
                                } else if (result.contains("503 Service Unavailable")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // APPLICA DI NUOVO I CLICK
                                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                            spin_kit.setVisibility(View.INVISIBLE);
                                            if (language.equals("it")) {
                                                errorTitle = "Errore.";
                                                maintenanceMessage = "Il server è in manutenzione. Riprovare tra poco.";
                                            } else if (language.equals("en")) {
                                                errorTitle = "Error.";
                                                maintenanceMessage = "The server is down for maintenance. Please try again soon.";
                                            }

                                            Typeface kMyFont = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
                                            AlertDialog alert = new AlertDialog.Builder(Registration.this).setTitle(errorTitle).setMessage(maintenanceMessage).create();
                                            alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {


                                                }
                                            });
                                            alert.show();
                                            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#000000"));
                                            TextView textView = (TextView) alert.findViewById(android.R.id.message);
                                            textView.setTypeface(kMyFont);
                                        }
                                    });
                                } else if (result.contains("Area riservata")) {
                                    HttpClient client1 = new DefaultHttpClient();
                                    HttpPost post1 = new HttpPost(
                                            server + "/user/banned.php");
                                    List<NameValuePair> list1 = new ArrayList<NameValuePair>();
                                    list1.add(new BasicNameValuePair("user_id", email));
                                    post1.setEntity(new UrlEncodedFormEntity(list1));
                                    HttpResponse response1 = client1.execute(post1);
                                    HttpEntity respEntity1 = response1.getEntity();
                                    String responseBody1 = EntityUtils.toString(respEntity1);
                                    client1.getConnectionManager().shutdown();

                                    Log.d("Response", " Banned: " + responseBody1);

                                    resultBanned = responseBody1;

                                    // An exact match on "0" means not banned. A reply with extra
                                    // whitespace matches neither "0" nor "1" and falls through to
                                    // enableClicksAgain with no message.
                                    if (resultBanned.equals("0")) {
                                        // The email is stored under the lowercase "logged" key,
                                        // which is separate from the "Logged" flag that onCreate
                                        // checks.
                                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("logged", email).commit();

                                        // Coins saved by earlier versions are kept in the private
                                        // "your_prefs" file under "your_int_key", with 0 as the
                                        // default when nothing is stored.
                                        SharedPreferences pref = getSharedPreferences("your_prefs", Activity.MODE_PRIVATE);
                                        coins = pref.getInt("your_int_key", 0);
                                        if(coins > 0){
                                            WifiManager wim= (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                            // formatIpAddress turns the Wi-Fi IPv4 address, which
                                            // is held as an int, into dotted text for the upload.
                                            String ip = Formatter.formatIpAddress(wim.getConnectionInfo().getIpAddress());
                                            String action_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                                    Settings.Secure.ANDROID_ID);
                                            // The action id is the Android ID with a fixed suffix,
                                            // so an ID of "X" becomes "X_versioniprecedenti".
                                            action_id = action_id + "_versioniprecedenti";
                                            HttpClient client2 = new DefaultHttpClient();
                                            HttpPost post2 = new HttpPost(
                                                    server + "/addtodatabase/coins2.6.php");
                                            List<NameValuePair> list2 = new ArrayList<NameValuePair>();
                                            list2.add(new BasicNameValuePair("user_id", email));
                                            list2.add(new BasicNameValuePair("description", "Versioni precedenti"));
                                            list2.add(new BasicNameValuePair("coins", String.valueOf(coins)));
                                            list2.add(new BasicNameValuePair("ip", ip));
                                            list2.add(new BasicNameValuePair("action_id", action_id));
                                            list2.add(new BasicNameValuePair("imei", IMEI));
                                            list2.add(new BasicNameValuePair("bluetoothmac", bluetooth_mac));
                                            list2.add(new BasicNameValuePair("wifimac", wifimac));

                                            // The upload sends the email, a description, the coin
                                            // count, the IP address, the action id and the IMEI,
                                            // Bluetooth MAC and Wi-Fi MAC gathered by
                                            // readDeviceInfo.
                                            post2.setEntity(new UrlEncodedFormEntity(list2));
                                            HttpResponse response2 = client2.execute(post2);
                                            client2.getConnectionManager().shutdown();

                                            Log.d("COINSVALUE", "" + String.valueOf(coins));
                                            Log.d("IPVALUE", "" + ip);
                                            // Only an HTTP 200 reply clears the local balance to
                                            // 0; any other status keeps the coins, so the next
                                            // successful login tries the upload again.
                                            if (response2.getStatusLine().getStatusCode() == 200) {
                                                coins = 0;
                                                SharedPreferences.Editor editor = getSharedPreferences("your_prefs", MODE_PRIVATE).edit();
                                                editor.putInt("your_int_key", coins);
                                                editor.commit();
                                            }

                                        }
                                        // The success dialog is shown even if the coin upload got
                                        // a non-200 reply; an exception thrown during the upload
                                        // goes to the catch instead.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                spin_kit.setVisibility(View.INVISIBLE);
                                                hideSoftKeyboard(Registration.this);

                                                if (language.equals("it")) {
                                                    loginSuccessfulTitle = "Login effettuato con successo.";
                                                    clickOkMessage = "Clicca su OK per accedere.";
                                                } else if (language.equals("en")) {
                                                    loginSuccessfulTitle = "Login successful.";
                                                    clickOkMessage = "Click on OK to enter.";
                                                }

                                                Typeface kMyFont = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
                                                // setCancelable(false) means back or an outside tap
                                                // cannot close the dialog, so OK is the only way
                                                // forward.
                                                AlertDialog alert = new AlertDialog.Builder(Registration.this).setCancelable(false).setTitle(loginSuccessfulTitle).setMessage(clickOkMessage).create();
                                                alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // These writes make onCreate send the user straight
                                                        // to MainActivity from now on: "Logged" is "Yes",
                                                        // "NewVersion" is "Yes" and "Email" holds the
                                                        // account.
                                                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("Logged", "Yes").commit();
                                                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("Email", email).commit();

                                                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("NewVersion", "Yes").commit();

                                                        Intent intent = new Intent(Registration.this, MainActivity.class);
                                                        startActivity(intent);
                                                        overridePendingTransition(0, 0);
                                                        // The dialog is dismissed after MainActivity is
                                                        // started, and this activity stays in the back
                                                        // stack.
                                                        dialog.dismiss();
                                                    }
                                                });
                                                alert.show();
                                                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#000000"));
                                                TextView textView = (TextView) alert.findViewById(android.R.id.message);
                                                textView.setTypeface(kMyFont);
                                            }
                                        });
                                    } else if (resultBanned.equals("1")) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // APPLICA DI NUOVO I CLICK
                                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                spin_kit.setVisibility(View.INVISIBLE);
                                                if (language.equals("it")) {
                                                    bannedTitle = "Errore.";
                                                    bannedMessage = "Il tuo account è stato bannato.";
                                                } else if (language.equals("en")) {
                                                    bannedTitle = "Error.";
                                                    bannedMessage = "Your account has been banned.";
                                                }

                                                Typeface kMyFont = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
                                                AlertDialog alert = new AlertDialog.Builder(Registration.this).setTitle(bannedTitle).setMessage(bannedMessage).create();
                                                alert.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {


                                                    }
                                                });
                                                alert.show();
                                                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#000000"));
                                                TextView textView = (TextView) alert.findViewById(android.R.id.message);
                                                textView.setTypeface(kMyFont);
                                            }
                                        });
                                    } else {
                                        enableClicksAgain();
                                    }

                                } else {
                                    // An authentication reply that matches none of the known
                                    // substrings restores touches and the spinner without any
                                    // message.
                                    enableClicksAgain();
                                }
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                            // Network or parsing failures anywhere in the exchange end up here,
                            // and touches are restored so the form is not left frozen.
                            enableClicksAgain();
                        }

                    }
                });
                t.start();
                // join() blocks the AsyncTask's background thread until the worker ends; an
                // InterruptedException from it is caught by the generic catch below.
                t.join();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                System.out.println("Unexcepted Exception");
                e.printStackTrace();
            }
            // Returns null because the task's result type is Void; onPostExecute receives it only
            // to close the progress dialog.
            return null;
        }

        // APPLICA DI NUOVO I CLICK
        private void enableClicksAgain() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    spin_kit.setVisibility(View.INVISIBLE);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so the progress dialog is already up
            // when the requests start.
            mProgress = new ProgressDialog(Registration.this);

            if (language.equals("it")) {
                progressMessage = "Login in corso..";

            } else if (language.equals("en")) {
                progressMessage = "Login in progress..";

            }
            // For a language other than "it" or "en", progressMessage keeps whatever value it had
            // before.
            mProgress.setMessage(progressMessage);
            mProgress.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Checking for null and isShowing avoids dismissing a dialog that is already gone;
            // setting the field to null drops the reference to the closed dialog.
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
                mProgress = null;
            }

        }
    }

}
