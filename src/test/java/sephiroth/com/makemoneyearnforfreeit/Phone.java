package sephiroth.com.makemoneyearnforfreeit;

import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A phone for the app under Robolectric: it launches the app as the launcher does, follows the screens that
 *  the app opens, and lets a user tap, type and press back. */
public class Phone {
    public final Application application = RuntimeEnvironment.getApplication();
    public Activity activity;
    private int toasts;

    /** The state that a phone has: the user accepted the 7 permissions, the battery has reported itself, and
     *  the phone has an IMEI. */
    public Phone() {
        // These are the 7 permissions that the app asks for; one missing makes it ask for all 7
        // again.
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH);
        // A sticky broadcast, so the app gets this battery state at once when it registers for
        // ACTION_BATTERY_CHANGED.
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion").putExtra(BatteryManager.EXTRA_LEVEL, 80));
        // The IMEI that the coin upload must post; a test compares the two.
        shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    }

    public Phone launch() throws Exception {
        open(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
        return this;
    }

    private void open(Intent intent) throws Exception {
        // The class comes from the intent's component; open is only called with one.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ShadowDialog.reset(); // the new screen covers the dialogs of the one before
        // setup() takes the screen through create, start and resume and makes it visible.
        activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
    }

    /** Taps the button, field, dialog button or link whose text holds the given words. */
    public Phone tap(String words) throws Exception {
        Dialog dialog = dialog();
        // Without a dialog, a window flagged FLAG_NOT_TOUCHABLE means the app is busy, and a user
        // could not tap it.
        if (dialog == null && (activity.getWindow().getAttributes().flags & FLAG_NOT_TOUCHABLE) != 0) {
            throw new AssertionError("the screen takes no touches: " + screen());
        }
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        // An exact text wins first, so a word inside a longer text is only a fallback.
        TextView view = find(root, words, true);
        if (view == null) view = find(root, words, false);
        if (view == null) throw new AssertionError("nothing reads \"" + words + "\" on " + screen());
        CharSequence text = view.getText();
        // The offset of the middle of the words. "Registrati." in "Non hai un account?
        // Registrati." gives 20 + 11/2 = 25, which lands in that link and not in the question.
        int middle = text.toString().indexOf(words) + words.length() / 2;
        ClickableSpan[] links = text instanceof Spanned
                ? ((Spanned) text).getSpans(middle, middle, ClickableSpan.class) : new ClickableSpan[0];
        // A link only reacts through its span; a click on the view would miss it.
        if (links.length > 0) links[0].onClick(view);
        else view.performClick();
        settle();
        return this;
    }

    /** Taps the field with that id, then types the text into it. */
    public Phone type(String id, String text) throws Exception {
        TextView field = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        // Focus and a click first, so the app's own focus and click handlers run as they would for
        // a finger (the keyboard test relies on this).
        field.requestFocus();
        field.performClick();
        field.setText(text);
        settle();
        return this;
    }

    public Phone back() throws Exception {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        return this;
    }

    /** Runs the main thread until the screen no longer blocks touches and no progress dialog shows (the app's work
     *  is done), then follows the screen that the app opened, as Android would. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 500 × 20 ms = 10 s for work on other threads, such as HTTP calls, to post
        // its results back.
        for (int i = 0; i < 500 && ((activity.getWindow().getAttributes().flags & FLAG_NOT_TOUCHABLE) != 0
                || dialog() instanceof ProgressDialog); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric's Activity.getCurrentFocus() answers only what it is told
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        // getNextStartedActivity takes the intent off the queue, so each one is followed once. An
        // intent without a component, such as a browser link, is not followed. The old screen is
        // not finished.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) open(next);
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The screen's name and texts, those of a dialog on it, and a toast that came up since the last look. */
    public String screen() {
        String screen = activity.getClass().getSimpleName() + " " + texts(activity.getWindow().getDecorView(), new ArrayList<>());
        if (dialog() != null) screen += "\n  dialog " + texts(dialog().getWindow().getDecorView(), new ArrayList<>());
        // A toast is reported only once: the count seen last time is kept in toasts.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            screen += "\n  toast \"" + ShadowToast.getTextOfLatestToast() + "\"";
        }
        return screen;
    }

    static List<String> texts(View view, List<String> texts) {
        // A hidden or gone view is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    /** The first view that reads just those words (whole), or that holds them. */
    private static TextView find(View view, String words, boolean whole) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (whole ? text.equals(words) : text.contains(words)) return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), words, whole);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Saves what the screen shows, with a dialog on top of it, as a PNG. */
    public void capture(String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The screen must be laid out: createBitmap throws on a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog() != null) {
            View top = dialog().getWindow().getDecorView();
            // Dims the screen under the dialog with a 0x99 alpha (153/255, about 60%) black.
            canvas.drawColor(0x99000000);
            // Centres the dialog. For example, a 480 px screen and a 400 px dialog give a shift of
            // 40 px.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
