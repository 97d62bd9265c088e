/*
 * Drives RTA, its full-screen, save and calibration screens under Robolectric while a Tone feeds
 * the microphone. The tests check band levels, drawn pixels, dialogs, started intents and written
 * files. Activities are built through started, which records every controller so stopRecorders can
 * pause each one after the test. Audio is analysed off the main thread, so tests poll with
 * waitFor, which sleeps and drains the main looper. Tests change the tone's frequency or amplitude
 * mid-test to see whether the display follows. The menu, setting and calibration helpers click
 * through dialogs by item index.
 */
package vellatec.net.rtapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The jobs of the app, each from RTA's start, with a tone on the microphone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RTATest {
	// Bands of the tones with 20 bands (the default) and with 30.
	static final int BAND_1K = 11, BAND_4K = 15, BAND_1K_OF_30 = 16;

	/**
	 * 1 kHz at half full scale. A full-scale sine reads 0 dB, so this reads about -6 dB. That is
	 * why several tests wait for a level above -7.
	 */
	final Tone tone = new Tone(48000, 1000, 0.5);
	/**
	 * Holds RTA, RTAFullScr and dialog activities alike, so none is left resumed after a test.
	 */
	final List<ActivityController<? extends Activity>> started = new ArrayList<>();
	ActivityController<RTA> controller;
	RTA rta;

	@Before
	public void microphone() {
		// Every test starts with recording allowed; the permission test denies it again first.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowAudioRecord.setSource(tone);
	}

	@After
	public void stopRecorders() {
		for (ActivityController<? extends Activity> c : started)
			c.pause();
	}

	<T extends Activity> ActivityController<T> started(Class<T> activity, Intent intent) {
		// setup takes the activity through create, start and resume and makes it visible, so its
		// views have a size for shot.
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		started.add(controller);
		return controller;
	}

	<T extends Activity> T start(Class<T> activity, Intent intent) {
		return started(activity, intent).get();
	}

	void start() {
		// Replaces controller and rta; tests that restart RTA pause the old controller first.
		controller = started(RTA.class, null);
		rta = controller.get();
	}

	/** Pauses RTA as another activity in front would, and resumes it afterwards. */
	void paused(Runnable meanwhile) {
		// Results are delivered only while RTA is paused, as Android does when another activity
		// was in front.
		controller.pause();
		meanwhile.run();
		controller.resume();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 300 tries of 50 ms, about 15 s, before the final assert fails. idle runs posted
		// work such as redraws and dialogs.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static int loudest(RtaView view) {
		int loudest = 0;
		// A later band must be strictly louder to win, so ties go to the lower band.
		for (int k = 1; k < view.level.length; k++)
			if (view.level[k] > view.level[loudest])
				loudest = k;
		return loudest;
	}

	void waitForLoudest(int band) throws InterruptedException {
		waitFor(() -> loudest(rta.rtaView) == band);
	}

	static AlertDialog dialog() {
		// Returns null when no dialog has been shown in this test, which the full-screen test
		// relies on.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static void clickItem(int item) {
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	static void clickButton(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** Opens the options menu by Button02 and chooses an item. */
	void menu(int item) {
		// As the tests use them, the nine items are: 0 bands, 1 peak hold, 2 peak display, 3
		// display mode, 4 averaging, 5 calibration, 6 full screen, 7 save graph, 8 save peak and
		// RMS.
		click(rta, R.id.Button02);
		clickItem(item);
	}

	/** Opens a settings dialog of the menu, picks a choice and confirms it. */
	void setting(int item, int choice) {
		menu(item);
		clickItem(choice);
		clickButton(DialogInterface.BUTTON_POSITIVE);
	}

	/** Opens the calibration options behind the explanation and chooses one. */
	void calibration(int item) {
		menu(5);
		// Item 5 first shows an explanation; its positive button leads to the choices. The
		// calibration test uses 0 to measure, 1 to use, 2 to reset and 3 to switch off.
		clickButton(DialogInterface.BUTTON_POSITIVE);
		clickItem(item);
	}

	static Bitmap shot(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Draws the view at its current size, as saveGraph does, so the bitmap shows the last
		// analysed frame.
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static int pixels(Bitmap bitmap, int colour) {
		int count = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (bitmap.getPixel(x, y) == (0xFF000000 | colour))
					count++;
		return count;
	}

	static int topRow(Bitmap bitmap, int colour) {
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (bitmap.getPixel(x, y) == (0xFF000000 | colour))
					return y;
		// Returns the height when the colour is absent, so a missing colour ranks as the lowest
		// row.
		return bitmap.getHeight();
	}

	static void touch(View view, int action) {
		// RtaView's touch handler reads only the action, so position and times need not be real.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	static File external(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	@Test
	public void startShowsTheToneBandAsTheLoudest() throws Exception {
		start();
		assertEquals(48000, rta.sampleRate);
		// BAND_1K is 11 of 20 bands half an octave apart. BAND_4K is 15, four bands and two
		// octaves higher.
		waitForLoudest(BAND_1K);
	}

	@Test
	public void withoutPermissionItAsksClosesWhenDeniedAndStartsOnceGranted() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		start();
		ShadowActivity.PermissionsRequest denied = shadowOf(rta).getLastRequestedPermission();
		// Denial finishes RTA, and the flag stays false for the next start to see.
		paused(() -> rta.onRequestPermissionsResult(1, denied.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED}));
		assertTrue(rta.isFinishing());
		assertFalse(rta.hasPermission);
		start();
		ShadowActivity.PermissionsRequest request = shadowOf(rta).getLastRequestedPermission();
		assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
		paused(() -> {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
			rta.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		});
		waitForLoudest(BAND_1K);
	}

	@Test
	public void colourCyclesAndIsRemembered() throws Exception {
		start();
		waitForLoudest(BAND_1K);
		// One click of Button01 moves from COLORS[0] to COLORS[1]. Over 100 pixels of the new
		// colour show it is drawn.
		click(rta, R.id.Button01);
		assertTrue(pixels(shot(rta.rtaView), RTA.COLORS[1]) > 100);
		controller.pause();
		start();
		// The restarted activity still has index 1, so the choice outlived the first one.
		assertEquals(1, rta.colorIndex);
		// After the restart, COLORS.length - 1 more clicks come back to 0, so the cycle wraps.
		for (int i = 1; i < RTA.COLORS.length; i++)
			click(rta, R.id.Button01);
		assertEquals(0, rta.colorIndex);
	}

	@Test
	public void stopPausesTheAnalysisAndStartResumesIt() throws Exception {
		start();
		waitForLoudest(BAND_1K);
		Button button = rta.findViewById(R.id.Button03);
		click(rta, R.id.Button03);
		assertEquals(message(R.string.start), button.getText().toString());
		tone.frequency = 4000;
		// Had analysis kept running, half a second would let the 4 kHz band take over. The 1 kHz
		// band staying loudest shows it stopped.
		Thread.sleep(500);
		assertEquals(BAND_1K, loudest(rta.rtaView));
		click(rta, R.id.Button03);
		assertEquals(message(R.string.stop), button.getText().toString());
		waitForLoudest(BAND_4K);
	}

	@Test
	public void freezeKeepsTheFrameAndATapOnTheGraphUnfreezes() throws Exception {
		start();
		waitForLoudest(BAND_1K);
		Button button = rta.findViewById(R.id.Button04);
		click(rta, R.id.Button04);
		assertEquals(message(R.string.unfreeze), button.getText().toString());
		tone.frequency = 4000;
		Thread.sleep(500);
		assertEquals(BAND_1K, loudest(rta.rtaView));
		// RtaView passes down and up to RTA's graphPressed and graphReleased, which unfreeze here.
		touch(rta.rtaView, MotionEvent.ACTION_DOWN);
		touch(rta.rtaView, MotionEvent.ACTION_UP);
		assertEquals(message(R.string.freeze), button.getText().toString());
		waitForLoudest(BAND_4K);
	}

	@Test
	public void theMenuKeyOpensTheOptionsWhichPauseUntilCancelled() throws Exception {
		start();
		waitForLoudest(BAND_1K);
		rta.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		idle();
		assertEquals(9, shadowOf(dialog()).getItems().length);
		tone.frequency = 4000;
		Thread.sleep(500);
		assertEquals(BAND_1K, loudest(rta.rtaView));
		// Cancelling the options resumes analysis, so the new tone takes over.
		dialog().cancel();
		idle();
		waitForLoudest(BAND_4K);
	}

	@Test
	public void thirdOctavesGiveThirtyBands() throws Exception {
		start();
		// Choice 2 of item 0 gives third octaves. 1 kHz is then band 16, 16/3 octaves above the
		// first band.
		setting(0, 2);
		assertEquals(30, rta.rtaView.level.length);
		waitForLoudest(BAND_1K_OF_30);
	}

	@Test
	public void peaksHoldForTheChosenTime() throws Exception {
		start();
		setting(1, 3);
		waitFor(() -> rta.rtaView.level[BAND_1K] > -7);
		// A tenth of the amplitude reads about -26 dB. After 1.5 s the held peak stays above -7
		// with choice 3, and drops below -20 with choice 0.
		tone.amplitude = 0.05;
		Thread.sleep(1500);
		assertTrue(rta.rtaView.peak[BAND_1K] > -7);
		setting(1, 0);
		tone.amplitude = 0.5;
		waitFor(() -> rta.rtaView.level[BAND_1K] > -7);
		tone.amplitude = 0.05;
		Thread.sleep(1500);
		assertTrue(rta.rtaView.peak[BAND_1K] < -20);
	}

	@Test
	public void peakDisplayDrawsTheHeldPeaksAboveTheBars() throws Exception {
		start();
		setting(1, 3);
		setting(2, 1);
		waitFor(() -> rta.rtaView.level[BAND_1K] > -7);
		// 0.01 of full scale reads about -40 dB, under the -30 the test waits for, while the held
		// peak stays near -6 dB.
		tone.amplitude = 0.01;
		waitFor(() -> rta.rtaView.level[BAND_1K] < -30);
		click(rta, R.id.Button04);
		// With peaks shown, the topmost pixel of COLORS[0] is the held peak's marker near -6 dB.
		int withPeaks = topRow(shot(rta.rtaView), RTA.COLORS[0]);
		setting(2, 0);
		waitFor(() -> rta.rtaView.level[BAND_1K] > -50);
		click(rta, R.id.Button04);
		// Without peaks, the topmost pixel is the bar top near -40 dB. That lies well over 50
		// pixels lower, as y grows downward.
		assertTrue(withPeaks + 50 < topRow(shot(rta.rtaView), RTA.COLORS[0]));
	}

	@Test
	public void lineModeDrawsALineInsteadOfBars() throws Exception {
		start();
		waitForLoudest(BAND_1K);
		int bars = pixels(shot(rta.rtaView), RTA.COLORS[0]);
		setting(3, 1);
		waitForLoudest(BAND_1K);
		// Choice 1 of item 3 draws a line, which fills under a third of the pixels the bars did.
		assertTrue(pixels(shot(rta.rtaView), RTA.COLORS[0]) * 3 < bars);
	}

	@Test
	public void longAveragingLetsTheLevelFallSlowly() throws Exception {
		start();
		// Choice 2 of item 4 averages longest, so after silence the power shrinks a little each
		// buffer. It is still above -30 dB after half a second and only later falls below -10.
		setting(4, 2);
		waitFor(() -> rta.rtaView.level[BAND_1K] > -7);
		tone.amplitude = 0;
		Thread.sleep(500);
		assertTrue(rta.rtaView.level[BAND_1K] > -30);
		waitFor(() -> rta.rtaView.level[BAND_1K] < -10);
	}

	static boolean flat(RtaView view) {
		// min starts at 0 and max at -200, so any levels at or below 0 dB set both. Under 2 dB of
		// spread counts as flat.
		float min = 0, max = -200;
		for (float level : view.level) {
			min = Math.min(min, level);
			max = Math.max(max, level);
		}
		return max - min < 2;
	}

	@Test
	public void calibrationMeasuresUsesResetsAndSwitchesOff() throws Exception {
		// Stores the 30-band setting before RTA starts. BAND_1K_OF_30 and the calib30.dat name
		// both assume it.
		RuntimeEnvironment.getApplication().getSharedPreferences("RTAPrefs", 0).edit().putInt("band", 2).commit();
		// About 1007.8 Hz: 43 cycles every 2048 samples.
		tone.frequency = 48000.0 * 43 / 2048; // whole periods a buffer: every buffer reads the same
		start();
		waitForLoudest(BAND_1K_OF_30);
		calibration(0);
		// Measuring averages 100 buffers, then switches to mode 3 with offsets that bring each
		// band to the mean, so the graph turns flat.
		waitFor(() -> rta.rtaView.getCalibMode() == 3);
		waitFor(() -> flat(rta.rtaView));
		File stored = new File(rta.getFilesDir(), "calib30.dat");
		// 120 bytes is 30 four-byte ints, one offset in hundredths of dB per band.
		paused(() -> assertEquals(120, stored.length()));
		waitFor(() -> flat(rta.rtaView));
		calibration(3);
		// Switching off drops the offsets, so the tone's band stands out again.
		waitForLoudest(BAND_1K_OF_30);
		calibration(1);
		// Using the stored offsets flattens the graph again.
		waitFor(() -> flat(rta.rtaView));
		calibration(2);
		// Resetting zeroes the offsets; the stored file then holds only zero bytes.
		waitForLoudest(BAND_1K_OF_30);
		paused(() -> {
			try {
				for (byte b : Files.readAllBytes(stored.toPath()))
					assertEquals(0, b);
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void calibrationWithoutSavedOneWarnsAndTheNoiseGeneratorOpensTheStore() {
		start();
		// This test has written no calibration file, so using one warns and the mode stays 1.
		calibration(1);
		assertEquals(message(R.string.nocalib), shadowOf(dialog()).getMessage().toString());
		assertEquals(1, rta.rtaView.getCalibMode());
		clickButton(DialogInterface.BUTTON_POSITIVE);
		menu(5);
		// The explanation's neutral button opens the store's search for the noise generator and
		// finishes RTA.
		clickButton(DialogInterface.BUTTON_NEUTRAL);
		Intent store = shadowOf(rta).getNextStartedActivity();
		assertEquals("market://search?q=pname:vellatec.net.noisegen", store.getDataString());
		assertTrue(rta.isFinishing());
	}

	@Test
	public void fullScreenIsSwitchedOnRememberedAndSwitchedOff() throws Exception {
		start();
		menu(6);
		// Choosing full screen starts RTAFullScr and finishes RTA. The next RTA starts it again
		// straight away, so the choice is kept.
		assertTrue(rta.isFinishing());
		Intent fullScreen = shadowOf(rta).getNextStartedActivity();
		assertEquals(RTAFullScr.class.getName(), fullScreen.getComponent().getClassName());
		controller.pause();
		start();
		assertEquals(RTAFullScr.class.getName(), shadowOf(rta).getNextStartedActivity().getComponent().getClassName());
		ActivityController<RTAFullScr> fullController = started(RTAFullScr.class, fullScreen);
		RTAFullScr full = fullController.get();
		waitFor(() -> loudest(full.rtaView) == BAND_1K);
		full.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		clickItem(6);
		assertEquals(RTA.class.getName(), shadowOf(full).getNextStartedActivity().getComponent().getClassName());
		fullController.pause();
		// The default is true, so only a stored false passes.
		assertFalse(full.getSharedPreferences("RTAPrefs", 0).getBoolean("fullscr", true));
	}

	@Test
	public void inFullScreenATapFreezesHoldingOpensTheMenuAndCalibrationReturns() throws Exception {
		RTAFullScr full = start(RTAFullScr.class, null);
		waitFor(() -> loudest(full.rtaView) == BAND_1K);
		touch(full.rtaView, MotionEvent.ACTION_DOWN);
		touch(full.rtaView, MotionEvent.ACTION_UP);
		// 600 ms after a short tap: the tap froze the graph and opened no menu.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(full.frozen);
		assertNull(dialog());
		touch(full.rtaView, MotionEvent.ACTION_DOWN);
		// Holding the touch for 500 ms opens the nine-item menu instead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(9, shadowOf(dialog()).getItems().length);
		clickItem(5);
		// Calibration in full screen only explains and sends the user back to RTA.
		assertEquals(message(R.string.calfullscr), shadowOf(dialog()).getMessage().toString());
		clickButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(RTA.class.getName(), shadowOf(full).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(shadows = LowRateAudioRecord.class)
	public void belowFortyFourKiloHertzItWarnsBandsAboveNyquistStayEmptyAndNoRateCloses() throws Exception {
		// Rates above 16000 are refused, so RTA settles on 16000 Hz and warns that it is low.
		LowRateAudioRecord.tone = new Tone(16000, 1000, 0.5);
		LowRateAudioRecord.highestRate = 16000;
		start();
		assertEquals(16000, rta.sampleRate);
		assertEquals(message(R.string.lowsf_string), shadowOf(dialog()).getMessage().toString());
		waitForLoudest(BAND_1K);
		// With Nyquist at 8 kHz, band 19, four octaves above 1 kHz at about 16 kHz, stays at the
		// floor.
		assertEquals(RtaView.FLOOR_DB, rta.rtaView.level[19], 0);
		controller.pause();
		// highestRate 0 refuses every positive rate. RTA ends at 8000 with the wrongsf message,
		// and its button finishes RTA.
		LowRateAudioRecord.highestRate = 0;
		start();
		assertEquals(8000, rta.sampleRate);
		assertEquals(message(R.string.wrongsf_string), shadowOf(dialog()).getMessage().toString());
		clickButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(rta.isFinishing());
	}

	@Test
	public void saveGraphWritesTheFrozenFrameAsTheChosenImage() throws Exception {
		start();
		waitForLoudest(BAND_1K);
		// Freezing comes first, since an unfrozen save only warns.
		click(rta, R.id.Button04);
		menu(7);
		ShadowActivity.PermissionsRequest request = shadowOf(rta).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Request code 2 answers the storage request. The grant makes RTA ask for a name with
		// SaveDlg, prefilled with RtaGraph.
		rta.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		ShadowActivity.IntentForResult asked = shadowOf(rta).getNextStartedActivityForResult();
		SaveDlg dialog = start(SaveDlg.class, asked.intent);
		TextView name = dialog.findViewById(R.id.editText1);
		assertEquals("RtaGraph", name.getText().toString());
		name.setText("graph");
		// radio1 selects JPEG, so the file is graph.jpg.
		click(dialog, R.id.radio1);
		click(dialog, R.id.button2);
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		paused(() -> shadowOf(rta).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent()));
		// The decoded image has the view's size, so the whole graph was written.
		Bitmap image = BitmapFactory.decodeStream(new FileInputStream(external("graph.jpg")));
		assertEquals(rta.rtaView.getWidth(), image.getWidth());
		assertEquals(rta.rtaView.getHeight(), image.getHeight());
	}

	@Test
	public void savePeakRmsWritesALineABand() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start();
		waitForLoudest(BAND_1K);
		click(rta, R.id.Button04);
		menu(8);
		ShadowActivity.IntentForResult asked = shadowOf(rta).getNextStartedActivityForResult();
		SavePkRmsDlg dialog = start(SavePkRmsDlg.class, asked.intent);
		((TextView) dialog.findViewById(R.id.editText1)).setText("values");
		click(dialog, R.id.button2);
		paused(() -> shadowOf(rta).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent()));
		List<String> lines = Files.readAllLines(external("values.csv").toPath());
		// One header line plus one line for each of the 20 bands.
		assertEquals(21, lines.size());
		String loudest = lines.get(1);
		for (String line : lines.subList(1, lines.size()))
			if (Float.parseFloat(line.split(",")[2]) > Float.parseFloat(loudest.split(",")[2]))
				loudest = line;
		// The row with the highest RMS is the band centred within 1 Hz of 1 kHz.
		assertEquals(1000, Float.parseFloat(loudest.split(",")[0]), 1);
	}

	@Test
	public void unfrozenSavingOnlyWarnsAndCancelReturnsNoName() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start();
		menu(7);
		assertEquals(message(R.string.nofreeze), shadowOf(dialog()).getMessage().toString());
		// The warning comes instead of the save dialog: nothing is started for a result.
		assertNull(shadowOf(rta).getNextStartedActivityForResult());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveDlg.class).putExtra("Name", "graph");
		SaveDlg dialog = start(SaveDlg.class, intent);
		// button1 cancels: the result is RESULT_CANCELED and carries no Name.
		click(dialog, R.id.button1);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		assertFalse(shadowOf(dialog).getResultIntent().hasExtra("Name"));
	}
}
