/*
 * Drives MainActivity under Robolectric and checks that the button text, loading indicator,
 * stopwatch, noisy receiver and RadioJarPlayer stay in step. Before each test, start registers
 * fake media for the station and alternate URLs and builds a fully set-up activity. The helpers
 * click the button, run the main looper for one second so queued work finishes, and read the
 * player's private MediaPlayer through reflection.
 */
package org.bratebex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.Button;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	static final String ALT = "http://localhost/alt";
	static final Intent NOISY = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
	String url;
	ActivityController<MainActivity> controller;
	MainActivity a;

	@Before
	public void start()
	{
		url = "http://stream.radiojar.com/" + RuntimeEnvironment.getApplication().getString(R.string.station_id);
		for (String u : new String[] {url, ALT})
			ShadowMediaPlayer.addMediaInfo(toDataSource(u), new ShadowMediaPlayer.MediaInfo(3600000, 100));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		a = controller.get();
	}

	ShadowMediaPlayer player()
	{
		// The field is read again on every call because some tests replace the player; those tests
		// keep the old shadow in a local variable.
		return shadowOf(ReflectionHelpers.<android.media.MediaPlayer>getField(a.radio, "player"));
	}

	void click()
	{
		a.findViewById(R.id.play_button).performClick();
	}

	void idle()
	{
		// One second is well past the 100 ms prepare delay, so prepare callbacks and posted
		// messages have run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	void clickAndWait()
	{
		click();
		idle();
	}

	/**
	 * Checks five signals that must agree; the loading indicator must be hidden whether or not
	 * playback is running.
	 */
	void assertScreen(String button, boolean running)
	{
		assertEquals(button, ((Button) a.findViewById(R.id.play_button)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.station_loading).getVisibility());
		// Chronometer has no public getter for whether it is running, so its private mStarted
		// field is read directly.
		assertEquals(running, ReflectionHelpers.getField(a.stopwatch, "mStarted"));
		assertEquals(running, shadowOf(a.getApplication()).hasReceiverForIntent(NOISY));
		assertEquals(running, a.radio.isPlaying());
	}

	@Test
	public void startShowsStoppedScreenOnStationStream()
	{
		assertSame(a, MainActivity.main);
		assertScreen("Play", false);
		assertEquals(toDataSource(url), player().getDataSource());
	}

	@Test
	public void playShowsLoadingThenPlays()
	{
		click();
		assertEquals(View.VISIBLE, a.findViewById(R.id.station_loading).getVisibility());
		idle();
		assertScreen("Pause", true);
	}

	@Test
	public void pauseStopsAndPlayPlaysAgain()
	{
		clickAndWait();
		click();
		assertEquals(STOPPED, player().getState());
		assertScreen("Play", false);
		clickAndWait();
		assertScreen("Pause", true);
	}

	@Test
	public void streamErrorStopsScreenAndPlayPlaysAgain()
	{
		clickAndWait();
		// 1 is MEDIA_ERROR_UNKNOWN; the error has to return the screen to Play without a further
		// click.
		player().invokeErrorListener(1, 0);
		idle();
		assertScreen("Play", false);
		clickAndWait();
		assertScreen("Pause", true);
	}

	@Test
	public void refusedStreamShowsCannotConnect()
	{
		// No media info is registered for this URL, and the toast is checked without idling, so it
		// must appear at once.
		a.radio.setRadiojarEnabled(false, "http://localhost/none");
		assertEquals("Cannot connect to stream...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noisyAudioPausesPlayer()
	{
		clickAndWait();
		a.sendBroadcast(NOISY);
		idle();
		assertEquals(STOPPED, player().getState());
		assertScreen("Play", false);
	}

	@Test
	public void alternativeStreamSwitchesOnlyOnce()
	{
		clickAndWait();
		a.radio.setRadiojarEnabled(false, ALT);
		idle();
		// After one switch to ALT, a second switch is ignored: the source stays ALT and playback
		// keeps going.
		a.radio.setRadiojarEnabled(false, url);
		assertEquals(STARTED, player().getState());
		assertEquals(toDataSource(ALT), player().getDataSource());
	}

	@Test
	public void setVolumeSetsPlayerVolume()
	{
		a.radio.setVolume(0.25f, 0.5f);
		assertEquals(0.25f, player().getLeftVolume(), 0);
		assertEquals(0.5f, player().getRightVolume(), 0);
	}

	@Test
	public void closeReleasesPlayer()
	{
		ShadowMediaPlayer p = player();
		// EMULATE makes calls in the wrong state follow MediaPlayer's state rules, so the pause
		// after destroy exercises a released player.
		p.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		controller.destroy();
		assertEquals(END, p.getState());
		a.radio.pause();
		assertFalse(a.radio.isPlaying());
	}

	@Test
	public void stopAndReleaseLeavesFreshPlayerOnSameSource()
	{
		clickAndWait();
		ShadowMediaPlayer old = player();
		a.radio.stopAndRelease();
		assertEquals(END, old.getState());
		assertEquals(INITIALIZED, player().getState());
		assertEquals(toDataSource(url), player().getDataSource());
	}

	@Test
	public void displayMessageShowsToastLater()
	{
		a.radio.displayMessage("Hello");
		// The message is posted rather than shown, so nothing appears until the looper runs.
		assertNull(ShadowToast.getTextOfLatestToast());
		idle();
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playInWrongStateRebuildsPlayerAndPlays()
	{
		clickAndWait();
		ShadowMediaPlayer old = player();
		// A second play on an already started player under emulated state rules must release it
		// and end up playing on a new one.
		old.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		a.radio.play();
		idle();
		assertEquals(END, old.getState());
		assertScreen("Pause", true);
	}

	@Test
	public void pauseBeforePreparedKeepsStreamFromStarting()
	{
		// The second click arrives before the 100 ms prepare finishes, and the stream must still
		// end up stopped.
		click();
		click();
		idle();
		assertScreen("Play", false);
	}
}
