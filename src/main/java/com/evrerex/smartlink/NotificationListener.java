/*
 * Notification listener that turns posted notifications from two music player packages into a song
 * info broadcast. It starts from the ticker text and reads the extras bundle, by reflection on API
 * 18 and through the public field on later versions. It returns early for every other package. For
 * one package the ticker text is used as is. For the other, the notification's content view is
 * inflated in that package's context and two text views are read to build "artist - title". The
 * result is broadcast under ACTION_SONG_INFO and stored through Settings.setLastSongInfo.
 */
package com.evrerex.smartlink;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.lang.reflect.Field;

public class NotificationListener extends NotificationListenerService {
	
	/**
	 * The action and extra names are prefixed with this class's package name, so they stay
	 * distinct from other apps' strings.
	 */
	private static final String INTENT_PREFIX = NotificationListener.class.getPackage().getName();
	
	public static final String ACTION_SONG_INFO = INTENT_PREFIX + ".ACTION_SONG_INFO";
	
	public static final String EXTRA_TEXT = INTENT_PREFIX + ".EXTRA_TEXT";
	
	public static final String EXTRA_DATA = INTENT_PREFIX + ".EXTRA_DATA";
	
	public NotificationListener() {
		super();
	}
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		String text = "";
		Notification notification = sbn.getNotification();
		
		// A null notification ends processing with no broadcast.
		if(notification == null)
			return;
		
		if(notification.tickerText != null)
			text = notification.tickerText.toString();
		
		long timestamp = notification.when;
		
		Bundle extras = null;
		
		// API 18 has no public extras field, so the private field is read by reflection; a failure
		// only prints the stack trace.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
		    try {
		        Field field = Notification.class.getDeclaredField("extras");
		        extras = (Bundle) field.get(notification);
		    } catch(Exception e) {
		        e.printStackTrace();
		    }
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
		    extras = notification.extras;
		}
		
		String notificationTitle = extras.getString(Notification.EXTRA_TITLE);
		String notificationText = extras.getString(Notification.EXTRA_TEXT);
		String notificationSubText = extras.getString(Notification.EXTRA_SUB_TEXT);
		
		if (sbn.getPackageName().equals("com.kugou.android")) {

		} 
		else if (sbn.getPackageName().equals("com.sec.android.app.music")) {
			
			try {
				// The remote views are reapplied onto a view inflated from the posting package's
				// own resources, so its text views hold the shown text.
				Context packageContext = createPackageContext(sbn.getPackageName(), Context.CONTEXT_RESTRICTED);
			    RemoteViews views = notification.contentView; LayoutInflater inflater = LayoutInflater.from(packageContext); 
			    View view = inflater.inflate(views.getLayoutId(), null);
			    views.reapply(packageContext, view);
			    
			    /*
			     * find song title and artist
			     */
			    TextView titleView = (TextView)view.findViewById(R.string.mtrl_picker_a11y_next_month);
			    TextView artistView = (TextView)view.findViewById(R.string.thai);
			    
			    text = titleView.getText().toString();
			    // The artist is prepended only when non-empty: "A" and title "B" give "A - B". Any
			    // exception keeps the ticker text.
			    if (!artistView.getText().equals("")) {
			    	text = artistView.getText().toString() + " - " + text;
			    }
			    
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			return;
		}
		
	    // The broadcast is sent even if text extraction failed, carrying the ticker text or an
	    // empty string.
	    Intent intent = new Intent(ACTION_SONG_INFO);
		intent.putExtra(EXTRA_TEXT, text);
		sendBroadcast(intent);
		
		Settings.setLastSongInfo(this, text);
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}
}
