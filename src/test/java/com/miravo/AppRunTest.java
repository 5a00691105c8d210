/*
 * Launches the app from its launcher with a USB printer plugged in through the shadow, then runs a
 * script of steps taken from a system property. Each step is split into words and sent to the
 * matching AppDriver call. After each step the screen is snapshotted under a numbered name and its
 * text is printed. The snapshot for the launch itself is numbered 00. When no step runs, the test
 * only asserts that the login button is on screen.
 */
package com.miravo;

import static org.junit.Assert.assertTrue;

import com.miravo.ui.base.CommitActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app as a user starts it: the launcher Activity of the manifest, in Robolectric. Each step of the system
 * property "steps" (stubs/stub.sh run "step; step; ..."), then the screen is written to target/screens/NN.txt/.png.
 * Steps: type ID TEXT | click ID | text TEXT (click the view showing it) | check ID | uncheck ID | dialog ok|cancel|TEXT |
 * item ID N | longitem ID N | scan ID CODE | pull ID | back | wait MS | bluetooth NAME ADDRESS (Bluetooth on, device
 * paired) | scale TEXT (the connected Bluetooth scale sends a line).
 * Without steps it shows the launcher: the login screen. The device language is Chinese (zh-rCN), the app's default.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN", shadows = UsbPrinterShadow.class)
public class AppRunTest {

    @Test
    public void startsFromTheLauncherAndRunsTheSteps() throws Exception {
        File dir = new File("target/screens");
        UsbPrinterShadow.plugIn();
        AppDriver app = AppDriver.launch();
        app.snapshot(dir, "00-start");
        // An empty property splits into a single empty step, which is skipped, so n stays 0 and
        // the login check below runs.
        String steps = System.getProperty("steps", "");
        int n = 0;
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            // The limit of 3 keeps everything after the second word, spaces included, in w[2]:
            // "type et_note two words" gives w[2] = "two words".
            String[] w = step.split(" ", 3);
            switch (w[0]) {
                case "type": app.type(w[1], w.length > 2 ? w[2] : ""); break;
                case "click": app.click(w[1]); break;
                // The offset 5 skips "text " on the trimmed step, so the rest of the step is the
                // visible text, spaces and all.
                case "text": app.clickText(step.substring(5)); break;
                case "check": app.check(w[1], true); break;
                case "uncheck": app.check(w[1], false); break;
                case "dialog": app.dialog(step.substring(7)); break;
                case "item": app.item(w[1], Integer.parseInt(w[2])); break;
                case "longitem": app.longItem(w[1], Integer.parseInt(w[2])); break;
                case "scan": app.scan(w[1], w[2]); break;
                case "pull": app.pull(w[1]); break;
                case "back": app.back(); break;
                case "wait": app.waitFor(Long.parseLong(w[1])); break;
                case "bluetooth": AppDriver.pairBluetooth(w[1], w[2]); break;
                // This step needs the current screen to be a CommitActivity, or the cast fails.
                // The offset 6 skips "scale ", and CRLF ends the line the scale sends.
                case "scale": app.bluetoothSends(((CommitActivity) app.current())._socket, step.substring(6) + "\r\n"); break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            // Step numbers start at 01 because 00 is the launch, so a click as the third step is
            // saved as "03-click".
            String name = String.format("%02d-%s", ++n, w[0]);
            app.snapshot(dir, name);
            System.out.println("== " + name + ": " + step + "\n" + app.screenText());
        }
        if (n == 0) {
            System.out.println(app.screenText());
            assertTrue(app.screenText(), app.view("login_btn_login").isShown());
        }
    }
}
