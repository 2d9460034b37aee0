package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.CoverArt;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.activities.SongListActivity;
import com.brilavex.moodid.services.MusicMachineService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tapped mood's song list shows its songs with their covers; a row tap plays that song, the player's next,
 * pause and play buttons drive playback, as do the notification's pause and play buttons; a drag
 * of the seek bar moves the player there and the time left follows; the volume button shows the
 * volume bar, which sets the music volume, as the volume-up key raises it a step; the
 * notification names the song, the song details name its genre, era, tempo, origin and artist type
 * (words from assets/gnmetadata), and "return to now playing" opens the playing list again.
 */
@RunWith(RobolectricTestRunner.class)
public class SongListPlaybackTest {

	@Test
	public void rowTapPlaysAndPlayerButtonsControlPlayback() throws Exception {
		// Lively is in another mood, so the tapped mood's list holds two rows.
		File dir = AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" },
				new String[] { "Calm Two", "Artist B", "42967" },
				new String[] { "Lively", "Artist C", "43053" });
		// genre, era, tempo, origin, artist type ids the recognition reads from the tags
		Map<String, String[]> ids = Map.of("Calm One", new String[] { "25946", "29525", "34293", "30163", "29422" },
				"Calm Two", new String[] { "25949", "29522", "34291", "30166", "29421" });
		// and both songs carry cover art, a small PNG
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x4 RGB picture, enough for a cover that differs from the default one.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		// Only song0 and song1 are tagged; the ids are picked by each file's own title.
		for (int i = 0; i < 2; i++) {
			File f = new File(dir, "song" + i + ".mp3");
			AudioFile audio = AudioFileIO.read(f);
			Tag tag = audio.getTag();
			String[] t = ids.get(tag.getFirst(FieldKey.TITLE));
			// Array order is genre, era, tempo, origin, artist type, the same order the details
			// checks read them in.
			tag.setField(FieldKey.CUSTOM1, t[0]);
			tag.setField(FieldKey.PERIOD, t[1]);
			tag.setField(FieldKey.TEMPO, t[2]);
			tag.setField(FieldKey.COUNTRY, t[3]);
			tag.setField(FieldKey.CUSTOM2, t[4]);
			Artwork art = ArtworkFactory.getNew();
			art.setBinaryData(png.toByteArray());
			art.setMimeType("image/png");
			tag.setField(art);
			// Tags go into the files before the app starts, so the first indexing reads them.
			audio.commit();
		}
		// Same cell as the other tests: the simple mood holding 42967.
		Intent intent = AppHarness.tapMood(AppHarness.startApp(), MoodGridEnums.getSimplifiedXYGridMap().get("1@5"));
		SongListActivity list = Robolectric.buildActivity(SongListActivity.class, intent).setup().get();
		ListView rows = list.findViewById(R.id.songlist);
		AppHarness.waitUntil(() -> rows.getChildCount() == 2);

		Set<String> shown = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			View row = rows.getChildAt(i);
			shown.add(text(row, R.id.songlist_song_title) + "|" + text(row, R.id.songlist_artist_name) + "|"
					+ text(row, R.id.songlist_album_name));
		}
		// Row order is not fixed, so rows are compared as a set; album names come from
		// setupDevice.
		assertEquals(Set.of("Calm One|Artist A|Artist A Album", "Calm Two|Artist B|Artist B Album"), shown);
		// each row shows its song's cover, and the cover files are closed once read
		for (int i = 0; i < 2; i++) {
			ImageView thumb = rows.getChildAt(i).findViewById(R.id.songlist_thumbnail_image);
			// Covers load after the rows show; wait until each is no longer the default picture.
			AppHarness.waitUntil(() -> !CoverArt.isDefault(((BitmapDrawable) thumb.getDrawable()).getBitmap()));
		}
		// /proc/self/fd lists this process's open files; none may still point into the album
		// thumbnail cache.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalPath().contains("/albumthumbs/"));
		}

		MusicMachineService music = MoodIDApplication.getMoodIDController().getMusicService();
		String first = text(rows.getChildAt(0), R.id.songlist_song_title);
		String second = text(rows.getChildAt(1), R.id.songlist_song_title);
		rows.getChildAt(0).performClick();
		AppHarness.waitUntil(() -> music.isPlaying() && first.equals(text(list, R.id.track_name)));
		// The notification is posted by the time playback starts.
		assertEquals(first, notificationTitle());

		click(list, R.id.player_forward_button);
		AppHarness.waitUntil(() -> second.equals(text(list, R.id.track_name)));
		assertEquals(second, music.getNowPlaying().getTitle());
		assertTrue(music.isPlaying());

		click(list, R.id.player_pause_button);
		AppHarness.waitUntil(() -> list.findViewById(R.id.player_play_button).isShown());
		assertFalse(music.isPlaying());
		click(list, R.id.player_play_button);
		AppHarness.waitUntil(() -> list.findViewById(R.id.player_pause_button).isShown());
		assertTrue(music.isPlaying());

		fireNotificationButton(R.id.notification_pause);
		AppHarness.waitUntil(() -> !music.isPlaying() && list.findViewById(R.id.player_play_button).isShown());

		SeekBar seek = list.findViewById(R.id.player_seek_bar);
		// The bar's range is the song's length in milliseconds, 180000 for a 3 minute song.
		assertEquals(180000, seek.getMax());
		drag(seek, 90000); // about the middle of the song: where the finger lifts is the bar's own reckoning
		// Allowed error 1800 is 1% of the range.
		assertEquals(90000, seek.getProgress(), 1800);
		int to = seek.getProgress();
		// The player moves to exactly where the bar settled.
		AppHarness.waitUntil(() -> music.getPlayer().getCurrentPosition() == to);
		// Whole seconds left; for to = 90000 that is 90, shown as "-1:30".
		int left = (180000 - to) / 1000;
		AppHarness.waitUntil(() -> String.format("-%d:%02d", left / 60, left % 60).equals(text(list, R.id.time_remaining)));

		fireNotificationButton(R.id.notification_play);
		AppHarness.waitUntil(() -> music.isPlaying() && list.findViewById(R.id.player_pause_button).isShown());
		// At least, not equal: playback has already moved on.
		assertTrue(music.getPosition() >= to); // playback goes on from there

		AudioManager audio = (AudioManager) list.getSystemService(Context.AUDIO_SERVICE);
		SeekBar volume = list.findViewById(R.id.volume_seek_bar);
		assertFalse(volume.isShown());
		click(list, R.id.player_show_volume);
		// The bar needs a width, since drag derives its touch point from it.
		AppHarness.waitUntil(() -> volume.isShown() && volume.getWidth() > 0);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
		drag(volume, 4);
		assertEquals(4, volume.getProgress());
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC)); // ADJUST_RAISE: one step up
		// The bar follows the key's change.
		AppHarness.waitUntil(() -> volume.getProgress() == 5);

		click(list, R.id.player_album_art); // opens the song details with the return button
		String[] t = ids.get(second);
		AppHarness.waitUntil(() -> list.findViewById(R.id.song_details).isShown());
		assertEquals(word("Genre-Global-Simplified", t[0]), text(list, R.id.details_genre));
		assertEquals(word("Eras", t[1]), text(list, R.id.details_era));
		assertEquals(word("Tempos", t[2]), text(list, R.id.details_tempo));
		assertEquals(word("Origins", t[3]), text(list, R.id.details_origin));
		assertEquals(word("Types", t[4]), text(list, R.id.details_type));
		click(list, R.id.return_to_now_playing);
		Intent back = AppHarness.waitForStartedActivity(list, SongListActivity.class);
		// 65322 is the simple mood of 42967, the mood the list came from.
		assertEquals("65322", back.getStringExtra("SONGLIST_QUERY_ARG"));
		// The list is reopened from the cached playing list, not fetched anew.
		assertTrue(back.getBooleanExtra("SONGLIST_IS_CACHED", false));
	}

	private static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	/** Drags the bar's thumb with a finger from its start to the point of the value and lifts it there. */
	private static void drag(SeekBar bar, int value) {
		int from = bar.getPaddingLeft();
		// x = left padding + value * track width / max; with padding 10 and 10, width 420, max
		// 180000 and value 90000, x = 10 + 90000 * 400 / 180000 = 210.
		float x = from + (float) value * (bar.getWidth() - from - bar.getPaddingRight()) / bar.getMax();
		float y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down at the track's start, a move, then up at x: the bar takes its value from where the
		// finger lifts.
		assertTrue(bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0)));
		assertTrue(bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0)));
		assertTrue(bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0)));
	}

	/** The English word for the id in the app's metadata table assets/gnmetadata/NAME.csv. */
	private static String word(String csv, String id) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("gnmetadata/" + csv + ".csv")) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				// Lines read id,EN,word; id.length() + 4 skips the id and ",EN,", so 12,EN,"Slow"
				// gives Slow.
				if (line.startsWith(id + ",EN,")) {
					return line.substring(id.length() + 4).trim().replace("\"", "");
				}
			}
		}
		// An id missing from the table fails the test at once.
		throw new AssertionError("no " + id + " in " + csv);
	}

	/** Taps the shown button in the posted playback notification's view, which sends its pending intent. */
	private static void fireNotificationButton(int id) {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Only the notification with a custom view holds the playback buttons.
			if (n.contentView != null) {
				// apply inflates the remote views into a real view whose click sends the button's
				// pending intent.
				View button = n.contentView.apply(app, new FrameLayout(app)).findViewById(id);
				assertEquals(View.VISIBLE, button.getVisibility());
				assertTrue(button.performClick());
				return;
			}
		}
		throw new AssertionError("no playback notification");
	}

	private static String notificationTitle() {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (n.contentView != null) {
				return text(n.contentView.apply(app, new FrameLayout(app)), R.id.notification_title);
			}
		}
		// Null when no playback notification has been posted.
		return null;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
