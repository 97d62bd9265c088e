/*
 * Runs a real-time audio analysis screen. It probes the microphone for a usable sample rate.
 * startAnalysis sets up the RtaView and runs a new AudioRecorder on its own thread, and
 * stopAnalysis joins that thread and frees the view's memory. Each setting has a committed field
 * and a pending twin that its option dialog edits: OK copies pending to committed, Cancel copies
 * it back, and both restart the analysis. Preferences are read in onResume and written in onPause,
 * and calibration data is kept in a private file for each band count.
 */
package vellatec.net.rtapro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

//Hauptklasse der RTA-App

public class RTA extends PlaceholderActivity
{
/**
 * Each divisor times ten gives the band count sent to the view and the calibration file size, so
 * indexes 0 to 5 give 10, 20, 30, 40, 60 or 120 bands; band indexes this array and BAND_SCALES
 * alike.
 */
public static final int[] BAND_DIVISORS = {1,2,3,4,6,12}; //Bandbreitenteiler
/**
 * Paired by index with BAND_DIVISORS; startAnalysis passes the entry and also twice it over the
 * sample rate, e.g. 2*31.25/48000 for band 0 at 48000 Hz.
 */
public static final float BAND_SCALES[] = {31.25f,22.0971f,24.8031f,22.0971f,22.0971f,22.0971f}; //Skalierungsfaktoren
/**
 * Picked by holdIndex and handed to setPeakHold; a stored pkhold above 3 would throw when
 * loadPreferences indexes this array.
 */
public static final int PEAK_HOLD_TIMES[] = {10,20,50,1000000}; //Peak-Haltzeiten
/**
 * The color button steps colorIndex through these 19 entries and wraps to 0 after the last one.
 */
public static final int COLORS[] = {0xFF60,0xFFA0,0x80FFC0,0x60FF,0xA0FF,0x80C0FF,0xFF0060,0xFF40A0,0xFF80C0,0xFF6000,0xFFA000,0xFFC080,0x60FF00,0xA0FF40,0xC0FF80,0x6000FF,0xA040FF,0xC080FF,0xFFFFFF};
 
//members
private AudioRecorder recorder;
/**
 * Worker that runs the current recorder; stopAnalysis joins it and startAnalysis replaces it on
 * every start.
 */
private Thread recordThread;
RtaView rtaView;
private Button startStopButton;
/**
 * Mode code shared with the view. When it is 3, startAnalysis loads the calibration file and
 * stopAnalysis saves it after reading the mode back from the view.
 */
int calibMode;
private Button freezeButton;
/**
 * User pause from the start/stop button; wasPaused instead holds the recorder's pause state at the
 * moment the menu opened, so restartAnalysis can put it back.
 */
boolean paused = false;
/**
 * Set before a fatal message so that dismissing dialog 10 closes the activity.
 */
boolean finishOnError = false;
boolean wasPaused = false;
boolean frozen = false;
/**
 * Message and title for dialog 10, which must be set before showDialog(10); the title falls back
 * to the error string each time that dialog is dismissed.
 */
int messageId = 0;
int titleId = R.string.err;
/**
 * Both stay 0 until permission is held and a rate has been probed; startAnalysis divides by
 * sampleRate.
 */
int sampleRate = 0;
int bufferSize = 0;
boolean fullScreen = false;
boolean hasPermission = false;
/**
 * Last save type and names, offered as defaults by the save dialogs and replaced by their results;
 * saveType and graphName are also persisted.
 */
int saveType = 0;
String graphName = "RTAGraph";
String peakRmsName = "RTAPkRms";
/**
 * Pending copies are changed by the dialog lists and committed copies drive the analysis; OK
 * copies pending to committed, Cancel the other way.
 */
int pendingBand = 2;
int band = 0;

int pendingHold = 1;
int holdIndex = 1;

int pendingPeakMode = 0;
int peakMode = 0;

int pendingDispMode = 0;
int dispMode = 0;

int pendingAint = 0;
int aint = 0;
/**
 * Has no pending twin, since the color button applies a change at once.
 */
int colorIndex = 0;

@Override
void graphPressed()
{
	// A press on the graph toggles the freeze state.
	toggleFreeze();
}

/**
 * Probes the rate by building a throwaway mono 16-bit recorder, which is released again.
 */
boolean isSampleRateSupported(int sf)
{
	// getMinBufferSize reports an unsupported configuration with a negative error code, so any
	// value that is not positive rejects the rate before a recorder is built.
	int bufSize = AudioRecord.getMinBufferSize(sf,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
	if (bufSize <= 0)
		return false;
	AudioRecord testRec = null;
	try
	{
		testRec = new AudioRecord(MediaRecorder.AudioSource.MIC, sf, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
	} 
	catch (IllegalArgumentException exception) 
	{
		// handled by the null check below
	}
	if (testRec == null) // creating the recorder failed
		return false;
	if (testRec.getState() != AudioRecord.STATE_INITIALIZED) // opening object unsuccessful
	{
		// A recorder that failed to initialize is still released so that its native resources are
		// freed.
		testRec.release();
		return false;
	}
	// we are ready to use it
	testRec.release();
	return true;
}

/**
 * Reads the stored calibration for the current band count into the view. The file holds one 4-byte
 * int per band, so band 2 gives calib30.dat with 120 bytes. If the file cannot be opened or read,
 * calibMode drops to 1, and callers check for that to see that the load failed.
 */
void loadCalibration()
{
	String fname = "calib" + Integer.toString(BAND_DIVISORS[band]*10) + ".dat";
	int arrsize = BAND_DIVISORS[band]*10*4;
	try
	{
		byte[] byarr = new byte[arrsize];
		BufferedInputStream is = new BufferedInputStream(openFileInput(fname));
		is.read(byarr);
		is.close();
		// ByteBuffer is big-endian by default, which matches the way saveCalibration writes the
		// ints.
		ByteBuffer bbarr = ByteBuffer.wrap(byarr);
		rtaView.setCalibBuf(bbarr.asIntBuffer());
	}
	catch(IOException e)
	{
		calibMode = 1;
	}

}

//load preferences: RTAPrefs
protected void loadPreferences()
{
		// Sets both the pending and the committed copy of each setting to the stored value, then
		// pushes them into the view, so rtaView must already be bound by onCreate. Stored indexes
		// are used unchecked against PEAK_HOLD_TIMES and COLORS.
		SharedPreferences settings = getSharedPreferences("RTAPrefs", MODE_PRIVATE);
		pendingBand = settings.getInt("band", 1);
		band = pendingBand;
		pendingHold = settings.getInt("pkhold", 1);
		holdIndex = pendingHold;
		pendingPeakMode = settings.getInt("peak", 0);
		peakMode = pendingPeakMode;
		pendingDispMode = settings.getInt("dmode",0);
		dispMode = pendingDispMode;
		pendingAint = settings.getInt("aint",0);
		aint = pendingAint;
		colorIndex = settings.getInt("color",0);
		calibMode = settings.getInt("calib",1);
		saveType = settings.getInt("svtype",0);
		graphName = settings.getString("svname","RtaGraph");
		fullScreen = settings.getBoolean("fullscr", false);
		rtaView.setPeakHold(PEAK_HOLD_TIMES[holdIndex]);
		rtaView.setPeakMode(peakMode==1);
		rtaView.setDispMode(dispMode);
		rtaView.setAint(aint);
		rtaView.setColor(COLORS[colorIndex]);
}

//RTA-Analyse neu starten
void restartAnalysis()
{
	// Rebuilds the recorder and the view setup with a fresh recorder, then restores the pause
	// state that was saved in wasPaused when the menu opened.
	stopAnalysis();
	startAnalysis();
	recorder.setPaused(wasPaused);
	rtaView.setPaused(wasPaused);
}

//save preferences

public void savePreferences() {
		// Writes the committed values, not the pending ones, under the same keys loadPreferences
		// reads; commit writes synchronously.
		SharedPreferences settings = getSharedPreferences("RTAPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("band", band);
		editor.putInt("pkhold", holdIndex);
		editor.putInt("peak", peakMode);
		editor.putInt("dmode",dispMode);
		editor.putInt("aint",aint);
		editor.putInt("color",colorIndex);
		editor.putInt("calib", calibMode);
		editor.putInt("svtype",saveType);
		editor.putString("svname", graphName);
		editor.putBoolean("fullscr", fullScreen);
		editor.commit();
}

//Button 3: start stop analysis
View.OnClickListener startStopListener = new View.OnClickListener()
{
	public void onClick(View v)
	{
		// Resuming rebuilds the analysis from scratch, so stale data is dropped.
		if(paused)
		{
			stopAnalysis();
			startAnalysis();
			paused = false;
			startStopButton.setText(getString(R.string.stop));
		}
		else
		{
			paused = true;
			startStopButton.setText(getString(R.string.start));
		}
		// Recorder and view are set together so that the display matches the capture state.
		recorder.setPaused(paused);
		rtaView.setPaused(paused);
	}
};

//start analysis
void startAnalysis()
{
	// Band count for this run, e.g. band 3 gives 40. The view also gets half the buffer size, the
	// fraction 1/divisor, the scale, and twice the scale over the sample rate, so the rate must be
	// probed before the first start.
	int n = BAND_DIVISORS[band]*10;
	rtaView.init(1,n,bufferSize/2,1f/BAND_DIVISORS[band],BAND_SCALES[band],2f*BAND_SCALES[band]/sampleRate);
	// If the load fails, loadCalibration lowers calibMode to 1 before the view receives it.
	if(calibMode==3)
		loadCalibration();
	rtaView.setCalibMode(calibMode);
	// Every start clears the freeze, so a restart from any dialog unfreezes the graph.
	freezeButton.setText(getString(R.string.freeze));
	frozen = false;
	rtaView.setFreeze(false);
	// A new recorder is made on each start because stopAnalysis ends the old thread; its view,
	// buffer size, rate and running flag are set before the thread starts.
	recorder = new AudioRecorder();
	recorder.setView(rtaView);
	recorder.setBufferSize(bufferSize);
	recorder.setSampleRate(sampleRate);
	recorder.setRunning(true);
	recordThread = new Thread(recorder);
	recordThread.start();
}

//stop analysis
void stopAnalysis()
{
	// Requires an earlier startAnalysis, because recorder and recordThread are used here. The
	// running flag asks the worker to stop, and join waits for it so the view's memory is not
	// freed while the worker may still use it.
	recorder.setRunning(false);
	try
	{
		recordThread.join();
	} 
	
	catch (InterruptedException e) 
	{
		e.printStackTrace();
	}
	rtaView.setPaused(false);
	// The view's current calibration mode is taken back; in mode 3 its buffer is saved before
	// freeMem runs.
	calibMode = rtaView.getCalibMode();
	if(calibMode==3)
		saveCalibration();
	rtaView.freeMem();
}

//save calibration
void saveCalibration()
{
	// Uses the same name and size as loadCalibration, so band must still be the one the data was
	// taken with; the band dialog changes band only between stop and start for this reason.
	String fname = "calib" + Integer.toString(BAND_DIVISORS[band]*10) + ".dat";
	int arrsize = BAND_DIVISORS[band]*10*4;
	try
	{
		byte[] byarr = new byte[arrsize];
		ByteBuffer bbarr = ByteBuffer.wrap(byarr);
		IntBuffer ibarr = bbarr.asIntBuffer();
		// The IntBuffer is a view over byarr, so the copied ints end up in the byte array written
		// below.
		rtaView.copyCalibBuf(ibarr);
		BufferedOutputStream os = new BufferedOutputStream(openFileOutput(fname,MODE_PRIVATE));
		os.write(byarr);
		os.close();
	}
	catch(IOException e)
	{
	}

}

//Freeze-Button klicken
void toggleFreeze()
{
	// The button label names the action the next press will take.
	if(frozen)
	{
		frozen = false;
		freezeButton.setText(getString(R.string.freeze));
	}
	else
	{
		frozen = true;
		freezeButton.setText(getString(R.string.unfreeze));
	}
	rtaView.setFreeze(frozen);
}

//onActivityResult
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent intent)
{
	// Request 1 comes from the graph save dialog and request 2 from the peak/RMS save dialog; the
	// returned name and type become the defaults offered next time.
	super.onActivityResult(requestCode, resultCode, intent);
	if (requestCode == 1 && resultCode == RESULT_OK) 
	{
		graphName = intent.getStringExtra("Name");
		saveType = intent.getIntExtra("Type",0);
                try
                {
                	rtaView.saveGraph(graphName,saveType);
                }
                catch (IOException e)
                {
                	e.printStackTrace();
                }
	}
	if (requestCode == 2 && resultCode == RESULT_OK) 
	{
		peakRmsName = intent.getStringExtra("Name");
                try
                {
                	rtaView.savePeakRms(peakRmsName);
                }
                catch (IOException e)
                {
                	e.printStackTrace();
                }
	}
}

//Activity onCreate
@Override
public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView for the window feature to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        rtaView = findViewById(R.id.View01);
        // The view keeps a back reference, which also serves as the context for the toasts below.
        rtaView.activity = this;
        final Button colorButton = findViewById(R.id.Button01);
        colorButton.setOnClickListener(colorClickListener);
        final Button menuButton = findViewById(R.id.Button02);
        menuButton.setOnClickListener(menuClickListener);
        startStopButton = findViewById(R.id.Button03);
        startStopButton.setOnClickListener(startStopListener);
        freezeButton = findViewById(R.id.Button04);
        freezeButton.setOnClickListener(freezeListener);

//Check Permission
		
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
		// Before Android M the permission can only be reported as missing; from M on the request
		// is answered in onRequestPermissionsResult with code 1.
		if(result != PackageManager.PERMISSION_GRANTED)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
			}
			else
			{
				Toast.makeText(rtaView.activity, "Please give this App Permission to record Audio!", Toast.LENGTH_SHORT).show();
			}
		} else
			hasPermission = true;
		
		// Rates are tried from highest to lowest, with 2048 for the two high rates and 1024 for
		// the low ones; 8000 is used without a probe. The same ladder runs again after a granted
		// request.
		if (hasPermission)
		{
        //Get Samplerate
		if(isSampleRateSupported(48000))
			{sampleRate = 48000; bufferSize = 2048;}
		else if(isSampleRateSupported(44100))
			{sampleRate = 44100; bufferSize = 2048;}
		else if(isSampleRateSupported(16000))
			{sampleRate = 16000; bufferSize = 1024;}
		else
			{sampleRate = 8000; bufferSize = 1024;}
		}

    }

View.OnClickListener colorClickListener = new View.OnClickListener()
{
	public void onClick(View v)
	{
		// The new color is applied at once and is saved with the other preferences in onPause.
		colorIndex++;
		if(colorIndex>=COLORS.length)
			colorIndex = 0;
		rtaView.setColor(COLORS[colorIndex]);
	}
};

View.OnClickListener menuClickListener = new View.OnClickListener()
{
	public void onClick(View v)
	{
		// Opens the options menu, which pauses the analysis while it is shown.
		showDialog(1);
	}
};

View.OnClickListener freezeListener = new View.OnClickListener()
{
	public void onClick(View v)
	{
		toggleFreeze();
	}
};

//onCreateDialog
@Override
protected Dialog onCreateDialog(int id)
{
    // Dialogs are cached after their first creation, so removeDialog is called wherever a dialog
    // must be rebuilt from current fields, e.g. dialog 10 with a new message.
    switch(id) 
	{
	case 1:
		// Remembers the pause state so later paths can restore it after the menu has paused both
		// sides; the recorder must already exist.
		wasPaused = recorder.isPaused();
		recorder.setPaused(true);
		rtaView.setPaused(true);
		return new AlertDialog.Builder(this)
		.setTitle(R.string.option_title)
		.setItems(R.array.option_dialog_items, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int item)
			{
				// Menu items 0 to 5 map to dialogs 3 to 8, e.g. item 2 opens dialog 5 for peak
				// mode; items 6 to 8 are handled by the branches before the last one.
				int showIds[] = {3,4,5,6,7,8,8,8,8};
                if(item==6)
                {
                	// fullScreen is saved in onPause, so the next onResume here passes straight on
                	// to the full-screen activity.
                	fullScreen = true;
					final Intent intent = new Intent();
					intent.setClass(RTA.this, RTAFullScr.class);
					startActivity(intent);
					finish();
                }
				else if(item == 7 && frozen)
                {
					// Saving needs a frozen graph and storage access; request codes 2 and 3 let
					// onRequestPermissionsResult open the matching save dialog once access is
					// granted.
					if(ContextCompat.checkSelfPermission(rtaView.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
						}
						else
						{
							Toast.makeText(rtaView.activity, "Please give the App Permission to access Storage!", Toast.LENGTH_SHORT).show();

						}
					} else // has permission
					{
						final Intent intent = new Intent();
						intent.putExtra("Type", saveType);
						intent.putExtra("Name", graphName);
						intent.setClass(RTA.this, SaveDlg.class);
						startActivityForResult(intent, 1);
					}
				}
				else if(item == 8 && frozen)
				{
					if(ContextCompat.checkSelfPermission(rtaView.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
						}
						else
						{
							Toast.makeText(rtaView.activity, "Please give this App Permission to access Storage!", Toast.LENGTH_SHORT).show();

						}
					} else // has permission
					{
						final Intent intent = new Intent();
						intent.putExtra("Name", peakRmsName);
						intent.setClass(RTA.this, SavePkRmsDlg.class);
						startActivityForResult(intent, 2);
					}
				}
				else if((item==7||item==8)&&!frozen)
                {
                	// Without a freeze there is nothing to save, so a warning is shown and the
                	// restart undoes the menu's pause.
                	messageId = R.string.nofreeze;
                	titleId = R.string.warning;
                	showDialog(10);
                	removeDialog(1);
                	restartAnalysis();
                }
                else
				{
					showDialog(showIds[item]);
					removeDialog(1);
				}
			}
		})
		.setOnCancelListener(new OnCancelListener()
		{

			public void onCancel(DialogInterface dialog)
			{
				// Cancelling the menu removes it and restarts, which restores wasPaused.
				removeDialog(1);
				restartAnalysis();
			}
		})
		.create();
	case 3:
		return new AlertDialog.Builder(RTA.this)
		.setTitle(R.string.sel_bnd)
		.setCancelable(false)
		.setSingleChoiceItems(R.array.bnd_dialog_items, pendingBand, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int item) 
			{
				// Only the pending value changes here; nothing is applied until OK.
				pendingBand = item;
			}
		})
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				// band changes between stop and start, so a mode-3 calibration is saved under the
				// old band count and loaded under the new one.
				stopAnalysis();
				band = pendingBand;
				startAnalysis();
				recorder.setPaused(wasPaused);
				rtaView.setPaused(wasPaused);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				// Reverting the pending value and removing the dialog make the next opening show
				// the committed choice.
				pendingBand = band;
				removeDialog(3);
				restartAnalysis();
			}
		})
		.create();
	case 4:
		return new AlertDialog.Builder(RTA.this)
		.setTitle(R.string.sel_pkhld)
		.setCancelable(false)
		.setSingleChoiceItems(R.array.ph_dialog_items, pendingHold, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int item) 
			{
				pendingHold = item;
			}
		})
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				// The hold time goes to the view first; the restart then restores the pause state
				// from before the menu.
				holdIndex = pendingHold;
				rtaView.setPeakHold(PEAK_HOLD_TIMES[holdIndex]);
				restartAnalysis();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				pendingHold = holdIndex;
				removeDialog(4);
				restartAnalysis();
			}
		})
		.create();
	case 5:
		return new AlertDialog.Builder(RTA.this)
		.setTitle(R.string.sel_pkmode)
		.setCancelable(false)
		.setSingleChoiceItems(R.array.pm_dialog_items, pendingPeakMode, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int item) 
			{
				pendingPeakMode = item;
			}
		})
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				// Only index 1 turns the view's peak mode on; any other index turns it off.
				peakMode = pendingPeakMode;
				rtaView.setPeakMode(peakMode==1);
				restartAnalysis();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				pendingPeakMode = peakMode;
				removeDialog(5);
				restartAnalysis();
			}
		})
		.create();
	case 6:
		return new AlertDialog.Builder(RTA.this)
		.setTitle(R.string.sel_dispmode)
		.setCancelable(false)
		.setSingleChoiceItems(R.array.dm_dialog_items, pendingDispMode, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int item) 
			{
				pendingDispMode = item;
			}
		})
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				dispMode = pendingDispMode;
				rtaView.setDispMode(dispMode);
				restartAnalysis();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				pendingDispMode = dispMode;
				removeDialog(6);
				restartAnalysis();
			}
		})
		.create();
	case 7:
		return new AlertDialog.Builder(RTA.this)
		.setTitle(R.string.sel_anaint)
		.setCancelable(false)
		.setSingleChoiceItems(R.array.di_dialog_items, pendingAint, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int item) 
			{
				pendingAint = item;
			}
		})
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				aint = pendingAint;
				rtaView.setAint(aint);
				restartAnalysis();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				pendingAint = aint;
				removeDialog(7);
				restartAnalysis();
			}
		})
		.create();
	case 8:
		return new AlertDialog.Builder(this)
		.setTitle(R.string.sel_calib)
		.setMessage(R.string.calib)
		.setCancelable(false)
		.setPositiveButton(R.string.cont, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				showDialog(9);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				// Cancel restores the pause state that was saved when the menu opened.
				restartAnalysis();
			}
		})
		.setNeutralButton(R.string.noisegen, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// If no activity handles the store link, the pause state is restored and the app
				// stays open; otherwise this activity finishes after the launch.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:vellatec.net.noisegen"));
				try
				{
					startActivity(intent);
				}
				catch(android.content.ActivityNotFoundException e)
				{
					recorder.setPaused(wasPaused);
					rtaView.setPaused(wasPaused);
					return;
				}
				finish();
			}
		})
		.create();
	case 9:
		return new AlertDialog.Builder(this)
		.setTitle(R.string.calibopt)
		.setItems(R.array.calib_dialog_items, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int item)
			{
				// Each choice starts from a fresh analysis, and stopAnalysis first saves a mode-3
				// calibration.
				stopAnalysis();
				startAnalysis();
				switch(item)
				{
				case 0:
					// Choice 0 forces a live run whatever the earlier state: it unpauses both
					// sides and clears a user pause on the button.
					if(paused)
					{
						paused = false;
						startStopButton.setText(getString(R.string.stop));
					}
					recorder.setPaused(false);
					rtaView.setPaused(false);
					rtaView.setCalibMode(0);
					break;
				case 1:
					// loadCalibration lowers calibMode to 1 when the file cannot be read, so the
					// check below tells whether a stored calibration was found; the message uses
					// whatever titleId holds, normally the error title.
					calibMode = 3;
					loadCalibration();
					rtaView.setCalibMode(calibMode);
					recorder.setPaused(wasPaused);
					rtaView.setPaused(wasPaused);
					if(calibMode!=3)
					{
						messageId = R.string.nocalib;
						showDialog(10);
					}
					break;
				// Choices 2 and 3 put the view in modes 2 and 1 and restore the pause state from
				// before the menu.
				case 2:
					rtaView.setCalibMode(2);
					recorder.setPaused(wasPaused);
					rtaView.setPaused(wasPaused);
					break;
				case 3:
					rtaView.setCalibMode(1);
					recorder.setPaused(wasPaused);
					rtaView.setPaused(wasPaused);
					break;
				}
			}
		})
		.setOnCancelListener(new OnCancelListener()
		{

			public void onCancel(DialogInterface dialog)
			{
				restartAnalysis();
			}
		})
		.create();
	case 10:
		// Title and message are read when the dialog is built; removeDialog on dismissal forces a
		// rebuild, so the next showDialog(10) uses the current fields.
		return new AlertDialog.Builder(this)
		.setTitle(titleId)
		.setMessage(messageId)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				// A fatal message closes the activity; otherwise the title is reset to the error
				// string for the next message.
				if(finishOnError)
					finish();
				titleId = R.string.err;
				removeDialog(10);
			}
		})
		.setOnCancelListener(new OnCancelListener()
		{

			public void onCancel(DialogInterface dialog)
			{
				if(finishOnError)
					finish();
				titleId = R.string.err;
				removeDialog(10);
			}
		})
		.create();
	}
    return null;
}

//onKeyDown
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // The hardware menu key opens the same options dialog as the menu button.
        if (keyCode == KeyEvent.KEYCODE_MENU) 
        {
        showDialog(1);
        return true;
        }
        return super.onKeyDown(keyCode, event);
    }
//onPause
@Override
protected void onPause()
{
	super.onPause();
	// Without permission onResume started no analysis, so there is nothing to stop and the
	// preferences are not saved.
	if (hasPermission)
	{
		stopAnalysis();
		savePreferences();
	}
}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {

		// An empty result array counts as a denial.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		//Need to reinit System and get Samplerate
		if (requestCode == 1)
			{
			// A denial is told and closes the app, as no analysis can run without the microphone.
			hasPermission = granted;
			if (!hasPermission)
			{
				Toast.makeText(this, "Please give this App Permission to record Audio!", Toast.LENGTH_SHORT).show();
				finish();
			}
			else if (isSampleRateSupported(48000))
			{
				sampleRate = 48000;
				bufferSize = 2048;
			} else if (isSampleRateSupported(44100))
			{
				sampleRate = 44100;
				bufferSize = 2048;
			} else if (isSampleRateSupported(16000))
			{
				sampleRate = 16000;
				bufferSize = 1024;
			} else
			{
				sampleRate = 8000;
				bufferSize = 1024;
			}
		}

		// Requests 2 and 3 come from the storage checks in the save menu items and continue to the
		// save dialogs once granted.
		if (requestCode == 2 && granted)
		{
			final Intent intent = new Intent();
			intent.putExtra("Type", saveType);
			intent.putExtra("Name", graphName);
			intent.setClass(RTA.this, SaveDlg.class);
			startActivityForResult(intent, 1);
		}

		if (requestCode == 3 && granted)
		{
			final Intent intent = new Intent();
			intent.putExtra("Name", peakRmsName);
			intent.setClass(RTA.this, SavePkRmsDlg.class);
			startActivityForResult(intent, 2);
		}
	}

//onResume
@Override
protected void onResume()
{
	super.onResume();
	loadPreferences();
	// fullScreen was just restored by loadPreferences; the full-screen activity takes over and
	// this one finishes.
	if(fullScreen)
	{
		final Intent intent = new Intent();
		intent.setClass(RTA.this, RTAFullScr.class);
		startActivity(intent);
		finish();
	}
	if (hasPermission)
	{
		startAnalysis();
		// Busy-waits on the UI thread for up to 10000 ms for the worker to move status away from
		// 0; status -1 reports a failed start, and a timeout shows a fatal message.
		long t0 = System.currentTimeMillis();
		// wait until the recorder thread reports its state
		while(recorder.status==0)
		{
			long t1 = System.currentTimeMillis();
			if(t1-t0>10000)
			{
				messageId = R.string.startaudio_string;
				finishOnError = true;
				showDialog(10);
				break;
			}
		}
		if (recorder.status == -1)
		{
			messageId = R.string.wrongsf_string;
			finishOnError = true;
			showDialog(10);
		}
		else
			startStopButton.setText(getString(R.string.stop));
		// Rates of 16000 and 8000 Hz get a warning title rather than an error and do not close the
		// activity.
		if(sampleRate<44100)
		{
			messageId = R.string.lowsf_string;
			titleId = R.string.warning;
			showDialog(10);
		}
	}
}

}
