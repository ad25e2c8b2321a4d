package sephiroth.com.makemoneyearnforfreeit;

import android.content.Context;
import android.preference.PreferenceManager;

import apiserver.ApiServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app on a fresh phone, with the server's stand-in from stubs/ on this machine, and carries out the
 *  user's steps (-Dsteps="tap English; type editText a@b.it; back"): after each it prints the screen and saves
 *  it as target/screen-N.png. -Dmaintenance=true puts the server down for maintenance; -Dcoins=N leaves on the
 *  phone the coins of an earlier version. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer();
        // The path is relative to the working directory; the line format is the one ApiServer.load
        // reads.
        server.load(Paths.get("stubs/accounts.txt"));
        server.maintenance = Boolean.getBoolean("maintenance");
        Phone phone = new Phone();
        PreferenceManager.getDefaultSharedPreferences(phone.application).edit().putString("Server", server.address()).commit();
        phone.application.getSharedPreferences("your_prefs", Context.MODE_PRIVATE).edit()
                .putInt("your_int_key", Integer.getInteger("coins", 0)).commit();
        phone.launch();
        show(phone, 0);
        // With no steps, split gives one empty string, and the loop below stops at once. It also
        // stops at the first blank step, so "tap A;;back" never goes back.
        String[] steps = System.getProperty("steps", "").split(";");
        for (int i = 0; i < steps.length && !steps[i].isBlank(); i++) {
            String[] step = steps[i].trim().split(" ", 2);
            System.out.println("> " + steps[i].trim());
            if (step[0].equals("tap")) phone.tap(step[1]);
            else if (step[0].equals("type")) phone.type(step[1].split(" ", 2)[0], step[1].split(" ", 2)[1]);
            else if (step[0].equals("back")) phone.back();
            else throw new IllegalArgumentException("steps are: tap WORDS, type ID TEXT, back");
            show(phone, i + 1);
        }
        server.stop();
    }

    private static void show(Phone phone, int n) throws Exception {
        // Screen 0 is the one after launch; screen N is the one after step N.
        phone.capture("target/screen-" + n + ".png");
        System.out.println("screen " + n + ": " + phone.screen() + "  (target/screen-" + n + ".png)");
    }
}
