/*
 * Draws four obstacle distances, each as one of thirteen bar images and as a coloured number, fed
 * by a demo loop that reschedules itself. initData fills mCurDist with -1, and updateLevel treats
 * that as no reading and blanks every view. onResume starts the loop on mHandler every 500 ms and
 * onPause removes it. Each tick changes mCurDist and calls updateLevel, which turns each distance
 * into an image index and a colour through calcLevel. It takes landscape or portrait images
 * according to mLandscape.
 */
package com.evrerex.smartlink;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class RadarActivity extends GeneralActivity {
	/**
	 * Indexes into mCurDist; only the L2 slot decides whether the whole display is blanked.
	 */
	private static final int RADAR_L2 = 0;
	private static final int RADAR_L1 = 1;
	private static final int RADAR_R1 = 2;
	private static final int RADAR_R2 = 3;
	/**
	 * Colour bounds on the calcLevel result: below 5 is green (distance over 80), above 9 is red
	 * (30 or less), and 5 to 9 is yellow.
	 */
	private static final int LEVEL_GREEN = 5;
	private static final int LEVEL_RED = 9;
	/**
	 * Thresholds must stay in descending order, since calcLevel stops at the first one the
	 * distance exceeds; twelve entries give levels 0 to 12, so every image array below needs
	 * thirteen drawables.
	 */
	private int[] mLevelDist = {200, 150, 100, 90, 80, 70, 60, 50, 40, 30, 20, 10};
	/**
	 * Images are indexed by level; the H arrays are used when mLandscape is true and the V arrays
	 * otherwise.
	 */
	private int[] mImageL1HIds = {R.drawable.ld_l_1, R.drawable.ld_l_2, R.drawable.ld_l_3, R.drawable.ld_l_4,
								      R.drawable.ld_l_5, R.drawable.ld_l_6, R.drawable.ld_l_7, R.drawable.ld_l_8, R.drawable.ld_l_9, 
							       	  R.drawable.ld_l_10, R.drawable.ld_l_11, R.drawable.ld_l_12, R.drawable.ld_l_13};
	private int[] mImageL2HIds = {R.drawable.ld_ll_1, R.drawable.ld_ll_2, R.drawable.ld_ll_3, R.drawable.ld_ll_4,
									  R.drawable.ld_ll_5, R.drawable.ld_ll_6, R.drawable.ld_ll_7, R.drawable.ld_ll_8,
								      R.drawable.ld_ll_9, R.drawable.ld_ll_10, R.drawable.ld_ll_11, R.drawable.ld_ll_12, 
								      R.drawable.ld_ll_13};
	private int[] mImageR1HIds = {R.drawable.ld_r_1, R.drawable.ld_r_2, R.drawable.ld_r_3, R.drawable.ld_r_4,
									  R.drawable.ld_r_5, R.drawable.ld_r_6, R.drawable.ld_r_7, R.drawable.ld_r_8,
									  R.drawable.ld_r_9, R.drawable.ld_r_10, R.drawable.ld_r_11, R.drawable.ld_r_12, 
									  R.drawable.ld_r_13};
	private int[] mImageR2HIds = {R.drawable.ld_rr_1, R.drawable.ld_rr_2, R.drawable.ld_rr_3, R.drawable.ld_rr_4,
			  		 			  R.drawable.ld_rr_5, R.drawable.ld_rr_6, R.drawable.ld_rr_7, R.drawable.ld_rr_8,
			  		 			  R.drawable.ld_rr_9, R.drawable.ld_rr_10, R.drawable.ld_rr_11, R.drawable.ld_rr_12,
			  		 			  R.drawable.ld_rr_13};
	private int[] mImageL1VIds = {R.drawable.vld_l_1, R.drawable.vld_l_2, R.drawable.vld_l_3, R.drawable.vld_l_4,
		  		 			  R.drawable.vld_l_5, R.drawable.vld_l_6, R.drawable.vld_l_7, R.drawable.vld_l_8,
		  		 			  R.drawable.vld_l_9, R.drawable.vld_l_10, R.drawable.vld_l_11, R.drawable.vld_l_12,
		  		 			  R.drawable.vld_l_13};
	private int[] mImageL2VIds = {R.drawable.vld_ll_1, R.drawable.vld_ll_2, R.drawable.vld_ll_3, R.drawable.vld_ll_4,
								  R.drawable.vld_ll_5, R.drawable.vld_ll_6, R.drawable.vld_ll_7, R.drawable.vld_ll_8,
								  R.drawable.vld_ll_9, R.drawable.vld_ll_10, R.drawable.vld_ll_11, R.drawable.vld_ll_12,
								  R.drawable.vld_ll_13};
	private int[] mImageR1VIds = {R.drawable.vld_r_1, R.drawable.vld_r_2, R.drawable.vld_r_3, R.drawable.vld_r_4,
				  				  R.drawable.vld_r_5, R.drawable.vld_r_6, R.drawable.vld_r_7, R.drawable.vld_r_8,
				  				  R.drawable.vld_r_9, R.drawable.vld_r_10, R.drawable.vld_r_11, R.drawable.vld_r_12,
				  				  R.drawable.vld_r_13};
	private int[] mImageR2VIds = {R.drawable.vld_rr_1, R.drawable.vld_rr_2, R.drawable.vld_rr_3, R.drawable.vld_rr_4,
		  		  			   	  R.drawable.vld_rr_5, R.drawable.vld_rr_6, R.drawable.vld_rr_7, R.drawable.vld_rr_8,
		  		  			   	  R.drawable.vld_rr_9, R.drawable.vld_rr_10, R.drawable.vld_rr_11, R.drawable.vld_rr_12, 
		  		  			   	  R.drawable.vld_rr_13};
	/**
	 * Distances in RADAR_ index order; all -1 until the first demo tick.
	 */
	private int[] mCurDist;
	private ImageView mRadarL2View;
	private ImageView mRadarL1View;
	private ImageView mRadarR1View;
	private ImageView mRadarR2View; 
	private TextView mRadarL2Text;
	private TextView mRadarL1Text;
	private TextView mRadarR1Text;
	private TextView mRadarR2Text;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both steps run ahead of super.onCreate, so the layout id and the stored mode are already
		// set when the base class's creation code runs.
		mContentLayoutId = R.layout.activity_radar;
		Settings.setLastMode(this, Action.MODE_RADAR);
		super.onCreate(savedInstanceState);
	}
	
	// Demo animation: distances shrink step by step and restart when the obstacle is reached
	private Runnable mTestRunnable = new Runnable() {
		@Override
		public void run() {
			// From the initial -1 values the first tick gives -9, clamped to 2, so L2 is under 5
			// and all four restart at 240/230/220/220. L2 then falls by 8 per tick and reaches
			// exactly 0 on the 30th tick, which triggers the next restart, so one cycle lasts
			// about 15 seconds.
			for (int i = 0 ; i < 4; i++) {
				mCurDist[i] -= 8;
				if (mCurDist[i] < 0)
					mCurDist[i] = 2;
			}
			if (mCurDist[RADAR_L2] < 5) {
				mCurDist[RADAR_L2] = 240;
				mCurDist[RADAR_L1] = 230;
				mCurDist[RADAR_R1] = 220;
				mCurDist[RADAR_R2] = 220;
			}
			updateLevel();
			mHandler.postDelayed(mTestRunnable, 500);
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the loop so no ticks touch the views while the activity is paused.
		mHandler.removeCallbacks(mTestRunnable);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the loop on every resume; the first tick comes after 500 ms.
		mHandler.postDelayed(mTestRunnable, 500);
	}
	
	@Override
	public void initData() {
		super.initData();
		// -1 in L2 makes updateLevel clear all four views until the first tick.
		mCurDist = new int[] {-1, -1, -1, -1};
	}
	
	@Override
	public void initViews() {
		super.initViews();
		((TextView)findViewById(R.id.text_title)).setText(R.string.parking);
		mRadarL1View = (ImageView)findViewById(R.id.image_radar_l1);
		mRadarL2View = (ImageView)findViewById(R.id.image_radar_l2);
		mRadarR1View = (ImageView)findViewById(R.id.image_radar_r1);
		mRadarR2View = (ImageView)findViewById(R.id.image_radar_r2);
		mRadarL1Text = (TextView)findViewById(R.id.text_radar_l1);
		mRadarL2Text = (TextView)findViewById(R.id.text_radar_l2);
		mRadarR1Text = (TextView)findViewById(R.id.text_radar_r1);
		mRadarR2Text = (TextView)findViewById(R.id.text_radar_r2);
	}
	
	/**
	 * Counts how many thresholds the distance is at or under, stopping at the first miss. Example:
	 * 95 passes 200, 150 and 100 but fails 90, giving 3; 240 gives 0; 10 or less, negatives
	 * included, gives 12.
	 */
	private int calcLevel(int dist) {
		int level = 0;
		for (int i = 0; i < mLevelDist.length; i++) {
			if (dist <= mLevelDist[i])
				level++;
			else
				break;
		}
		return level;
	}
	
	private void updateLevel() {
		int level;
		// Only L2 is checked; the other three are drawn from whatever they hold.
		if (mCurDist[RADAR_L2] < 0) {
			mRadarL1View.setImageDrawable(null);
			mRadarL1Text.setText("");
			mRadarL2View.setImageDrawable(null);
			mRadarL2Text.setText("");
			mRadarR1View.setImageDrawable(null);
			mRadarR1Text.setText("");
			mRadarR2View.setImageDrawable(null);
			mRadarR2Text.setText("");
		} else {
			level = calcLevel(mCurDist[RADAR_L1]);
			mRadarL1View.setImageResource(mLandscape ? mImageL1HIds[level] : mImageL1VIds[level]);
			// Shows the distance divided by 100 with one decimal in the default locale, so 230
			// becomes 2.3.
			mRadarL1Text.setText(String.format("%.1f", (float)mCurDist[RADAR_L1]/100));
			if (level < LEVEL_GREEN)
				mRadarL1Text.setTextColor(Color.GREEN);
			else if (level > LEVEL_RED)
				mRadarL1Text.setTextColor(Color.RED);
			else
				mRadarL1Text.setTextColor(Color.YELLOW);
			// The same mapping repeats for R1, L2 and R2, so a change to the colour rule has to be
			// made in all four blocks.
			level = calcLevel(mCurDist[RADAR_R1]);
			mRadarR1View.setImageResource(mLandscape ? mImageR1HIds[level] : mImageR1VIds[level]);
			mRadarR1Text.setText(String.format("%.1f", (float)mCurDist[RADAR_R1]/100));
			if (level < LEVEL_GREEN)
				mRadarR1Text.setTextColor(Color.GREEN);
			else if (level > LEVEL_RED)
				mRadarR1Text.setTextColor(Color.RED);
			else
				mRadarR1Text.setTextColor(Color.YELLOW);
			level = calcLevel(mCurDist[RADAR_L2]);
			mRadarL2View.setImageResource(mLandscape ? mImageL2HIds[level] : mImageL2VIds[level]);
			mRadarL2Text.setText(String.format("%.1f", (float)mCurDist[RADAR_L2]/100));
			if (level < LEVEL_GREEN)
				mRadarL2Text.setTextColor(Color.GREEN);
			else if (level > LEVEL_RED)
				mRadarL2Text.setTextColor(Color.RED);
			else
				mRadarL2Text.setTextColor(Color.YELLOW);
			level = calcLevel(mCurDist[RADAR_R2]);
			mRadarR2View.setImageResource(mLandscape ? mImageR2HIds[level] : mImageR2VIds[level]);
			mRadarR2Text.setText(String.format("%.1f", (float)mCurDist[RADAR_R2]/100));
			if (level < LEVEL_GREEN)
				mRadarR2Text.setTextColor(Color.GREEN);
			else if (level > LEVEL_RED)
				mRadarR2Text.setTextColor(Color.RED);
			else
				mRadarR2Text.setTextColor(Color.YELLOW);
		}
	}
	
	@Override
	public void updateViews() {
		super.updateViews();
		updateLevel();
	}
	
	/**
	 * Left empty with no super call, so no base-class status query runs for this screen.
	 */
	@Override
	public void queryStatus() {
	}
	
	/**
	 * Handling is left to the base class.
	 */
	@Override
	public int processResponse(Action response) {
		return super.processResponse(response);
	}
}
