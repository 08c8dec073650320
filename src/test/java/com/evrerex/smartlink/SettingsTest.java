/*
 * Robolectric tests of the settings screens reached from Main through EQ and setup, with the stub
 * head unit supplying options, versions and answers. tap() finds a view by its exact label or
 * description, climbs to the nearest clickable ancestor, clicks it and runs the host for 500 ms;
 * pick() reads a picker list's rows and item-clicks the matching one; install() registers fake
 * apps with Robolectric's package manager so the app pickers have candidates. Version checks run
 * against a proxy that refuses connections and a loopback HTTP server, with AsyncTask work forced
 * onto the calling thread.
 */
package com.evrerex.smartlink;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerex.stubs.HeadUnit;
import com.evrerex.stubs.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final HeadUnit unit = new HeadUnit();
    private final Host host = new Host(unit);

    /** Taps the shown view with this text or description (or the clickable row holding it). */
    private void tap(View in, int label) {
        String text = host.app.getString(label);
        ArrayList<View> found = new ArrayList<>();
        // The search matches substrings regardless of case and also collects description matches,
        // so the loop keeps only a view whose text or description equals the label and that is on
        // screen.
        in.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : found) {
            boolean exact = text.equals(String.valueOf(v.getContentDescription()))
                    || v instanceof TextView && text.contentEquals(((TextView) v).getText());
            if (!exact || !v.isShown()) continue;
            while (!v.isClickable()) v = (View) v.getParent();
            v.performClick();
            host.run(500);
            return;
        }
        // Reached only when no shown view carries exactly this label.
        fail("nothing labelled " + text);
    }

    private void tap(Activity a, int label) {
        tap(a.getWindow().getDecorView(), label);
    }

    /** Main, its EQ button, then the EQ screen's settings button. */
    private SettingsActivity settings() {
        tap(host.start(), R.string.eq);
        tap(host.top(), R.string.setup);
        // The longer run lets the settings screen open and the unit answer its first queries
        // before the test looks.
        host.run(1500);
        return host.top(SettingsActivity.class);
    }

    private static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    private static CheckBox box(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The rows of a picker list, as the user reads them; picks the one with this label. */
    private static List<String> pick(Activity a, int list, int nameId, String label) {
        ListView view = a.findViewById(list);
        ListAdapter adapter = view.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, so each label read
            // belongs to that row alone.
            View row = adapter.getView(i, null, view);
            names.add(String.valueOf(((TextView) row.findViewById(nameId)).getText()));
            // The matching row is clicked while listing goes on, so the returned names still hold
            // every row.
            if (names.get(i).equals(label)) view.performItemClick(row, i, i);
        }
        return names;
    }

    /** An app on the phone: a launcher activity and the given other intent filters. */
    private void install(String pkg, String label, IntentFilter... filters) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        pm.installPackage(info);
        // Each fake app gets one activity named after its package, and the launcher filter and any
        // extra filters all point at it.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(component);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, launcher);
        for (IntentFilter f : filters) pm.addIntentFilterForActivity(component, f);
    }

    private static IntentFilter view(String scheme, String type) throws Exception {
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme(scheme);
        // A null type gives a filter on the scheme alone, as with geo for the maps app.
        if (type != null) f.addDataType(type);
        return f;
    }

    @Test
    public void settingsShowsTheRowsAndVersionsTheUnitReportsAndItsAnswersSetTheBoxes() {
        // Beside 0x0004 this value also shows the beep and both time rows, as the loop checks;
        // with 0x0004 alone the next test finds them hidden.
        unit.options = 0x0036;
        unit.beep = 1;
        SettingsActivity s = settings();
        for (int row : new int[]{R.id.settings_beep, R.id.settings_time_sync, R.id.settings_time_24hour, R.id.settings_light}) {
            assertEquals(View.VISIBLE, s.findViewById(row).getVisibility());
        }
        assertTrue(box(s, R.id.checkbox_beep).isChecked());
        assertTrue(box(s, R.id.checkbox_time_sync).isChecked());

        tap(s, R.string.lb_version);
        assertTrue(s.findViewById(R.id.layout_version).isShown());
        assertEquals(unit.model, text(s, R.id.text_model));
        assertEquals(unit.hardware, text(s, R.id.text_hardware_version));
        // The same version string is handed to CheckVersionAsyncTask in the last test.
        assertEquals("1.20.0096", text(s, R.id.text_app_version));

        box(s, R.id.checkbox_beep).performClick();
        host.run(500);
        // The click goes through the unit: its beep field drops to 0 and the box follows.
        assertEquals(0, unit.beep);
        assertFalse(box(s, R.id.checkbox_beep).isChecked());

        box(s, R.id.checkbox_time_sync).performClick();
        host.run(500);
        assertEquals(0, Settings.getTimeSyncSetting(s));
        // Turning time sync off disables the 24-hour box.
        assertFalse(box(s, R.id.checkbox_time_24hour).isEnabled());
    }

    @Test
    public void theOptionBitsChooseTheRowsAndQueries() {
        unit.options = 0x0004;
        SettingsActivity s = settings();
        assertEquals(View.VISIBLE, s.findViewById(R.id.settings_light).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.settings_radio_area).getVisibility());
        for (int row : new int[]{R.id.settings_beep, R.id.settings_time_sync, R.id.settings_time_24hour}) {
            assertEquals(View.GONE, s.findViewById(row).getVisibility());
        }
        // Besides hiding rows, the options also keep the screen from sending their queries: none
        // of these three requests is logged.
        assertNull(unit.lastRequest(1, 15));
        assertNull(unit.lastRequest(11, 49));
        assertNull(unit.lastRequest(11, 35));
    }

    @Test
    public void the24HourBoxIsTheUnitsFlagInvertedBothWays() {
        unit.date[0] = 0; // 24-hour
        SettingsActivity s = settings();
        CheckBox hours = box(s, R.id.checkbox_time_24hour);
        assertTrue(hours.isChecked());

        // The box greys out at the click and, after the run, is enabled again with its check taken
        // from the unit's answer.
        hours.performClick();
        assertFalse(hours.isEnabled());
        host.run(500);
        // Unchecking 24-hour sends 1, the inverse of the box, and unit.date[0] keeps that inverted
        // flag.
        assertEquals(1, unit.lastRequest(11, 37)[0]);
        assertFalse(hours.isChecked());
        assertTrue(hours.isEnabled());

        hours.performClick();
        host.run(500);
        assertEquals(0, unit.date[0]);
        assertTrue(hours.isChecked());
    }

    @Test
    public void radioAreaStepsOnTheUnitAndShowsTheAreaReadBack() {
        unit.radioArea = 1;
        SettingsActivity s = settings();
        View row = s.findViewById(R.id.settings_radio_area);
        assertEquals("Europe", text(s, R.id.text_radio_area));
        tap(row, R.string.lb_next);
        // Next sends 1 and prev sends 0; the name shown is the area read back from the unit after
        // each step, so Europe, then USA, then two prevs reach OIRT.
        assertEquals(1, unit.lastRequest(2, 41)[0]);
        assertEquals("USA", text(s, R.id.text_radio_area));
        tap(row, R.string.lb_prev);
        tap(row, R.string.lb_prev);
        assertEquals(0, unit.lastRequest(2, 41)[0]);
        assertEquals("OIRT", text(s, R.id.text_radio_area));
    }

    @Test
    public void pickedAppsShowOnTheirRowsAndMainsButtonsStartThem() throws Exception {
        install("com.google.android.apps.maps", "Maps", view("geo", null));
        install("com.waze", "Waze");
        install("com.whatsapp", "WhatsApp");
        install("org.example.player", "Player", view("file", "audio/*"));
        SettingsActivity s = settings();

        tap(s, R.string.lb_map_app);
        // Waze is listed though installed with no geo filter, so the map list does not rest on
        // that filter alone; the names come back with Maps first.
        assertEquals(Arrays.asList("Maps", "Waze"), pick(s, R.id.list_apps, R.id.text_app_name, "Waze"));
        tap(s, R.string.lb_music_app);
        // Only the app with a file filter for audio types is offered for music.
        assertEquals(Collections.singletonList("Player"), pick(s, R.id.list_apps, R.id.text_app_name, "Player"));
        tap(s, R.string.lb_message_app);
        assertEquals(Collections.singletonList("WhatsApp"), pick(s, R.id.list_apps, R.id.text_app_name, "WhatsApp"));
        tap(s, R.string.lb_voice_app);
        // The voice list is wider: it includes the map and music apps as well.
        assertTrue(pick(s, R.id.list_apps, R.id.text_app_name, "Maps").containsAll(Arrays.asList("Maps", "Waze", "Player")));
        // Back closes the picker and returns to the settings rows, which now show each pick.
        s.onBackPressed();
        host.run(300);
        assertEquals("Waze", text(s, R.id.text_map_app));
        assertEquals("Player", text(s, R.id.text_music_app));
        assertEquals("WhatsApp", text(s, R.id.text_message_app));
        assertEquals("Maps", text(s, R.id.text_voice_app));
        assertEquals("com.google.android.apps.maps", Settings.getVoiceAppPackage(s));

        // Backs out to Main one screen at a time so its buttons can be used.
        while (!(host.top() instanceof MainActivity)) {
            host.top().onBackPressed();
            host.run(500);
        }
        tap(host.top(), R.string.lb_gps);
        tap(host.top(), R.string.lb_music);
        tap(host.top(), R.string.lb_message);
        List<String> started = new ArrayList<>();
        // host.external collects the intents started outside the app; each button's intent names
        // the picked package, in tap order.
        for (Intent i : host.external) started.add(i.getPackage());
        assertEquals(Arrays.asList("com.waze", "org.example.player", "com.whatsapp"), started);
    }

    @Test
    public void prevAndNextStepThroughTheInstalledKnownMapAndMessageApps() throws Exception {
        install("com.google.android.apps.maps", "Maps");
        install("com.waze", "Waze");
        install("com.facebook.orca", "Messenger");
        install("com.whatsapp", "WhatsApp");
        SettingsActivity s = settings();
        View map = s.findViewById(R.id.settings_map_app);
        View message = s.findViewById(R.id.settings_message_app);
        // With nothing picked, next first chooses Maps and then Waze; prev goes back to Maps.
        tap(map, R.string.lb_next);
        assertEquals("Maps", text(s, R.id.text_map_app));
        tap(map, R.string.lb_next);
        assertEquals("Waze", text(s, R.id.text_map_app));
        tap(map, R.string.lb_prev);
        assertEquals("com.google.android.apps.maps", Settings.getMapAppPackage(s));
        // On the message row next chooses Messenger, and prev from there chooses WhatsApp.
        tap(message, R.string.lb_next);
        assertEquals("Messenger", text(s, R.id.text_message_app));
        tap(message, R.string.lb_prev);
        assertEquals("com.whatsapp", Settings.getMessageAppPackage(s));
    }

    @Test
    public void aChosenLanguageRestartsTheScreensInIt() {
        SettingsActivity s = settings();
        tap(s, R.string.lb_language);
        pick(s, R.id.list_languages, R.id.text_language_name, "German");
        host.run(1000);
        // After picking German a single activity remains, Main, so the task was restarted rather
        // than one screen recreated.
        assertEquals(1, host.task.size());
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("de", host.top().getResources().getConfiguration().getLocales().get(0).getLanguage());
        ArrayList<View> found = new ArrayList<>();
        // Telefon is German text, so finding it shown proves the new screen's strings come from
        // the German resources.
        host.top().getWindow().getDecorView().findViewsWithText(found, "Telefon", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).isShown());
    }

    @Test
    public void lightShowsTheUnitsColourAndFollowsItsAnswer() {
        unit.options = 0x0004;
        unit.keyLight[0] = 2;
        tap(settings(), R.string.light);
        LightActivity light = host.top(LightActivity.class);
        assertTrue(light.findViewById(R.id.button_red).isSelected());
        light.findViewById(R.id.button_white).performClick();
        host.run(500);
        // White goes out as 6 with 255 and the unit stores 6; before it, the stored 2 made red the
        // selected button.
        assertEquals("[6, 255]", Arrays.toString(unit.lastRequest(11, 41)));
        assertEquals(6, unit.keyLight[0]);
        assertTrue(light.findViewById(R.id.button_white).isSelected());
        assertFalse(light.findViewById(R.id.button_red).isSelected());
    }

    @Test
    public void aThemeReleasedInThePickerIsSavedAndShownOnTheSourceScreens() {
        tap(settings(), R.string.theme);
        ThemeActivity theme = host.top(ThemeActivity.class);
        host.run(500);
        HScrollPickView picker = theme.findViewById(R.id.scroll_theme);
        View item = ((ViewGroup) picker.getChildAt(0)).getChildAt(3); // theme 2, after the spacer
        // Scrolls so the item's centre sits at the picker's centre, the position the release below
        // settles on.
        picker.scrollTo(item.getLeft() + item.getWidth() / 2 - picker.getWidth() / 2, 0);
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP is enough for the picker to take the centred item; no down or move is
        // sent.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        host.run(300);
        assertEquals(2, Settings.getLastTheme(theme));

        while (!(host.top() instanceof MainActivity)) {
            host.top().onBackPressed();
            host.run(500);
        }
        BitmapDrawable bg = (BitmapDrawable) host.top().findViewById(R.id.layout_root).getBackground();
        // Theme 2 must give Main the bg_3v background; one decoded pixel is compared because the
        // drawables are separate bitmap objects.
        int expected = BitmapFactory.decodeResource(host.app.getResources(), R.drawable.bg_3v).getPixel(0, 0);
        assertEquals(expected, bg.getBitmap().getPixel(0, 0));
    }

    @Test
    public void privacyPolicyOpensFromSplashSettingsAndGoesBack() {
        host.phone(false);
        // Settings is opened from the splash screen here, not from Main.
        tap(host.launch(), R.string.setup);
        tap(host.top(), R.string.privacy_policy);
        Activity policy = host.top(PrivacyPolicyActivity.class);
        assertEquals(host.app.getString(R.string.privacy_policy), text(policy, R.id.text_title));
        assertEquals(host.app.getString(R.string.privacy_policy_text), text(policy, R.id.text_privacy_policy));
        tap(policy, R.string.lb_back);
        assertTrue(host.top() instanceof SettingsActivity);
    }

    @Test
    public void checkForUpdatesWithNoNetworkSaysTheCheckFailed() throws Exception {
        // No network: every connection goes through a proxy on a closed loopback port.
        List<URI> asked = new ArrayList<>();
        // Binding port 0 and closing at once yields a loopback port nothing listens on, so the
        // proxy refuses every connection.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", socket.getLocalPort()));
        ProxySelector saved = ProxySelector.getDefault();
        // Every connection in this JVM goes through this selector while set, so the finally block
        // puts the old one back.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri);
                return Collections.singletonList(nowhere);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            // Runs AsyncTask work on the calling thread so the toast exists by the next assertion.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            tap(settings(), R.string.lb_check_version);
            assertEquals(host.app.getString(R.string.version_check_failed), ShadowToast.getTextOfLatestToast());
            // A single selector call shows the check made one connection attempt and did not
            // retry.
            assertEquals(1, asked.size());
        } finally {
            ProxySelector.setDefault(saved);
        }
    }

    @Test
    public void theVersionCheckComparesTheVersionTheLoopbackPageOffers() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[][] cases = { // path, page, what the user is told
                {"/newer", "<div>Current Version</div><span>1.21.0001</span>", host.app.getString(R.string.new_version_available, "1.21.0001")},
                {"/older", "<p>Version: 1.9.1000</p>", host.app.getString(R.string.version_is_latest)},
                {"/none", "<p>Nothing here</p>", host.app.getString(R.string.version_check_failed)}};
        for (String[] c : cases) {
            server.createContext(c[0], exchange -> {
                // The declared length is the string length, which equals the byte count because
                // the pages are ASCII.
                exchange.sendResponseHeaders(200, c[1].length());
                exchange.getResponseBody().write(c[1].getBytes());
                exchange.close();
            });
        }
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // A fourth case asks for a path with no context; the server answers it with an error,
            // and the check must report failure as for a page without a version.
            for (String[] c : Arrays.asList(cases[0], cases[1], cases[2], new String[]{"/missing", "", cases[2][2]})) {
                // Each case uses a fresh task against the installed 1.20.0096: 1.21.0001 is newer,
                // and 1.9.1000 is older because the parts compare as numbers, 9 below 20, not as
                // text.
                new CheckVersionAsyncTask(host.app, "1.20.0096").execute(base + c[0]);
                // Idling the main looper delivers the task's result there, which shows the toast.
                shadowOf(Looper.getMainLooper()).idle();
                // The path is the failure message, naming the case that went wrong.
                assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
            }
        } finally {
            server.stop(0);
        }
    }
}
