/*
 * Music playback screen that controls a remote player by adding Action requests to the inherited
 * mRequests queue and sending them with request(), then handling the replies in processResponse.
 * Replies update the cached pause, repeat, shuffle, time, folder and song state, and the matching
 * views are redrawn from that state. The playlist is filled lazily: a play-info reply sizes mSongs
 * with empty names, and while the list bar is open the names are fetched in pages of six, with a
 * timeout runnable that resends a page and gives up on its third expiry. The source mode decides
 * which controls are visible and whether Bluetooth ID3 or media requests are used.
 */
package com.evrerex.smartlink;

import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MusicActivity extends GeneralActivity {
	/**
	 * Songs asked for per playlist page. Group g covers 1-based songs g*6+1 to (g+1)*6, so group 2
	 * asks for songs 13 to 18.
	 */
	public final static int PLAYLIST_GROUP_SONGS = 6;
	private ImageButton mPrevButton;
	private ImageButton mNextButton;
	private ImageButton mListButton;
	private ImageButton mShuffleButton;
	private ImageButton mRepeatButton;
	private ImageButton mIntroButton;
	private TextView mFilenameText;

	private SongListAdapter mSongListAdapter;
	private ListView mSongListView;

	private View mPlayTimeBar;
	private SeekBar mPlayTimeSeekBar;
	private TextView mTotalTimeText;
	private TextView mPlayTimeText;

	/**
	 * Moves the seek bar smoothly between two reported play times. It is cancelled when a new time
	 * arrives or the user starts dragging.
	 */
	private ValueAnimator mPlayTimeAnimator = null;
	private String mSongTitle;
	private String mSongArtist;
	private String mSongAlbum;
	/**
	 * Repeat and shuffle stay -1 until a status reply arrives, and the repeat and shuffle taps are
	 * ignored while they are negative.
	 */
	private int mRepeat;
	private int mShuffle;
	/**
	 * Holds one name per song of the current folder, by 0-based index, and an empty string means
	 * the name has not arrived yet. SongListAdapter reads this same list, so setting an entry and
	 * then calling notifyDataSetChanged redraws its row.
	 */
	private List<String> mSongs;
	/**
	 * Play position and length are in seconds, -1 while unknown. The seek bar works in hundredths
	 * of a second, so 90 seconds is progress 9000.
	 */
	private int mPlaySeconds;
	private int mTotalSeconds;
	private int mCurFolder;
	private int mCurSong;
	/**
	 * True while the user drags the thumb. It blocks updatePlayTime until MEDIA_PLAY_SEEK_RES
	 * clears it.
	 */
	private boolean mPlayTimeSeek;
	/**
	 * True while the list bar is open, and it lets each completed page start the next one.
	 */
	private boolean mRequestSongs;
	/**
	 * Page being fetched. It is set to -1 on a folder change and reset to 0 by requestSongList.
	 * mCurGroupRetry counts timeouts for this page.
	 */
	private int mCurGroup = 0;
	private int mCurGroupRetry = 0;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		mContentLayoutId = R.layout.activity_music;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// hideListBar also stops paging and removes the pending list timeout, so no retries fire
		// while the screen is paused.
		hideListBar();
	}

	@Override
	public void initData() {
		super.initData();
		// -1 and empty strings mean "unknown", and updateViews shows those as blank.
		mRepeat = -1;
		mShuffle = -1;
		mSongTitle = "";
		mSongArtist = "";
		mSongAlbum = "";
		mPlaySeconds = -1;
		mTotalSeconds = -1;
		mCurFolder = -1;
		mCurSong = -1;
		mSongs = new ArrayList<String>();

		mPlayTimeSeek = false;
		mRequestSongs = false;
	}

	@Override
	public void initViews() {
		super.initViews();
		mPrevButton = (ImageButton)this.findViewById(R.id.button_prev);
		mNextButton = (ImageButton)this.findViewById(R.id.button_next);
		mListButton = (ImageButton)this.findViewById(R.id.button_list);
		mShuffleButton = (ImageButton)this.findViewById(R.id.button_shuffle);
		mPlayTimeBar = this.findViewById(R.id.bar_playtime);
		mPlayTimeSeekBar = (SeekBar)this.findViewById(R.id.seekbar_playtime);
		mTotalTimeText = (TextView)this.findViewById(R.id.text_totaltime);
		mPlayTimeText = (TextView)this.findViewById(R.id.text_playtime);

		final Bitmap pic = BitmapFactory.decodeResource(getResources(), R.drawable.playback_arrow);
		final int SEEKBAR_THUMB_HEIGHT = 20;
		// Scales the thumb to 20 dp tall and keeps its aspect ratio. At density 2 the height is 40
		// px, and a 30x60 bitmap becomes 30*40/60 = 20 px wide. Multiplying before dividing keeps
		// integer precision.
		final int width = pic.getWidth() * (int)(SEEKBAR_THUMB_HEIGHT * this.getResources().getDisplayMetrics().density + 0.5f) / pic.getHeight();
		final int height = (int)(SEEKBAR_THUMB_HEIGHT * this.getResources().getDisplayMetrics().density + 0.5f);
		final BitmapDrawable resizepic = new BitmapDrawable(this.getResources(), Bitmap.createScaledBitmap(pic, width, height, true));
		mPlayTimeSeekBar.setThumb(resizepic);
		mPlayTimeSeekBar.setThumbOffset(width / 4);

		mPlayTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				if(mPlayTimeSeek) {
					// Integer division drops the hundredths, so 12345 shows as 123 seconds.
					final int playTime = seekBar.getProgress() / 100;
					mPlayTimeText.setText(getTimeStr(playTime));
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
				hideVolumeBar();
				hideFloatInfoBar();
				// A seek starts only once a play time is known. Otherwise mPlayTimeSeek stays
				// false and releasing the thumb sends nothing.
				if(mPlaySeconds >= 0) {
					if(!mPlayTimeSeek) {
						// begin seek, cancel animation, disable refresh of play time
						if(mPlayTimeAnimator != null) {
							mPlayTimeAnimator.cancel();
						}
						mPlayTimeSeek = true;
						mPlayTimeSeekBar.setSelected(true);
					}//if
				}//if
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				mPlayTimeSeekBar.setSelected(false);
				if(mPlayTimeSeek) {
					// seek stopped, send the new position
					final byte[] data = new byte[2];
					// Seconds go out high byte first. For example, 300 s is sent as 1, 44.
					final int seconds = seekBar.getProgress() / 100;
					data[0] = (byte)(seconds / 256);
					data[1] = (byte)(seconds % 256);
					mRequests.add(new Action(Action.MEDIA, Action.MEDIA_PLAY_SEEK_REQ, data));
					request();
				}//if
			}
		});

		mFilenameText = (TextView)this.findViewById(R.id.text_filename);
		mId3InfoBar = this.findViewById(R.id.layout_id3_info);
		mListBar = (BottomSlideBar)this.findViewById(R.id.bar_playlist);
		mSongListView = (ListView)this.findViewById(R.id.list_songs);
		mSongListAdapter = new SongListAdapter(this, mSongs);
		mSongListView.setAdapter(mSongListAdapter);
		mSongListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				hideVolumeBar();
				hideFloatInfoBar();
				// Nothing is sent until the current song is known, or when the row tapped is the
				// one playing. The 0-based row goes out 1-based, so row 4 is sent as 5, and row 299
				// as bytes 1, 44.
				if(mCurSong >= 0 && mCurSong != position) {
					final byte[] data = new byte[3];
					data[0] = 0x03;
					data[1] = (byte)((position + 1) / 256);
					data[2] = (byte)(position + 1);
					mRequests.add(new Action(Action.MEDIA, Action.MEDIA_PLAY_REQ, data));
					request();
				}
			}
		});

		// Bluetooth hides the list, shuffle, play-time bar and playlist. AUX hides those, the
		// filename and the transport buttons. USB and SD keep every control.
		switch(mMode) {
		case Action.MODE_BLUETOOTH:
			mTitleText.setText(R.string.bluetooth);
			mListButton.setVisibility(View.INVISIBLE);
			mShuffleButton.setVisibility(View.INVISIBLE);
			mPlayTimeBar.setVisibility(View.INVISIBLE);
			mListBar.setVisibility(View.INVISIBLE);
			final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// This only warns when no A2DP device is connected, and the screen still opens.
			if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) != BluetoothProfile.STATE_CONNECTED) {
				Toast.makeText(this, R.string.please_connect_mobile, Toast.LENGTH_LONG).show();
			}
			break;
		case Action.MODE_USB:
			mTitleText.setText(R.string.usb);
			break;
		case Action.MODE_SD:
			mTitleText.setText(R.string.sd);
			break;
		case Action.MODE_AUX:
			mTitleText.setText(R.string.aux);
			mFilenameText.setVisibility(View.INVISIBLE);
			mListButton.setVisibility(View.INVISIBLE);
			mShuffleButton.setVisibility(View.INVISIBLE);
			mPlayTimeBar.setVisibility(View.INVISIBLE);
			mListBar.setVisibility(View.INVISIBLE);
			mPlayButton.setVisibility(View.INVISIBLE);
			mPrevButton.setVisibility(View.INVISIBLE);
			mNextButton.setVisibility(View.INVISIBLE);
			break;
		}//switch
	}

	@Override
	public void updateViews() {
		super.updateViews();
		// Redraws everything from the cached fields, so values not yet received show as blank or
		// hidden.
		updatePlayButton(true);
		showFilename();
		updateShuffle();
		updateTotalTime(mTotalSeconds);
		updatePlayTime(mPlaySeconds, false);
	}

	@SuppressWarnings("unused")
	public void onClickButtonList(final View v) {
		hideVolumeBar();
		hideFloatInfoBar();
		// The list opens only once a play-info reply has set the current song.
		if(mCurSong < 0) {
			return;
		}
		showListBar();
	}

	@Override
	public void onClickButtonPlay(final View v) {
		hideVolumeBar();
		hideFloatInfoBar();
		// -1 means the state is unknown or a request is still pending. A tap sends play when
		// paused (1) and pause otherwise, then sets -1 so further taps are ignored until a status
		// reply sets 0 or 1.
		if(mPause < 0) return;
		updatePlayButton(false);
		mRequests.add(new Action(Action.SYS, (mPause == 1)? Action.SYS_PLAY_REQ : Action.SYS_PAUSE_REQ));
		request();
		mPause = -1;
	}

	@SuppressWarnings("unused")
	public void onClickButtonPrev(final View v) {
		hideVolumeBar();
		hideFloatInfoBar();

		mRequests.add(new Action(Action.SYS, Action.SYS_PREV_REQ));
		request();
	}

	@SuppressWarnings("unused")
	public void onClickButtonNext(final View v) {
		hideVolumeBar();
		hideFloatInfoBar();
		mRequests.add(new Action(Action.SYS, Action.SYS_NEXT_REQ));
		request();
	}

	@SuppressWarnings("unused")
	public void onClickButtonIntro(final View v) {
		hideVolumeBar();
		hideFloatInfoBar();
		if(mCurSong < 0) {
			return;
		}
		// intro
		mRequests.add(new Action(Action.SYS, Action.SYS_IR_REQ, new byte[] { Action.KEY_IR_PRESS, Action.KEY_IR_INTRO } )); 
		request();
	}

	@SuppressWarnings("unused")
	public void onClickButtonRepeat(final View v) {
		hideVolumeBar();
		hideFloatInfoBar();
		if(mRepeat < 0) {
			return;
		}
		mRequests.add(new Action(Action.SYS, Action.SYS_IR_REQ, new byte[] { Action.KEY_IR_PRESS, Action.KEY_IR_REPEAT } )); 
		request();
	}

	@SuppressWarnings("unused")
	public void onClickButtonShuffle(final View v) {
		hideVolumeBar();
		hideFloatInfoBar();
		if(mRepeat < 0 || mShuffle < 0) {
			return;
		}
		// Shuffle is changed through IR key presses. With repeat-one set, it sends two REPEAT
		// presses, plus RANDOM if shuffle was RANDOM_ALL. Otherwise it sends RANDOM when not
		// shuffling and REPEAT when shuffling.
		if(mRepeat == Action.MEDIA_REPEAT_ONE) {
			mRequests.add(new Action(Action.SYS, Action.SYS_IR_REQ, new byte[] { Action.KEY_IR_PRESS, Action.KEY_IR_REPEAT } ));
			mRequests.add(new Action(Action.SYS, Action.SYS_IR_REQ, new byte[] { Action.KEY_IR_PRESS, Action.KEY_IR_REPEAT } ));
			if(mShuffle == Action.MEDIA_RANDOM_ALL) {
				mRequests.add(new Action(Action.SYS, Action.SYS_IR_REQ, new byte[] { Action.KEY_IR_PRESS, Action.KEY_IR_RANDOM } ));
			}
		}
		else {
			if(mShuffle != Action.MEDIA_RANDOM_ALL) {
				mRequests.add(new Action(Action.SYS, Action.SYS_IR_REQ, new byte[] { Action.KEY_IR_PRESS, Action.KEY_IR_RANDOM } ));
			}
			else {
				mRequests.add(new Action(Action.SYS, Action.SYS_IR_REQ, new byte[] { Action.KEY_IR_PRESS, Action.KEY_IR_REPEAT } ));
			}
		}
		request();
	}

	@SuppressWarnings("unused")
	public void onClickButtonFilename(final View v) {
		hideVolumeBar();
		// Works only in control modes with a name showing. Bluetooth asks for artist and album,
		// because the title already comes with BT_ID3_TITLE_RES. Other modes ask for all three
		// tags. The bar shows the cached values at once, and showId3info refreshes it as replies
		// arrive.
		if(!isControlMode(mMode)) {
			return;
		}
		if(mFilenameText.getText().length() == 0) {
			return;
		}
		if(mMode == Action.MODE_BLUETOOTH) {
			mRequests.add(new Action(Action.BT, Action.BT_ID3_ARTIST_REQ));
			mRequests.add(new Action(Action.BT, Action.BT_ID3_ALBUM_REQ));
		}
		else {
			mRequests.add(new Action(Action.MEDIA, Action.MEDIA_TITLE_REQ));
			mRequests.add(new Action(Action.MEDIA, Action.MEDIA_ARTIST_REQ));
			mRequests.add(new Action(Action.MEDIA, Action.MEDIA_ALBUM_REQ));
		}

		request();
		showId3info();
		showFloatInfoBar();
	}

	private void showFilename() {
		// Bluetooth shows the ID3 title. Other modes show the list entry for mCurSong, or blank
		// when the index is unknown or out of range.
		if(mMode == Action.MODE_BLUETOOTH) {
			mFilenameText.setText(mSongTitle);
		}
		else {
			if(mCurSong >= 0 && mCurSong < mSongs.size()) {
				mFilenameText.setText(mSongs.get(mCurSong));
			}
			else {
				mFilenameText.setText("");
			}
		}
	}

	private void showId3info() {
		// A null tag shows as an empty value after its label.
		final String title = String.format("%s: %s", getString(R.string.title), (mSongTitle == null)? "" : mSongTitle);
		final String artist = String.format("%s: %s", getString(R.string.artist), (mSongArtist == null)? "" : mSongArtist);
		final String album = String.format("%s: %s", getString(R.string.album), (mSongAlbum == null)? "" : mSongAlbum);
		((TextView)findViewById(R.id.text_id3_title)).setText(title);
		((TextView)findViewById(R.id.text_id3_artist)).setText(artist);
		((TextView)findViewById(R.id.text_id3_album)).setText(album);
	}

	private void updateShuffle() {
		// Until status is known the button is left unselected and its icon is not changed. The
		// repeat-one icon replaces the shuffle icon while repeat-one is on.
		if(mShuffle < 0) {
			mShuffleButton.setSelected(false);
			return;
		}
		mShuffleButton.setSelected(mShuffle == Action.MEDIA_RANDOM_ALL);
		mShuffleButton.setImageResource((mRepeat == Action.MEDIA_REPEAT_ONE)? R.xml.button_repeat_one : R.xml.button_shuffle);
	}

	private String getTimeStr(int sec) {
		// For example, 125 gives "02:05". Minutes do not wrap at an hour, so 3725 gives "62:05".
		return String.format("%02d:%02d", sec / 60, sec % 60);
	}

	private void updateTotalTime(final int seconds) {
		// A negative length hides the seek bar. Every caller passes mTotalSeconds, which sets the
		// label and the bar maximum in hundredths.
		if(seconds < 0) {
			mTotalTimeText.setText("");
			mPlayTimeSeekBar.setVisibility(View.INVISIBLE);
			return;
		}
		mTotalTimeText.setText(getTimeStr(mTotalSeconds));
		mPlayTimeSeekBar.setMax(mTotalSeconds * 100);
	}

	private void updatePlayTime(final int seconds, final boolean animation) {
		// Device updates are ignored while dragging, so the thumb does not jump under the finger.
		if(mPlayTimeSeek) {
			return;
		}
		// This tests the stored mPlaySeconds, not the argument, so a time shows only after a first
		// position has been stored, as MEDIA_PLAY_INFO_RES does before calling.
		if(mPlaySeconds < 0) {
			mPlayTimeText.setText("");
			mPlayTimeSeekBar.setVisibility(View.INVISIBLE);
			return;
		}

		mPlayTimeText.setText(getTimeStr(seconds));
		mPlayTimeSeekBar.setVisibility(View.VISIBLE);
		if(mPlayTimeAnimator != null) {
			mPlayTimeAnimator.cancel();
		}
		// Animates only forward and only when asked. From 10 to 13 s, it runs progress 1000 to
		// 1300 over 3000 ms, in step with real playback. Backward jumps and refreshes set the
		// progress directly.
		if(mPlaySeconds >= 0 && mPlaySeconds < seconds && animation) {
			mPlayTimeAnimator = ValueAnimator.ofInt(mPlaySeconds * 100, seconds * 100).setDuration((seconds - mPlaySeconds) * 1000);
			mPlayTimeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
                public void onAnimationUpdate(final ValueAnimator animator) {
					mPlayTimeSeekBar.setProgress((Integer)animator.getAnimatedValue());
                }
            });
			mPlayTimeAnimator.start();
			mPlaySeconds = seconds;
		}
		else {
			mPlayTimeSeekBar.setProgress(seconds * 100);
			mPlaySeconds = seconds;
		}
	}

	@Override
	public void showListBar() {
		// Acts as a toggle: a second tap hides the bar and brings the navigation scroll's parent
		// back to the front.
		if(mListBar.isShow()) {
			hideListBar();
			((View)mNaviScroll.getParent()).bringToFront();
			return;
		}

		mListBar.show();
		((View)mListBar.getParent()).bringToFront();
		// Scrolls back to the top and resumes paging from mCurGroup, so pages already fetched in
		// this folder are not asked for again. Once the last page is passed, nothing is sent.
		mSongListView.setAdapter(mSongListAdapter);
		mSongListView.setSelection(0);
		mRequestSongs = true;
		requestSongList();
	}

	@Override
	public void hideListBar() {
		mListBar.hide();
		mRequestSongs = false;
		// With the timeout gone and mRequestSongs false, late replies still fill names but do not
		// start another page.
		mHandler.removeCallbacks(mQueryListTimeoutRunnable);
	}

	public void adjustListToSong(final int cur) {
		// Redraws every row so that getView moves the highlight to mCurSong.
		mSongListAdapter.notifyDataSetChanged();
	}

	public class SongListAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private Context context;
		private List<String> list;

		public SongListAdapter(Context context, List<String> list) {
			this.context = context;
			this.list = list;
			this.inflater=LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return (list == null)? 0 : list.size();
		}

		@Override
		public Object getItem(final int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final View v = inflater.inflate(R.layout.layout_playlist_item, null);
			TextView tv=(TextView) v.findViewById(R.id.text_song_name);
			String name = list.get(position);
			if(name == "") {
				tv.setText(R.string.loading);
			}
			else {
				tv.setText(name);
			}
			((View)tv.getParent()).setSelected(mCurSong == position);
			tv.setSelected(mCurSong == position);
			return v;
		}
	}

	/**
	 * Folder and song go out 1-based, with the song as both the start and the end of the range.
	 * Folder 0 and song 299 give 1, 1, 44, 1, 44.
	 */
	private void requestSongInfo(final int folder, final int song) {
		byte[] data = new byte[5];
		int song_number = song + 1;
		data[0] = (byte)(folder + 1);
		data[1] = data[3] = (byte)(song_number / 256);
		data[2] = data[4] = (byte)(song_number % 256);
		mRequests.add(new Action(Action.MEDIA, Action.MEDIA_FILE_INFO_REQ, data));
		request();
	}

	private void requestGroupSongs(final int folder, final int group) {
		// Drops the pending timeout before resending, so only one timeout is ever posted.
		mHandler.removeCallbacks(mQueryListTimeoutRunnable);
		int start = group * MusicActivity.PLAYLIST_GROUP_SONGS + 1;
		// A page starting past the list returns without posting a timeout, which ends paging. With
		// 14 songs, group 2 asks for 13 to 18 and is clipped to 14.
		if(start > mSongs.size()) {
			return;
		}
		int end = (group + 1) * MusicActivity.PLAYLIST_GROUP_SONGS;
		if(end > mSongs.size()) {
			end = mSongs.size();
		}
		byte[] data = new byte[5];
		data[0] = (byte)(folder + 1);
		data[1] = (byte)(start / 256);
		data[2] = (byte)(start % 256);
		data[3] = (byte)(end / 256);
		data[4] = (byte)(end % 256);
		mRequests.add(new Action(Action.MEDIA, Action.MEDIA_FILE_INFO_REQ, data).timeout(0));
		request();
		// Allows 2 seconds per song asked for, so a full page of six waits 12 s before
		// mQueryListTimeoutRunnable retries.
		mHandler.postDelayed(mQueryListTimeoutRunnable, (end - start + 1) * 2000);
	}

	private boolean checkGroupDone() {
		// Uses the same range as requestGroupSongs, but 0-based. A page of -1, set after a folder
		// change, returns false, so a late reply cannot move paging on. A page is done when every
		// name in it is non-empty.
		int start = mCurGroup * MusicActivity.PLAYLIST_GROUP_SONGS;
		if(start < 0) {
			return false;
		}
		int end = (mCurGroup + 1) * MusicActivity.PLAYLIST_GROUP_SONGS;
		if(end > mSongs.size()) {
			end = mSongs.size();
		}
		for(int i = start; i < end; i ++) {
			if(mSongs.get(i).equals("")) {
				return false;
			}
		}
		return true;
	}

	private Runnable mQueryListTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// Counts 1 and 2 resend the page, and the third expiry calls requestFailed.
			mCurGroupRetry ++;
			if(mCurGroupRetry < 3) {
				requestGroupSongs(mCurFolder, mCurGroup);
			}
			else {
				requestFailed();
			}
		}
	};

	private void requestSongList() {
		// After a folder change, paging starts at page 0. A page past the list clears the flag and
		// stops.
		if(mCurGroup < 0) {
			mCurGroup = 0;
		}
		if(mCurGroup * MusicActivity.PLAYLIST_GROUP_SONGS >= mSongs.size()) {
			mRequestSongs = false;
			return;
		}
		mCurGroupRetry = 0;
		requestGroupSongs(mCurFolder, mCurGroup);
	}

	@Override
	public void queryStatus() {
		// List modes ask for full play info, control modes ask for system status, and any other
		// mode is marked as playing (mPause 0) without asking.
		if(isListMode(mMode)) {
			mRequests.add(new Action(Action.MEDIA, Action.MEDIA_PLAY_INFO_REQ));
		}
		else if(isControlMode(mMode)) {
			mRequests.add(new Action(Action.SYS, Action.SYS_STATUS_REQ));
		}
		else {
			mPause = 0;
			updatePlayButton(true);
		}
		request();
		super.queryStatus();
	}

	// returns 0 when handled, -2 when the data length does not match, otherwise the parent's result
	@Override
	public int processResponse(final Action action) {
		// Only commands not handled here stay ERROR_NOT_FOUND and go on to the parent. Bad lengths
		// return ERROR_DATA without it.
		int ret = Action.ERROR_NOT_FOUND;

		switch(action.cmd()) {
		case Action.SYS: {
			final int para = action.para();
			final int dataLen = action.dataLen();
			switch(para) {
			case Action.SYS_PLAY_RES:
			case Action.SYS_PAUSE_RES: {
				ret = Action.ERROR_DATA;
				if(dataLen == 0) {
					ret = Action.ERROR_OK;
					if(mMode == Action.MODE_BLUETOOTH) {
						// After a play or pause acknowledgement, a status query goes to the front
						// of the queue. The button is then redrawn from the real state, and mPause
						// stays -1 until it arrives.
						mRequests.add(0, new Action(Action.SYS, Action.SYS_STATUS_REQ).send(0));
					}
					else {
						mRequests.add(0, new Action(Action.MEDIA, Action.MEDIA_STATUS_REQ).send(0));
					}
					request();
				}
				break;
			}
			case Action.SYS_PREV_RES:
			case Action.SYS_NEXT_RES: {
				ret = Action.ERROR_DATA;
				if(dataLen == 0) {
					ret = Action.ERROR_OK;
					if(mMode == Action.MODE_BLUETOOTH) {
						// After previous or next, Bluetooth asks for the new track title and other
						// modes ask for media status.
						mRequests.add(0, new Action(Action.BT, Action.BT_ID3_TITLE_REQ).send(0));
					}
					else {
						mRequests.add(0, new Action(Action.MEDIA, Action.MEDIA_STATUS_REQ).send(0));
					}
					request();
				}
				break;
			}
			case Action.SYS_STATUS_RES: {
				ret = Action.ERROR_DATA;
				if(dataLen == 1) {
					ret = Action.ERROR_OK;
					// 1 means paused, and any other value means playing.
					final int pause = (action.data(0) == 1)? 1 : 0;
					if(mPause != pause) {
						mPause = pause;
						updatePlayButton(true);
						// playing again in bluetooth mode
						if(mPause == 0 && mMode == Action.MODE_BLUETOOTH) {
							mRequests.add(new Action(Action.BT, Action.BT_ID3_TITLE_REQ));
							request();
						}
					}
				}
				break;
			}
			}//switch
			break;
		}
		case Action.BT: {
			final int para = action.para();
			final int dataLen = action.dataLen();
			switch(para) {
			case Action.BT_ID3_TITLE_RES: {
				ret = Action.ERROR_DATA;
				if(dataLen >= 0) {
					ret = Action.ERROR_OK;
					// The Bluetooth title fills both the info bar and the filename line.
					mSongTitle = HexUtils.bytesToStr(action.data(0, dataLen));
					showId3info();
					mFilenameText.setText(mSongTitle);
				}
				break;
			}
			case Action.BT_ID3_ARTIST_RES: {
				ret = Action.ERROR_DATA;
				if(dataLen >= 0) {
					ret = Action.ERROR_OK;
					mSongArtist = HexUtils.bytesToStr(action.data(0, dataLen));
					showId3info();
				}
				break;
			}
			case Action.BT_ID3_ALBUM_RES: {
				ret = Action.ERROR_DATA;
				if(dataLen >= 0) {
					ret = Action.ERROR_OK;
					mSongAlbum = HexUtils.bytesToStr(action.data(0, dataLen));
					showId3info();
				}
				break;
			}
			}//switch
			break;
		}
		case Action.MEDIA: {
			final int para = action.para();
			final int dataLen = action.dataLen();
			switch(para) {
			case Action.MEDIA_FILE_INFO_RES: {
				ret = Action.ERROR_DATA;
				if(dataLen >= 3) {
					ret = Action.ERROR_OK;
					// Bytes 1 and 2 hold the 1-based song number, and the name starts at byte 3.
					int song_index = HexUtils.bytesToInt(action.data(1, 2), 0, 2) - 1;
					String filename = HexUtils.bytesToFilename(action.data(3, dataLen - 3));
					// An empty name becomes the unknown-filename label, so an entry that has been
					// received is never left empty and checkGroupDone can finish.
					if(filename.equals("")) {
						filename = getString(R.string.unknown_filename);
					}
					if(mCurSong == song_index) {
						mFilenameText.setText(filename);
					}
					// Only indexes inside the current list are stored. Replies for a song beyond
					// the list's size are not stored.
					if(song_index < mSongs.size()) {
						mSongs.set(song_index, filename);
						mSongListAdapter.notifyDataSetChanged();
					}
					// When every name of the open page has arrived, the next page is requested.
					if(mRequestSongs && checkGroupDone()) {
						mCurGroup ++;
						requestSongList();
					}
				}
				break;
			}
			case Action.MEDIA_PLAY_RES: {
				ret = (dataLen == 0)? Action.ERROR_OK : Action.ERROR_DATA;
				break;
			}
			case Action.MEDIA_TITLE_RES: {
				ret = Action.ERROR_DATA;
				if(dataLen >= 0) {
					ret = Action.ERROR_OK;
					mSongTitle = HexUtils.bytesToStr(action.data(0, dataLen));
					showId3info();
				}
				break;
			}
			case Action.MEDIA_ARTIST_RES: {
				ret = Action.ERROR_DATA;
				if(dataLen >= 0) {
					ret = Action.ERROR_OK;
					mSongArtist = HexUtils.bytesToStr(action.data(0, dataLen));
					showId3info();
				}
				break;
			}
			case Action.MEDIA_ALBUM_RES: {
				ret = Action.ERROR_DATA;
				if(dataLen >= 0) {
					ret = Action.ERROR_OK;
					mSongAlbum = HexUtils.bytesToStr(action.data(0, dataLen));
					showId3info();
				}
				break;
			}
			case Action.MEDIA_PLAY_TIME_RES: {
				ret = Action.ERROR_DATA;
				if(dataLen == 9) {
					ret = Action.ERROR_OK;
					// Bytes 0 to 2 are the total hours, minutes and seconds, and bytes 3 to 5 are
					// the position. For example, 0, 3, 25 is 205 s.
					mTotalSeconds = (((action.data(0) * 60) + action.data(1)) * 60) + action.data(2);
					updateTotalTime(mTotalSeconds);
					updatePlayTime((((action.data(3) * 60) + action.data(4)) * 60) + action.data(5), true);
				}
				break;
			}
			case Action.MEDIA_FILENAME_RES: {
				ret = Action.ERROR_DATA;
				if(dataLen >= 0) {
					ret = Action.ERROR_OK;
					String filename = HexUtils.bytesToFilename(action.data(0, dataLen));
					if(filename.equals("")) {
						filename = getString(R.string.unknown_filename);
					}
					mFilenameText.setText(filename);
					if(mCurSong >= 0 && mCurSong < mSongs.size()) {
						mSongs.set(mCurSong, filename);
						mSongListAdapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case Action.MEDIA_STATUS_RES: {
				ret = Action.ERROR_DATA;
				if(dataLen == 6) {
					ret = Action.ERROR_OK;
					// The 6-byte status carries pause in byte 2, repeat in byte 3 and shuffle in
					// byte 4.
					final int pause = (action.data(2) == 1)? 1 : 0;
					if(mPause != pause) {
						mPause = pause;
						updatePlayButton(true);
					}
					final int new_repeat = action.data(3);
					final int new_shuffle = action.data(4);
					if(mRepeat != new_repeat || mShuffle != new_shuffle) {
						mRepeat = new_repeat;
						mShuffle = new_shuffle;
						updateShuffle();
					}
				}
				break;
			}
			case Action.MEDIA_PLAY_INFO_RES: {
				ret = Action.ERROR_DATA;
				if(dataLen == 22) {
					ret = Action.ERROR_OK;
					// current folder index
					int folder_index = HexUtils.bytesToInt(action.data(6, 2), 0, 2);
					// folder song number
					int folder_song_number = HexUtils.bytesToInt(action.data(10, 2), 0, 2);
					// current song index
					int song_index = HexUtils.bytesToInt(action.data(8, 2), 0, 2);
					// A new folder, or a changed song count, rebuilds the list with empty names
					// and resets the song and page. A folder of 14 songs gives 14 empty entries,
					// fetched later as pages 0 to 2.
					if(mCurFolder != folder_index - 1 || mSongs.size() != folder_song_number) {
						mCurFolder = folder_index - 1;
						mCurSong = -1;
						mCurGroup = -1;
						mSongs.clear();
						for(int i = 0; i < folder_song_number; i ++) { // set empty name
							mSongs.add("");
						}
						// The old folder's list timeout goes, and paging that is under way starts
						// over in the new folder.
						mHandler.removeCallbacks(mQueryListTimeoutRunnable);
						if(mRequestSongs) requestSongList();
					}
					// The device index is 1-based. Changing song clears the ID3 fields so old tags
					// aren't shown.
					// Song 0, as in an empty folder, or one past the list has no name to show.
					boolean inList = song_index >= 1 && song_index <= mSongs.size();
					if(mCurSong != song_index - 1) {
						mCurSong = song_index - 1;
						mFilenameText.setText(inList ? mSongs.get(mCurSong) : "");
						mSongTitle = "";
						mSongArtist = "";
						mSongAlbum = "";
						showId3info();
						adjustListToSong(mCurSong);
					}
					// An unknown name for the current song is asked for directly, without waiting
					// for paging.
					if(inList && mSongs.get(mCurSong).equals("")) {
						mRequests.add(new Action(Action.MEDIA, Action.MEDIA_FILENAME_REQ));
						request();
					}
					// Uses the same hours, minutes and seconds layout as MEDIA_PLAY_TIME_RES.
					// mPlaySeconds is stored first, so updatePlayTime shows the position without
					// animation.
					mTotalSeconds = (((action.data(0) * 60) + action.data(1)) * 60) + action.data(2);
					updateTotalTime(mTotalSeconds);
					mPlaySeconds = (((action.data(3) * 60) + action.data(4)) * 60) + action.data(5);
					updatePlayTime(mPlaySeconds, false);
					// stop status
					int pause = (action.data(18) == 1)? 1 : 0;
					if(mPause != pause) {
						mPause = pause;
						updatePlayButton(true);
					}// if
					// repeat shuffle status
					int new_repeat = action.data(19);
					// Repeat comes from byte 19 and shuffle from byte 20, and the button is
					// redrawn only on a change.
					int new_shuffle = action.data(20);
					if(mRepeat != new_repeat || mShuffle != new_shuffle) {
						mRepeat = new_repeat;
						mShuffle = new_shuffle;
						updateShuffle();
					}//if
				}
				break;
			}
			case Action.MEDIA_PLAY_SEEK_RES: {
				ret = Action.ERROR_DATA;
				if(dataLen == 0) {
					ret = Action.ERROR_OK;
					// seek done, enable refresh of play time
					mPlayTimeSeek = false;
					// The new position is taken from where the thumb was released, so the next
					// animation starts from there.
					mPlaySeconds = mPlayTimeSeekBar.getProgress() / 100;
				}
				break;
			}
			}//switch
			break;
		}
		}//switch

		if(ret == Action.ERROR_OK) {
			return(ret);
		}
		// Unknown commands go to the parent, and data errors are returned as they are.
		if(ret == Action.ERROR_NOT_FOUND) {
			return super.processResponse(action);
		}
		return(ret);
	}
}
