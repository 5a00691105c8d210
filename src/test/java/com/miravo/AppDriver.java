/*
 * Keeps a list of Robolectric ActivityControllers that mirrors the Android back stack. open()
 * builds an Activity and drives it to visible. settle() repeatedly idles the main looper and calls
 * step(), which makes one change per pass: it opens one requested Activity or tears down one
 * finishing Activity and hands its result back by request code. Every user action ends in
 * settle(), so after an action returns, the stack reflects what the app asked for. reset() must
 * run before a screen is built, and launch() and start() both call it. View lookups, text dumps
 * and snapshots always work on the top Activity, plus the latest dialog while it shows.
 */
package com.miravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.miravo.db.DBCrud;
import com.miravo.util.Params;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.YSPfxx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in Robolectric the way Android would: starts the launcher Activity of the manifest, starts each
 * Activity the app asks for (with its Intent), finishes them, hands results back to the Activity that asked, and
 * lets background threads post back. Tests and AppRunTest drive it as a user would: type, click, scan, back.
 */
public class AppDriver {

    /**
     * Pairs a controller with the request code it was started with. The value -1 marks a plain
     * start, and only codes of 0 or more get a result delivered when the screen finishes.
     */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Index 0 is the bottom screen and the last element is the top one, the one current() returns.
     */
    private final List<Entry> stack = new ArrayList<>();
    /** Intents for screens that are not Activities of this app (camera, settings ...), in order. */
    public final List<Intent> outside = new ArrayList<>();

    /** Clears what the app keeps in static fields from an earlier test of the same JVM. */
    public static void reset() {
        // the host's media player: every scanning screen loads its warning tone (R.raw.warning), a half-second sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Runs before any screen is built, so a new Activity sees neither a database handle nor
        // Pfxx data left by the previous test.
        DBCrud.closeDatabase();
        Pfxx.cleardata();
        Pfxx.langcode = null;
    }

    /** The ERP stand-in's tenant and demo user (stubs/data/erp.json). */
    public static final String TENANT = "qs4dm7ta";
    public static final String USER = "a3f1c2d4-demo-4e8b-9c01-000000000001";

    /** What the login and the tenant choice leave behind for the demo user, with this warehouse picked. */
    public static void signIn(String pk_stordoc) {
        Application app = RuntimeEnvironment.getApplication();
        // Writes the tenant, user, version and warehouse first, and calls Pfxx.initPfxx only after
        // all of them are saved.
        SharedPreferenceUtil.SaveData("tenantId", TENANT);
        SharedPreferenceUtil.SaveData("userId", USER);
        Params.saveParamValue(app, Params.setParamValue("version", Pfxx.YonSuite));
        Params.savePkstordoc(app, pk_stordoc);
        Pfxx.initPfxx(app, true);
    }

    /** Asks the ERP stand-in: "reset" (back to its seed data) or "bills?tenant=ID" (the bills it stored). */
    public static String stub(String command) throws Exception {
        try (java.io.InputStream in = new java.net.URL(YSPfxx.getYSJsonWebUrl().replaceAll("(//[^/]+/).*", "$1") + "stub/" + command).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Starts the launcher Activity of the manifest. */
    public static AppDriver launch() {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The query is limited to this package. If the manifest declares no launcher Activity,
        // info is null and the next line throws.
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app.getPackageName(), info.activityInfo.name);
        AppDriver driver = new AppDriver();
        // -1 means the screen was not started for a result. launch() then settles, so anything the
        // first screen starts or finishes right away is applied before it returns.
        driver.open(main, -1);
        return driver.settle();
    }

    /** Starts one screen from an Intent like the one the app sends. */
    public static AppDriver start(Intent intent) {
        // Runs an empty setup, so the screen sees only the state that reset() leaves.
        return start(intent, () -> { });
    }

    /** Starts one screen from an Intent after setup has put on the clean state what earlier screens leave (the login's warehouse, rows). */
    public static AppDriver start(Intent intent, Runnable setup) {
        reset();
        // Setup runs after reset(), so what it writes survives into the screen. This method does
        // not settle, so the caller decides when queued work runs.
        setup.run();
        AppDriver driver = new AppDriver();
        driver.open(intent, -1);
        return driver;
    }

    public Activity current() {
        // Returns null on an empty stack. current(Class) then fails its isInstance check and
        // throws an AssertionError.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> type) {
        Activity activity = current();
        if (!type.isInstance(activity)) {
            throw new AssertionError("expected " + type.getSimpleName() + " on top, got " + describe());
        }
        return (T) activity;
    }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (Entry e : stack) {
            // Lists the screens bottom to top, space-separated, for example "A B" when B is on
            // top.
            sb.append(e.controller.get().getClass().getSimpleName()).append(' ');
        }
        return sb.toString().trim();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            // An Intent without a component makes getComponent() return null, and the resulting
            // exception is caught here as well. Both implicit Intents and unknown classes are
            // therefore recorded in outside instead of being opened.
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (Exception e) {
            outside.add(intent);
            return;
        }
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1).controller;
            // The screen below is paused and stopped, as a covered screen is on Android. A screen
            // that is already finishing is skipped, because step() will destroy it.
            if (!below.get().isFinishing()) {
                below.pause().stop();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // The entry is pushed before create(), so a screen that finishes or starts another one
        // during onCreate is already on the stack when step() looks for it.
        stack.add(new Entry(controller, requestCode));
        controller.create();
        if (!controller.get().isFinishing()) { // as on Android, a screen that finishes in onCreate is not shown
            controller.start().postCreate(null).resume().visible();
        }
    }

    /** Runs what the app posted, starts what it asked to start, closes what it finished; until nothing changes. */
    public AppDriver settle() {
        // Allows at most 50 rounds, each of which idles the looper and makes at most one change. A
        // screen that keeps starting others simply stops being processed after 50 rounds, without
        // any error.
        for (int round = 0; round < 50; round++) {
            ShadowLooper.idleMainLooper();
            if (!step()) {
                return this;
            }
        }
        return this;
    }

    private boolean step() {
        // Checks are made in a fixed order: for-result starts of every screen, bottom first, then
        // plain starts, then finishing screens. Each step returns after its first change. The loop
        // runs over a copy because open() adds to the stack.
        for (Entry e : new ArrayList<>(stack)) {
            ShadowActivity.IntentForResult next = shadowOf(e.controller.get()).getNextStartedActivityForResult();
            if (next != null) {
                // Robolectric logs each start in both lists: take it off the plain one too, or it opens twice
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // A start without a component is not an Activity of this app, so it is recorded as
                // an outside screen.
                if (next.intent.getComponent() == null) {
                    outside.add(next.intent);
                } else {
                    open(next.intent, next.requestCode);
                }
                return true;
            }
        }
        // Starts made without a request code are opened with -1, so nothing is sent back when they
        // finish.
        Intent fromApp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (fromApp != null) {
            open(fromApp, -1);
            return true;
        }
        // Scans from the top down, so the topmost finishing screen is closed first, and only one
        // is closed per step.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            Activity activity = e.controller.get();
            // The isDestroyed check keeps a screen that is already torn down from being destroyed
            // twice.
            if (activity.isFinishing() && !activity.isDestroyed()) {
                boolean top = i == stack.size() - 1;
                e.controller.pause().stop().destroy();
                stack.remove(i);
                if (i > 0) {
                    Entry caller = stack.get(i - 1);
                    if (e.requestCode >= 0) {
                        ShadowActivity shadow = shadowOf(activity);
                        // Only the entry directly below receives the result. The finished screen's
                        // own Intent is passed so Robolectric can match it to the request it was
                        // started for.
                        shadowOf(caller.controller.get()).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
                    }
                    // The screen below is restarted only when the closed screen was the top one.
                    // Closing a screen lower in the stack uncovers nothing, and a caller that is
                    // itself finishing is left for the next step.
                    if (top && !caller.controller.get().isFinishing()) {
                        caller.controller.restart().resume();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** Lets background threads (the login runs one) finish and post back, up to ms milliseconds or until the screen changes. */
    public AppDriver waitFor(long ms) {
        Activity before = current();
        // Polls in real time, settling every 50 ms, and stops early when a different Activity
        // object is on top. waitFor(3000), for example, makes about 60 polls when the screen does
        // not change.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            settle();
            if (current() != before) {
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return settle();
    }

    // ---- finding views ----

    public View view(String idName) {
        Activity activity = current();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        // getIdentifier returns 0 for an unknown name, and that case raises the same
        // AssertionError as a view that is missing from the screen.
        View v = id == 0 ? null : activity.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + idName + " on " + describe());
        }
        return v;
    }

    /** The shown view whose text is exactly this, on the top dialog if one shows, else on the screen. */
    public View viewWithText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = null;
        if (dialog != null && dialog.isShowing()) {
            v = findText(dialog.getWindow().getDecorView(), text);
        }
        if (v == null) {
            // The screen is laid out before the search so that list rows exist as child views and
            // can be found.
            layout(current());
            v = findText(current().getWindow().getDecorView(), text);
        }
        if (v == null) {
            throw new AssertionError("no view with text " + text + " on " + describe() + "\n" + screenText());
        }
        return v;
    }

    private static View findText(View v, String text) {
        // A view that is not VISIBLE hides its whole subtree. The search is depth-first and
        // returns the first match in child order.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- user actions ----

    /** Taps the field (it takes the focus) and types TEXT into it. */
    public AppDriver type(String idName, String text) {
        EditText field = (EditText) view(idName);
        // Focus comes before the text, so focus listeners run as they would on a tap. settle()
        // then runs any work the text change posted.
        field.requestFocus();
        field.setText(text);
        return settle();
    }

    public AppDriver click(String idName) {
        view(idName).performClick();
        return settle();
    }

    public AppDriver clickText(String text) {
        View v = viewWithText(text);
        // Climbs to the nearest clickable ancestor. If an AdapterView is met on the way, the tap
        // becomes an item click at this view's position. If no ancestor is clickable, the topmost
        // view reached is clicked.
        while (!v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
                // an item of a list (a choice dialog's too): the list takes the tap
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return settle();
            }
            v = (View) v.getParent();
        }
        v.performClick();
        return settle();
    }

    public AppDriver check(String idName, boolean checked) {
        CompoundButton box = (CompoundButton) view(idName);
        // Clicks only when the state differs, so listeners fire once and never fire for a click
        // that changes nothing.
        if (box.isChecked() != checked) {
            box.performClick();
        }
        return settle();
    }

    /** Clicks a button of the dialog on top: "ok"/"cancel" (positive/negative) or the button's text. */
    public AppDriver dialog(String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog shows on " + describe());
        }
        // "ok" and "cancel" map to the positive and negative buttons only on an AlertDialog. Any
        // other text, or any other kind of dialog, goes through clickText, which searches the
        // dialog first.
        if (dialog instanceof AlertDialog && ("ok".equals(button) || "cancel".equals(button))) {
            ((AlertDialog) dialog).getButton("ok".equals(button) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        } else {
            return clickText(button);
        }
        return settle();
    }

    /** Clicks item at position of the list or grid with this id (positions as the widget counts them); picks it in a drop-down. */
    public AppDriver item(String idName, int position) {
        AdapterView<?> list = (AdapterView<?>) view(idName);
        // A drop-down is picked by selection instead of an item click. The layout and settle()
        // that follow let the selection listener run.
        if (list instanceof Spinner) {
            list.setSelection(position);
            layout(current());
            return settle();
        }
        layout(current());
        touchable(list, position);
        // The first laid-out child is passed as the view argument whatever the position, or null
        // if there is none. Listeners should read the position, not that view.
        list.performItemClick(list.getChildCount() > 0 ? list.getChildAt(0) : null, position, list.getItemIdAtPosition(position));
        return settle();
    }

    /** A user touches only an item that is there and enabled (not a header cell, not past the end). */
    private static void touchable(AdapterView<?> list, int position) {
        android.widget.Adapter adapter = list.getAdapter();
        // For example, with 3 items position 3 throws "no item 3 to touch among 3". A row the
        // ListAdapter reports as disabled throws as well.
        if (position < 0 || position >= adapter.getCount()
                || adapter instanceof ListAdapter && !((ListAdapter) adapter).isEnabled(position)) {
            throw new AssertionError("no item " + position + " to touch among " + adapter.getCount());
        }
    }

    public AppDriver longItem(String idName, int position) {
        AbsListView list = (AbsListView) view(idName);
        layout(current());
        touchable(list, position);
        // Calls the listener directly, so a list with no long-click listener throws a
        // NullPointerException here.
        AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
        listener.onItemLongClick(list, list.getChildAt(0), position, list.getItemIdAtPosition(position));
        return settle();
    }

    /** A scanner that types into the focused barcode field and sends Enter. */
    public AppDriver scan(String idName, String code) {
        EditText field = (EditText) view(idName);
        field.requestFocus();
        field.setText(code);
        // Sends both key down and key up for Enter, the way a hardware scanner ends a code, so key
        // listeners on the field see a complete press.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        return settle();
    }

    /** Pulls the list down from its top and lets go (pull-to-refresh), then runs what the app posted for later. */
    public AppDriver pull(String idName) {
        View list = view(idName);
        layout(current());
        long t = SystemClock.uptimeMillis();
        // Touches down at y=10, moves to y=400 after 100 ms and lifts after 200 ms: a 390-pixel
        // drag straight down in one column.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
        // Advances the main looper by 5 seconds of simulated time, so delayed posts such as a
        // refresh ending can run without a real wait.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        return settle();
    }

    public AppDriver back() {
        current().onBackPressed();
        return settle();
    }

    /** Bluetooth on, with this device paired (what the user does in the system settings). */
    public static void pairBluetooth(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The bonded set is copied before the device is added, so devices paired earlier stay
        // paired.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(adapter).setEnabled(true);
    }

    /** The device at the other end of a connected Bluetooth socket sends text; the app reads it. */
    public AppDriver bluetoothSends(BluetoothSocket socket, String text) throws Exception {
        // Bytes written to this feeder appear on the socket's input stream, where the app reads
        // them.
        OutputStream device = shadowOf(socket).getInputStreamFeeder();
        device.write(text.getBytes(StandardCharsets.UTF_8));
        device.flush();
        // Waits up to 40 × 25 = 1000 ms for the app to drain the bytes, then 100 ms more for its
        // reading thread to post back before settling.
        for (int i = 0; i < 40 && socket.getInputStream().available() > 0; i++) {
            Thread.sleep(25);
        }
        Thread.sleep(100);
        return settle();
    }

    // ---- what the user sees ----

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog is showing, so callers can use null to mean no dialog.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString().trim();
    }

    /** The latest dialog is not one of a screen below the top one (a screen started from a dialog covers it). */
    private boolean overTop() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.content.Context owner = dialog == null ? null : dialog.getContext();
        // Unwraps wrapper contexts until an Activity is reached. A dialog with no Activity owner,
        // or one owned by the top screen, counts as being over the top.
        while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
            owner = ((android.content.ContextWrapper) owner).getBaseContext();
        }
        return !(owner instanceof Activity) || owner == current();
    }

    /** The visible texts of the screen (and of a dialog over it), one per line. */
    public String screenText() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(describe()).append("]\n");
        layout(current());
        collect(current().getWindow().getDecorView(), sb);
        String dialog = dialogText();
        if (dialog != null) {
            // a modal message of a screen that has closed since: on a device it waited for its OK before the screen closed
            sb.append(overTop() ? "-- dialog --\n" : "-- dialog of a closed screen --\n").append(dialog).append('\n');
        }
        if (lastToast() != null) {
            sb.append("-- toast: ").append(lastToast()).append('\n');
        }
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString().trim();
            String hint = t.getHint() == null ? "" : t.getHint().toString();
            // Checkables get "[x] " or "[ ] ", buttons are wrapped as "<OK>", and edit fields as
            // "_text_". An empty field shows its hint, as in "_(hint)_". A CompoundButton takes
            // the checkable mark and gets no closing ">".
            String mark = v instanceof Checkable ? (((Checkable) v).isChecked() ? "[x] " : "[ ] ")
                    : v instanceof Button ? "<" : v instanceof EditText ? "_" : "";
            String end = v instanceof Button && !(v instanceof CompoundButton) ? ">" : v instanceof EditText ? "_" : "";
            // Empty texts are skipped, except in edit fields, so blank labels add no lines.
            if (!text.isEmpty() || v instanceof EditText) {
                sb.append(mark).append(text.isEmpty() ? "(" + hint + ")" : text).append(end).append('\n');
            }
        }
        // An adapter view with an adapter but no laid-out children lists each item's toString()
        // with a "* " prefix, so its rows still show up in the dump.
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null && ((ViewGroup) v).getChildCount() == 0) {
            ListAdapter adapter = (ListAdapter) ((AdapterView<?>) v).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                sb.append("* ").append(adapter.getItem(i)).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Every lookup, dump and snapshot measures the screen at exactly 480×800 pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    /** Writes the screen's texts (name.txt) and a picture of it (name.png, with the dialog on top if one shows). */
    public void snapshot(File dir, String name) throws Exception {
        dir.mkdirs();
        String text = screenText();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".txt"))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        View decor = current().getWindow().getDecorView();
        layout(current());
        decor.jumpDrawablesToCurrentState(); // check marks drawn as they end, not as their animation starts
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && overTop()) {
            View d = dialog.getWindow().getDecorView();
            // The dialog is laid out 440 pixels wide and at most 800 pixels tall.
            d.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            d.layout(0, 0, 440, d.getMeasuredHeight());
            // Dims the screen behind the dialog with semi-transparent black.
            canvas.drawColor(0x66000000);
            canvas.save();
            // Centers the dialog vertically with a 20-pixel left margin. A 300-pixel-tall dialog,
            // for example, gets a top offset of (800 - 300) / 2 = 250. A dialog taller than 800
            // pixels is clamped to an offset of 0.
            canvas.translate(20, Math.max(0, (800 - d.getMeasuredHeight()) / 2));
            d.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
