/*
 * Streams audio through one MediaPlayer, from a radiojar path or from an alternate URL, and
 * reports its state to the static MainActivity.main. The constructor calls initMedia, which builds
 * the player, registers its listeners and sets its source. play then prepares the player
 * asynchronously, and the prepared listener starts playback only if startWithFinish is still set.
 * setRadiojarEnabled and stopAndRelease discard the player and rebuild it through initMedia. The
 * loading indicator and displayMessage post their work to the UI thread with a 10 ms delay.
 */
package org.bratebex;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import java.io.IOException;

public class RadioJarPlayer
{

	private Context cont;
	private MediaPlayer player;
	private boolean loading;
	private String url;
	/**
	 * Set by play and cleared by pause, stopAndRelease and the prepared listener; when preparation
	 * finishes, playback starts only if this is still true.
	 */
	private boolean startWithFinish;
	private boolean radiojarEnabled = true;
	private String altURL;

	public RadioJarPlayer(Context c, String radiojarURL)
	{
		cont = c;
		url = radiojarURL;
		initMedia();
	}

	public void setRadiojarEnabled(boolean enabled, String altUrl)
	{
		// Acts only on a switch from enabled to disabled, so later calls, including re-enabling,
		// leave the source on altURL.
		if (!enabled && radiojarEnabled)
		{
			// Read before stopAndRelease, because that method clears startWithFinish and rebuilds
			// the player.
			boolean resume = startWithFinish || isPlaying();
			// Set before stopAndRelease, because its call to initMedia reaches setSource, which
			// reads both fields.
			radiojarEnabled = enabled;
			altURL = altUrl;
			stopAndRelease();
			// Plays the rebuilt player if the old one was playing or loading.
			if (resume)
				play();
		}
	}

	public void initMedia()
	{

		try
		{
			player = new MediaPlayer();
			player.setOnErrorListener(new MediaPlayer.OnErrorListener()
				{
					public boolean onError(MediaPlayer mp, int what, int extra)
					{
						try
						{
							stopPlayButton();
							MainActivity.main.stopwatch.stop();
							MainActivity.main.stopListener();
						}
						catch (Exception err)
						{}

						// Returning true marks the error as handled, so MediaPlayer does not then
						// call the completion listener.
						return true;
					}
				});

			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					public void onCompletion(MediaPlayer mp)
					{
					}
				});
			player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
				{
					public void onBufferingUpdate(MediaPlayer mp, int percent)
					{
						System.out.println("Buffering.... " + percent);  
					}
				});

			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					public void onPrepared(MediaPlayer player)
					{
						try
						{
							loading = false;
							if (startWithFinish)
							{
								// Cleared before start so that a later preparation does not start
								// playback on its own.
								startWithFinish = false;
								player.start();
								if (MainActivity.main != null)
								{
									MainActivity.main.stopwatch.start();
									MainActivity.main.startListener();
								}
								stopLoading();
							}

						}
						catch (Exception err)
						{
							MainActivity.main.displayMessage("Cannot connect to stream...");
						}
					}
				});
			setSource(url);
		}
		catch (Exception err)
		{
			MainActivity.main.displayMessage("Cannot connect to stream...");
		}
	}

	public void setSource(String url)
	{
		try
		{
			if (radiojarEnabled)
			{
				player.setDataSource(cont, Uri.parse("http://stream.radiojar.com/" + url)); 
			}
			else
			{
				player.setDataSource(cont, Uri.parse(altURL)); 
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			MainActivity.main.displayMessage("Cannot connect to stream...");
		}
	}

	public void play()
	{

		try
		{
			startWithFinish = true;
			// This throws when player is null after stop, or when the player's state does not
			// allow preparing, such as while it is already started; the catch then rebuilds the
			// player and retries once.
			player.prepareAsync();
		}
		catch (Exception err)
		{
			// try reset
			try
			{
				if (player != null)
				{
					try
					{
						player.stop();
						player.release();
						MainActivity.main.stopListener();
					}
					catch (Exception err2)
					{}
				}
				initMedia();
				startWithFinish = true;
				player.prepareAsync();
			}
			catch (Exception err2)
			{
				stopPlayButton();
			}
		}

	}

	public void stop()
	{
		// player must be non-null here; afterwards it stays null until play's recovery path
		// rebuilds it.
		System.out.println("Duration: " + player.getDuration() + "   Current Pos: " + player.getCurrentPosition());
		player.release();
		player = null;
	}

	public void stopAndRelease()
	{

		if (player != null)
		{
			player.stop();
			player.release();
			player = null;
			startWithFinish = false;
			// Leaves a fresh player with its source already set, ready for play.
			initMedia();
		}
	}

	public void pause()
	{
		// A preparation still pending then completes without starting playback.
		startWithFinish = false;
		if (player != null)
			player.stop();
	}

	public void setVolume(float leftVolume, float rightVolume)
	{
		if (player != null)
			player.setVolume(leftVolume, rightVolume);
	}

	public boolean isPlaying()
	{
		return player != null && player.isPlaying();
	}

	public void displayMessage(final String message)
	{
		MainActivity.main.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						// The Handler binds to the looper of the current thread, which is the UI
						// thread because runOnUiThread runs this code.
						Handler ui = new Handler();
						ui.postDelayed(new Runnable()
							{
								public void run()
								{
									MainActivity.main.displayMessage(message);
								}
							}, 10); 

					}
					catch (Exception err)
					{
						err.printStackTrace();
					}
				}
			});
	}

	public void stopPlayButton()
	{
		// Called from the error listener and from play's failed retry, so the UI reflects that
		// nothing is playing.
		MainActivity.main.pausePlayer();
		stopLoading();
	}

	public void stopLoading()
	{
		MainActivity.main.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						Handler ui = new Handler();
						ui.postDelayed(new Runnable()
							{
								public void run()
								{
									MainActivity.main.findViewById(R.id.station_loading).setVisibility(View.GONE);
								}
							}, 10);

					}
					catch (Exception err)
					{
						err.printStackTrace();
					}
				}
			});
	}

}
