/*
 * Robolectric tests of the music screen against a simulated head unit. Each test sets the unit's
 * mode and song, reaches the screen through Main's Play button with open(), then taps controls or
 * injects frames with unit.send and checks the shown texts, icons and the requests the unit
 * recorded. The anonymous HeadUnit subclass can drop the unit's outgoing name frames, so the tests
 * can cover lost replies while the song list fills in groups of six. Timing matters throughout:
 * host.run moves the clock so timeouts and retries fire, and the fixed waits after each action let
 * replies land before an assert.
 */
package com.evrerex.smartlink;

import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrerex.stubs.HeadUnit;
import com.evrerex.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /** Loses the unit's name frame for song 6 once, as a radio link may, or all names. */
    private boolean loseSong6, loseNames;
    /**
     * Every frame the unit sends passes through here; loseNames is checked first, so it drops all
     * 3/2 frames even while loseSong6 is set.
     */
    private final HeadUnit unit = new HeadUnit() {
        @Override
        public void send(int cmd, int para, byte[] data) {
            if (loseNames && cmd == 3 && para == 2) return;
            // loseSong6 swallows only the first 3/2 frame whose byte 2 is 6 and then clears
            // itself, so the repeated request for that group is answered.
            if (loseSong6 && cmd == 3 && para == 2 && data[2] == 6) loseSong6 = false;
            else super.send(cmd, para, data);
        }
    };
    private final Host host = new Host(unit);

    /** From the start to the current source's screen through Main's Play button. */
    private MusicActivity open(int mode) {
        unit.mode = mode;
        MainActivity main = host.start();
        host.run(1000);
        main.findViewById(R.id.button_play).performClick();
        // The screen opens asynchronously; once it is on top, another second lets the first song
        // and time replies arrive.
        host.until(() -> host.top() instanceof MusicActivity, 2000);
        host.run(1000);
        return (MusicActivity) host.top();
    }

    private static String text(MusicActivity music, int id) {
        return ((TextView) music.findViewById(id)).getText().toString();
    }

    private static View labelled(MusicActivity music, int label) {
        ArrayList<View> found = new ArrayList<>();
        // Matches the label against content descriptions inside layout_root; get(0) throws if no
        // view carries it.
        music.findViewById(R.id.layout_root).findViewsWithText(found, music.getString(label), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    private void tap(View v) {
        v.performClick();
        host.run(500);
    }

    private static int icon(MusicActivity music) {
        // The shuffle button's icon is read because it shows both the repeat and the shuffle
        // state, as the repeat test checks.
        return shadowOf(((ImageButton) music.findViewById(R.id.button_shuffle)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void usbShowsTheSourceSongTimesAndState() {
        unit.song = 2;
        MusicActivity music = open(0x2000);
        assertEquals("USB", text(music, R.id.text_title));
        assertEquals("\u00dcber den Wolken.flac", text(music, R.id.text_filename));
        assertEquals("03:53", text(music, R.id.text_totaltime));
        assertEquals("00:42", text(music, R.id.text_playtime));
        // The play-time bar counts hundredths of a second: 42 s played gives 4200.
        assertEquals(4200, ((SeekBar) music.findViewById(R.id.seekbar_playtime)).getProgress());
        assertFalse(music.findViewById(R.id.button_play).isSelected());
        assertEquals(R.xml.button_shuffle, icon(music));
        // 3/13 is the request that fetched the playing song's name.
        assertNotNull(unit.lastRequest(3, 13));
    }

    @Test
    public void playPauseFollowsTheUnitAndPrevNextChangeTheSong() {
        MusicActivity music = open(0x2000);
        View play = music.findViewById(R.id.button_play);
        tap(play);
        // Play sends 10/67 and pause sends 10/65; the button is selected while the music is
        // paused.
        assertNotNull(unit.lastRequest(10, 67));
        assertTrue(play.isSelected());
        tap(play);
        assertNotNull(unit.lastRequest(10, 65));
        assertFalse(play.isSelected());

        tap(music.findViewById(R.id.button_next));
        assertEquals("TRACK02.MP3", text(music, R.id.text_filename));
        tap(music.findViewById(R.id.button_prev));
        tap(music.findViewById(R.id.button_prev));
        // One next and two prevs are expected to land on the folder's last song, with the play
        // time reset to 00:00.
        assertEquals("Last Song of the Folder.m4a", text(music, R.id.text_filename));
        assertEquals("04:35", text(music, R.id.text_totaltime));
        assertEquals("00:00", text(music, R.id.text_playtime));
    }

    @Test
    public void theSongListFillsInGroupsOfSixAndPlaysTheTappedSong() {
        unit.song = 1;
        // Songs 9 to 300 are added after the unit's own eight, which gives a 300-song folder.
        for (int i = 9; i <= 300; i++) unit.songs.add(new HeadUnit.Song("SONG" + i + ".MP3", "", "", "", 60));
        MusicActivity music = open(0x4000);
        assertEquals("SD", text(music, R.id.text_title));
        ListView list = music.findViewById(R.id.list_songs);
        music.findViewById(R.id.button_list).performClick();
        assertTrue(((BottomSlideBar) music.findViewById(R.id.bar_playlist)).isShow());
        // Before any reply, a row past the first group shows the loading text.
        assertEquals(music.getString(R.string.loading), row(list, 7).getText().toString());
        host.run(1000);
        List<String> asked = listRequests(); // group by group up to song 300, which is 1, 44
        assertEquals(Arrays.asList("[1, 0, 1, 0, 6]", "[1, 0, 7, 0, 12]"), asked.subList(0, 2));
        // Each request holds the folder, then the first and last song as high and low bytes;
        // request 50 asks for songs 295 to 300, that is 1*256+39 to 1*256+44.
        assertEquals("[1, 1, 39, 1, 44]", asked.get(49));
        assertEquals("\u591c\u66f2.mp3", row(list, 3).getText().toString());
        assertEquals("Last Song of the Folder.m4a", row(list, 7).getText().toString());
        assertTrue(row(list, 1).isSelected());

        // Tapping position 4 sends 3/3 with song bytes 0, 5, and the selection moves from row 1 to
        // row 4.
        list.performItemClick(row(list, 4), 4, 4);
        host.run(500);
        assertArrayEquals(new int[]{3, 0, 5}, unit.lastRequest(3, 3));
        assertEquals("SUNRISE.WAV", text(music, R.id.text_filename));
        assertTrue(row(list, 4).isSelected());
        assertFalse(row(list, 1).isSelected());

        list.performItemClick(row(list, 299), 299, 299);
        host.run(500);
        // Position 299 is song 300, sent as bytes 1 and 44.
        assertArrayEquals(new int[]{3, 1, 44}, unit.lastRequest(3, 3));
        assertEquals("SONG300.MP3", text(music, R.id.text_filename));
    }

    /** The ranges the app asked names for (3/1): folder, first and last song. */
    private List<String> listRequests() {
        return unit.requests.stream().filter(r -> r[0] == 3 && r[1] == 1)
                .map(r -> Arrays.toString(Arrays.copyOfRange(r, 2, r.length))).collect(Collectors.toList());
    }

    private static TextView row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.text_song_name);
    }

    @Test
    public void aGroupWithAMissingNameIsAskedAgainBeforeTheNextGroup() {
        MusicActivity music = open(0x2000);
        loseSong6 = true;
        music.findViewById(R.id.button_list).performClick();
        // After 11 s, the missing name of song 6 has still not led to a second request.
        host.run(11000);
        assertEquals(Arrays.asList("[1, 0, 1, 0, 6]"), listRequests());
        // Six songs are given 12 s; the group is asked again and then the next one.
        host.run(2000);
        // The next group stops at song 8, the last song in the unit's default folder.
        assertEquals(Arrays.asList("[1, 0, 1, 0, 6]", "[1, 0, 1, 0, 6]", "[1, 0, 7, 0, 8]"), listRequests());
    }

    @Test
    public void aFolderChangeWhileTheListFillsStartsItOverInTheNewFolder() {
        MusicActivity music = open(0x2000);
        loseNames = true;
        music.findViewById(R.id.button_list).performClick();
        host.run(500);
        // The first group is left unanswered; then the unit moves to folder 2 with song 1 and
        // sends a 3/26 play-info frame.
        loseNames = false;
        unit.folder = 2;
        unit.song = 1;
        // subList(3, 8) removes songs 4 to 8, which leaves three.
        unit.songs.subList(3, 8).clear();
        unit.send(3, 26, 0, 3, 21, 0, 0, 0, 0, 2, 0, 2, 0, 3, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0);
        // 40 s is enough for any timeout to fire; the lost group of folder 1 is not asked for
        // again, and folder 2 is asked for as one group of three.
        host.run(40000);
        assertEquals(Arrays.asList("[1, 0, 1, 0, 6]", "[2, 0, 1, 0, 3]"), listRequests());
        assertEquals("\u00dcber den Wolken.flac", row(music.findViewById(R.id.list_songs), 2).getText().toString());
        // The folder change keeps the music screen open.
        assertTrue(host.top() instanceof MusicActivity);
    }

    @Test
    public void anUnansweredListRequestHoldsUpNoOtherRequest() {
        MusicActivity music = open(0x2000);
        loseNames = true;
        music.findViewById(R.id.button_list).performClick();
        host.run(500);
        tap(music.findViewById(R.id.button_next));
        // 10/71 is sent for the next key and answered even while the list request is still
        // waiting.
        assertNotNull(unit.lastRequest(10, 71));
        assertEquals("TRACK02.MP3", text(music, R.id.text_filename));
    }

    @Test
    public void draggingThePlayTimeSeeksAndTheTimeFollowsAfterTheReply() {
        unit.song = 2;
        MusicActivity music = open(0x2000);
        SeekBar seek = music.findViewById(R.id.seekbar_playtime);
        float y = seek.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A synthetic drag goes down just inside the left padding, moves to the middle and lifts
        // there; the test only needs it to reach more than 60 s.
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getPaddingLeft() + 1, y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, seek.getWidth() / 2f, y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, seek.getWidth() / 2f, y, 0));
        // Progress is in hundredths, so dividing by 100 gives the seconds the app should send.
        int seconds = seek.getProgress() / 100;
        assertTrue(seconds > 60);
        host.run(500);
        int[] sent = unit.lastRequest(3, 33);
        // The seek request carries the seconds as two bytes, high byte first.
        assertEquals(seconds, sent[0] * 256 + sent[1]);
        // The displayed time is then taken from this injected 3/12 reply, which gives 03:20.
        unit.send(3, 12, 0, 3, 53, 0, 3, 20, 0, 0, 0);
        host.run(100);
        assertEquals("03:20", text(music, R.id.text_playtime));
    }

    @Test
    public void repeatShuffleAndIntroSendTheirKeysAndTheIconFollows() {
        MusicActivity music = open(0x2000);
        View shuffle = music.findViewById(R.id.button_shuffle);
        tap(labelled(music, R.string.lb_repeat));
        // Each of these controls sends 10/161 with its own key byte: 26 for repeat, 28 for shuffle
        // and 27 for intro.
        assertArrayEquals(new int[]{0, 26}, unit.lastRequest(10, 161));
        assertEquals(R.xml.button_shuffle, icon(music));
        tap(labelled(music, R.string.lb_repeat));
        // The first repeat tap leaves the shuffle icon; the second tap shows repeat-one.
        assertEquals(R.xml.button_repeat_one, icon(music));

        tap(shuffle);
        // From repeat-one, the first shuffle tap brings back the shuffle icon unselected; the
        // second tap is checked to send 28 and select the button.
        assertEquals(R.xml.button_shuffle, icon(music));
        assertFalse(shuffle.isSelected());
        tap(shuffle);
        assertArrayEquals(new int[]{0, 28}, unit.lastRequest(10, 161));
        assertTrue(shuffle.isSelected());

        tap(labelled(music, R.string.lb_intro));
        assertArrayEquals(new int[]{0, 27}, unit.lastRequest(10, 161));
    }

    @Test
    public void tappingTheFileNameShowsTheId3Tags() {
        unit.song = 3;
        MusicActivity music = open(0x2000);
        tap(music.findViewById(R.id.text_filename));
        // isShown is true only when the panel and all of its parents are visible.
        assertTrue(music.findViewById(R.id.layout_id3_info).isShown());
        assertEquals("Title: \u591c\u66f2", text(music, R.id.text_id3_title));
        assertEquals("Artist: \u5468", text(music, R.id.text_id3_artist));
        assertEquals("Album: \u5341\u4e00\u6708", text(music, R.id.text_id3_album));
    }

    @Test
    public void bluetoothShowsThePhonesTitleAndPlayState() {
        MusicActivity music = open(0x20);
        assertEquals("Bluetooth", text(music, R.id.text_title));
        // Without an A2DP connection, the screen asks the user to connect the phone.
        assertEquals(music.getString(R.string.please_connect_mobile), ShadowToast.getTextOfLatestToast());
        assertEquals("Morning Call", text(music, R.id.text_filename));
        View play = music.findViewById(R.id.button_play);
        tap(play);
        // For Bluetooth the pause state is kept in mPause, which is 1 after the tap, with Play
        // selected.
        assertEquals(1, music.mPause);
        assertTrue(play.isSelected());
        tap(music.findViewById(R.id.button_next));
        assertEquals("Evening Call", text(music, R.id.text_filename));
        tap(music.findViewById(R.id.text_filename));
        assertEquals("Artist: Phone Artist", text(music, R.id.text_id3_artist));

        // With the phone connected over A2DP, the screen opens without the toast.
        music.onBackPressed();
        host.run(500);
        // Marks A2DP as connected on the shadow adapter; the toast is reset so that a null latest
        // toast proves none was shown.
        shadowOf(host.adapter()).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        ShadowToast.reset();
        host.top().findViewById(R.id.button_play).performClick();
        host.until(() -> host.top() instanceof MusicActivity, 2000);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void auxShowsItsTitleAndHidesTheControls() {
        MusicActivity music = open(0x100);
        assertEquals("AUX", text(music, R.id.text_title));
        for (int id : new int[]{R.id.text_filename, R.id.button_list, R.id.button_shuffle, R.id.bar_playtime,
                R.id.button_play, R.id.button_prev, R.id.button_next}) {
            assertEquals(View.INVISIBLE, music.findViewById(id).getVisibility());
        }
    }

    @Test
    public void playInfoSetsFolderSongTimesAndStateFromItsBytes() {
        MusicActivity music = open(0x2000);
        unit.song = 1;
        // Folder 2 of 3 songs, song 2, 1:02:03 total, 0:01:05 played, paused, repeat one, shuffle all.
        unit.send(3, 26, 1, 2, 3, 0, 1, 5, 0, 2, 0, 2, 0, 3, 0, 0, 0, 0, 0, 0, 1, 0, 2, 0);
        host.run(500);
        // The total time's minutes include the hour: 1 h 2 min is shown as 62.
        assertEquals("62:03", text(music, R.id.text_totaltime));
        assertEquals("01:05", text(music, R.id.text_playtime));
        // A selected Play button means the music is paused.
        assertTrue(music.findViewById(R.id.button_play).isSelected());
        assertEquals(R.xml.button_repeat_one, icon(music));
        assertTrue(music.findViewById(R.id.button_shuffle).isSelected());
        // The new folder's list is rebuilt and the playing song's name asked for on its own.
        assertEquals(3, ((ListView) music.findViewById(R.id.list_songs)).getAdapter().getCount());
        // TRACK02.MP3 is song 2's name, fetched by a request of its own.
        assertEquals("TRACK02.MP3", text(music, R.id.text_filename));
        // An empty folder 3 reports song 0: an empty list, and no name is asked for.
        unit.requests.clear();
        unit.send(3, 26, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        host.run(500);
        assertEquals(0, ((ListView) music.findViewById(R.id.list_songs)).getAdapter().getCount());
        assertNull(unit.lastRequest(3, 13));
    }

    @Test
    public void fileNamesDecodeAs83BytesOrUtf16AndAnEmptyOneAsUnknown() {
        MusicActivity music = open(0x2000);
        String[] names = {"TRACK02.MP3", "Night Drive on the Coast Road.mp3", "\u591c\u66f2.mp3", ""};
        // The last but one is twelve bytes, yet UTF-16: its '.' is followed by a zero byte.
        byte[][] bytes = {names[0].getBytes(StandardCharsets.US_ASCII), names[1].getBytes(StandardCharsets.UTF_16LE),
                names[2].getBytes(StandardCharsets.UTF_16LE), new byte[0]};
        // An empty name shows a resource string, so the expected text is read from resources.
        names[3] = music.getString(R.string.unknown_filename);
        for (int i = 0; i < names.length; i++) {
            // 3/14 carries the raw name bytes as they are.
            unit.send(3, 14, bytes[i]);
            host.run(100);
            assertEquals(names[i], text(music, R.id.text_filename));
        }
    }
}
