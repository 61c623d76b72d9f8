/*
 * Runs the radio screen: one button toggles a RadioJarPlayer built from the station_id string,
 * with a stopwatch and a noisy-audio receiver tracking playback. pausePlayer is the shared route
 * back to the stopped state, used by the receiver and callable from other code. The static main
 * field holds the latest created activity for other code to reach.
 */
package org.bratebex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Toast;

public class MainActivity extends Activity
{

	public static MainActivity main;
	public Chronometer stopwatch;
	public RadioJarPlayer radio;
	private Button playButton;
	/**
	 * Set true only by the click handler and cleared only in pausePlayer; a click while true goes
	 * to radio.stopPlayButton and leaves this flag alone here.
	 */
	private boolean playing;
	private BroadcastReceiver noisyReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		main = this;
		setContentView(R.layout.activity_main);
		stopwatch = findViewById(R.id.stopwatch);
		playButton = findViewById(R.id.play_button);
		radio = new RadioJarPlayer(this, getString(R.string.station_id));
		playButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (playing)
					{
						radio.stopPlayButton();
						return;
					}
					playing = true;
					playButton.setText(R.string.pause);
					findViewById(R.id.station_loading).setVisibility(View.VISIBLE);
					radio.play();
				}
			});
	}

	public void pausePlayer()
	{
		playing = false;
		playButton.setText(R.string.play);
		stopwatch.stop();
		stopListener();
		radio.pause();
	}

	public void startListener()
	{
		// The null check keeps repeated calls from registering a second receiver; stopListener
		// nulls the field so a later call registers a fresh one.
		if (noisyReceiver == null)
		{
			noisyReceiver = new BroadcastReceiver()
			{
				public void onReceive(Context c, Intent intent)
				{
					// Unplugging headphones takes the same path as a manual pause, which also
					// unregisters this receiver.
					pausePlayer();
				}
			};
			registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
	}

	public void stopListener()
	{
		if (noisyReceiver != null)
		{
			// Guarded because unregistering a receiver that is not registered throws
			// IllegalArgumentException.
			unregisterReceiver(noisyReceiver);
			noisyReceiver = null;
		}
	}

	public void displayMessage(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy()
	{
		// Unregister before super.onDestroy so the receiver does not outlive the activity.
		stopListener();
		radio.stop();
		super.onDestroy();
	}

}
