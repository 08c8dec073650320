/*
 * STAND-IN, not product code: README's start command. Boots the app in Robolectric from the
 * launcher intent against the head-unit stand-in and prints what the screens show, until the main
 * screen shows the unit's source, mode and volume. The unit's state comes from the command line:
 * -Dunit.mode=0x2000 -Dunit.volume=12 -Dunit.maxVolume=40 -Dunit.functions=0x6121
 */
package com.evrerex.stubs;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrerex.smartlink.MainActivity;
import com.evrerex.smartlink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static int option(String name, int value) {
        String s = System.getProperty(name);
        return s == null || s.isEmpty() ? value : Integer.decode(s);
    }

    @Test
    public void start() {
        HeadUnit unit = new HeadUnit();
        unit.mode = option("unit.mode", unit.mode);
        unit.volume = option("unit.volume", unit.volume);
        unit.mainInfo[2] = (byte) option("unit.maxVolume", unit.mainInfo[2]);
        unit.funcList = option("unit.functions", unit.funcList);
        Host host = new Host(unit);
        host.phone();
        say("head unit '" + unit.name + "' advertising at " + unit.address);
        host.launch();
        Activity shown = null;
        int requests = 0;
        for (long t = 0; t < 120000 && !(host.top() instanceof MainActivity && requests > 2 && unit.requests.size() == requests); t += 100) {
            requests = unit.requests.size();
            host.run(100);
            if (host.top() != shown) {
                shown = host.top();
                say("screen: " + shown.getClass().getSimpleName());
            }
            for (int i = requests; i < unit.requests.size(); i++) {
                int[] r = unit.requests.get(i);
                say("  app asks " + r[0] + "/" + r[1] + (unit.connected() ? "" : " (no link)"));
            }
        }
        if (!(host.top() instanceof MainActivity)) {
            say("the main screen did not open");
            return;
        }
        MainActivity main = (MainActivity) host.top();
        say("main screen: title '" + text(main, R.id.text_title) + "'");
        say("  source image: " + image(main, R.id.image_mode));
        say("  mode: 0x" + Integer.toHexString(main.mMode));
        say("  band: '" + text(main, R.id.text_band) + "' frequency: '" + text(main, R.id.text_freq) + " " + text(main, R.id.text_unit) + "'");
        SeekBar volume = main.findViewById(R.id.seekbar_volume);
        say("  volume: " + (volume == null ? main.mCurVolume : volume.getProgress()) + " of " + main.mMaxVolume + (main.mMute == 1 ? " (muted)" : ""));
        StringBuilder navi = new StringBuilder();
        int[] ids = {R.id.button_radio, R.id.button_usb, R.id.button_sd, R.id.button_bluetooth, R.id.button_aux, R.id.button_tpms, R.id.button_parking};
        String[] names = {"radio", "usb", "sd", "bluetooth", "aux", "tpms", "parking"};
        for (int i = 0; i < ids.length; i++) {
            if (main.findViewById(ids[i]).isEnabled()) navi.append(' ').append(names[i]);
        }
        say("  navi buttons enabled:" + navi);
    }

    private static String text(Activity a, int id) {
        View v = a.findViewById(id);
        return v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    private static String image(Activity a, int id) {
        Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
        int res = d == null ? 0 : shadowOf(d).getCreatedFromResId();
        return res <= 0 ? "none" : a.getResources().getResourceEntryName(res);
    }

    private static void say(String line) {
        System.out.println("[SmartLink] " + line);
    }
}
