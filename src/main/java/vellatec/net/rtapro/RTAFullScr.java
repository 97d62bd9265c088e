/*
 * Runs a full-screen real-time analyser screen. It picks the highest microphone sample rate the
 * device accepts and feeds an RtaView from an AudioRecorder that runs on its own thread. onResume
 * restores preferences and starts the worker, and onPause stops it and saves them, so the thread
 * runs only while the activity is in the foreground. Each settings dialog ends with the worker
 * stopped and restarted, because startAudioThread re-initialises the view with buffers sized from
 * the band choice. In calibration mode 3, calibration data is read from and written to a private
 * file whose name depends on the band.
 */
package vellatec.net.rtapro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class RTAFullScr extends PlaceholderActivity {

  /**
   * Indexed by bandIndex. startAudioThread passes 1/value to the view and value*10 as the
   * calibration length, so index 2 (value 3) gives a length of 30 and the file calib30.dat.
   */
  public static final int[] bandValues    =
                     {1, 2, 3, 4, 6, 12};
  /**
   * Indexed by bandIndex alongside bandValues. startAudioThread passes each factor as it is and
   * also as 2*scale/sampleRate.
   */
  public static final float[] bandScales  =
                     { 31.25f, 22.0971f, 24.8031f, 22.0971f, 22.0971f, 22.0971f};
  /**
   * Indexed by pkHoldIndex; the value itself, not the index, goes to RtaView.setPeakHold, so index
   * 1 gives 20.
   */
  public static final int[] pkHoldValues  =
                     {10, 20, 50, 1000000};
  /**
   * Indexed by colorIndex and passed to RtaView.setColor. The index only comes from preferences;
   * no dialog in this class changes it.
   */
  public static final int[] colorValues   =
                     {0x00FF60, 0x00FFA0, 0x80FFC0, 0x0060FF, 0x00A0FF, 0x80C0FF,
                      0xFF0060, 0xFF40A0, 0xFF80C0, 0xFF6000,
                      0xFFA000, 0xFFC080, 0x60FF00, 0xA0FF40, 0xC0FF80,
                      0x6000FF, 0xA040FF, 0xC080FF, 0xFFFFFF };

  /**
   * A new worker and thread are created on every start. stopAudioThread relies on both having been
   * set by an earlier startAudioThread.
   */
  private AudioRecorder audioWorker;
  private Thread workerThread;
  RtaView rtaView;
  /**
   * Shared with RtaView: it is pushed to the view on start and read back on stop, so a change made
   * inside the view carries over. Mode 3 loads the band's calibration file on start and saves it
   * on stop.
   */
  int calibMode;
  boolean finishOnClose = false;
  boolean paused = false;
  boolean frozen = false;
  /**
   * Message and title for dialog 10, set just before showDialog(10). titleId returns to the error
   * string whenever that dialog closes.
   */
  int messageId = 0;
  int titleId = R.string.err;
  int sampleRate = 0;
  int bufferSize = 0;
  boolean fullScreen = false;
  /**
   * When set, closing dialog 10 opens RTA and finishes this activity.
   */
  boolean returnToRta = false;
  boolean dialogRequested = false;
  /**
   * True only while record permission is held. It guards starting and stopping the worker, so a
   * screen without permission runs no audio.
   */
  boolean audioReady = false;
  int saveType = 0;
  String saveName = "RTAGraph";
  String pkRmsName = "RTAPkRms";
  /**
   * Each setting has a Selection field that its chooser edits as the user taps, and an applied
   * field (Index or Mode) that only OK copies it into. Cancel copies the applied value back.
   */
  int bandSelection = 2;
  int bandIndex = 0;
  int pkHoldSelection = 1;
  int pkHoldIndex = 1;
  int peakSelection = 0;
  int peakMode = 0;
  int dispModeSelection = 0;
  int dispMode = 0;
  int aintSelection = 0;
  int aintMode = 0;
  int colorIndex = 0;

  private Handler handler = new Handler () {
    @Override
    public void handleMessage(Message msg) {
      // Any message opens the options menu, but only while the request of a press on the graph
      // is still pending.
      if (dialogRequested) showDialog(1);
    }
  };

  @Override
  void graphPressed() {
    // The display is frozen first so the current graph stays visible. The options dialog is then
    // shown after 500 ms through the handler, unless graphReleased clears the request in the meantime.
    toggleFreeze ();
    handler.sendEmptyMessageDelayed(0, 500);
    dialogRequested = true;
  }

  /**
   * Probes a rate by asking for the minimum mono 16-bit buffer and opening a microphone recorder
   * with it. The rate counts as supported only if the recorder reaches STATE_INITIALIZED, and a
   * created probe recorder is released on both paths.
   */
  boolean supportsSampleRate(int sr)
  {
    int bufSize = AudioRecord.getMinBufferSize (sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    // getMinBufferSize reports an unsupported rate or an error as a non-positive size.
    if (bufSize <= 0) return false;
    AudioRecord aRec = null;
    try
    {
      aRec = new AudioRecord(AudioSource.MIC, sr, AudioFormat.CHANNEL_IN_MONO,
                                     AudioFormat.ENCODING_PCM_16BIT, bufSize);
    }
    catch (IllegalArgumentException e) {}
    // The constructor can reject its arguments with IllegalArgumentException, which leaves aRec
    // null.
    if (aRec == null) return false;
    if (aRec.getState() != AudioRecord.STATE_INITIALIZED) {
      aRec.release();
      return false;
    }
    aRec.release();
    return true;
  }

  @Override
  void graphReleased() {
    dialogRequested = false;
  }

  /**
   * Reads calBufLen 32-bit ints from calib<calBufLen>.dat in private app storage and hands them to
   * the view as an IntBuffer in ByteBuffer's default big-endian order. For example, band index 2
   * gives calib30.dat and 120 bytes. If an IOException occurs, calibMode falls back to 1.
   */
  void loadCalibration () {
    int calBufLen = bandValues[bandIndex] * 10;
    String calibFile = "calib" + Integer.toString(calBufLen) +
                       ".dat";
    try {
      byte calData [] = new byte [calBufLen * 4];
      BufferedInputStream is = new BufferedInputStream(openFileInput(calibFile));
      is.read(calData);
      is.close();
      ByteBuffer bb = ByteBuffer.wrap (calData);
      rtaView.setCalibBuf(bb.asIntBuffer());
    } catch (IOException e) {
      calibMode = 1;
    }
  }

  /**
   * Copies each stored value into both its Selection and its applied field, so choosers open on
   * the current choice, then pushes the display settings into rtaView. It needs rtaView to be set,
   * so it runs from onResume after onCreate. Stored indices are used directly as array indices.
   */
  protected void loadPreferences() {
    // Restore preferences
    SharedPreferences settings = getSharedPreferences("RTAPrefs", MODE_PRIVATE);
    bandSelection = settings.getInt("band", 1);
    bandIndex = bandSelection;
    pkHoldSelection = settings.getInt("pkhold", 1);
    pkHoldIndex = pkHoldSelection;
    peakSelection = settings.getInt("peak", 0);
    peakMode = peakSelection;
    dispModeSelection = settings.getInt("dmode", 0);
    dispMode = dispModeSelection;
    aintSelection = settings.getInt("aint", 0);
    aintMode = aintSelection;
    colorIndex = settings.getInt("color", 0);
    calibMode = settings.getInt("calib", 1);
    saveType = settings.getInt("svtype", 0);
    saveName = settings.getString("svname", "RtaGraph");
    fullScreen = settings.getBoolean("fullscr", false);
    rtaView.setPeakHold (pkHoldValues [pkHoldIndex]);
    rtaView.setPeakMode (peakMode == 1);
    rtaView.setDispMode (dispMode);
    rtaView.setAint (aintMode);
    rtaView.setColor (colorValues [colorIndex]);
  }

  /**
   * Restores the pause state that the options menu saved before pausing. Every dialog close calls
   * this, so each setting takes effect on a freshly initialised view.
   */
  void restartAudio () {
    stopAudioThread ();
    startAudioThread ();
    audioWorker.setPaused (paused);
    rtaView.setPaused (paused);
  }

  /**
   * Stores only applied values, not pending selections, under the same keys that loadPreferences
   * reads. commit writes synchronously, which matters because this runs from onPause.
   */
  public void savePreferences() {
    SharedPreferences settings = getSharedPreferences("RTAPrefs", MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt("band", bandIndex);
    editor.putInt("pkhold", pkHoldIndex);
    editor.putInt("peak", peakMode);
    editor.putInt("dmode", dispMode);
    editor.putInt("aint", aintMode);
    editor.putInt("color", colorIndex);
    editor.putInt("calib", calibMode);
    editor.putInt("svtype", saveType);
    editor.putString("svname", saveName);
    editor.putBoolean("fullscr", fullScreen);
    // Commit the edits!
    editor.commit();
  }

  /**
   * Initialises the view for the current band and rate before the worker starts. For example, band
   * value 3 at 48000 Hz with bufferSize 2048 passes length 30, 1024 (half of bufferSize), 1/3,
   * 24.8031 and 2*24.8031/48000. Freeze is cleared so that each start shows live data.
   */
  void startAudioThread () {
    int calBufLen = bandValues[bandIndex] * 10;
    rtaView.init(1, calBufLen,
        bufferSize / 2, 1.0f / bandValues[bandIndex],
        bandScales[bandIndex],
        2.0f * bandScales[bandIndex] / sampleRate);
    if (calibMode == 3) {
      loadCalibration ();
    }
    rtaView.setCalibMode (calibMode);
    frozen = false;
    rtaView.setFreeze (frozen);
    audioWorker = new AudioRecorder();
    audioWorker.setView(rtaView);
    audioWorker.setBufferSize(bufferSize);
    audioWorker.setSampleRate(sampleRate);
    audioWorker.setRunning(true);
    workerThread = new Thread (audioWorker);
    workerThread.start();
  }

  /**
   * Clears the running flag and joins the worker, so the view is no longer fed when its memory is
   * freed. The calibration mode is read back first so that, in mode 3, the buffer is saved while
   * it still exists; freeMem has to come last.
   */
  void stopAudioThread () {
    audioWorker.setRunning(false);
    try {
      workerThread.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    rtaView.setPaused (false);
    calibMode = rtaView.getCalibMode ();
    if (calibMode == 3) {
      saveCalibration ();
    }
    rtaView.freeMem();
  }

  /**
   * Mirrors loadCalibration: it copies calBufLen ints from the view into bytes and writes them to
   * calib<calBufLen>.dat, replacing that file. Write errors are dropped, so a later load can fall
   * back to mode 1.
   */
  void saveCalibration () {
    int calBufLen = bandValues[bandIndex] * 10;
    String calibFile = "calib" + Integer.toString(calBufLen) +
                       ".dat";
    try {
      byte calData [] = new byte [calBufLen * 4];
      ByteBuffer bb = ByteBuffer.wrap (calData);
      rtaView.copyCalibBuf(bb.asIntBuffer());
      BufferedOutputStream os = new BufferedOutputStream ( openFileOutput (calibFile,
          Context.MODE_PRIVATE));
      os.write(calData);
      os.close ();
    } catch (IOException e) {
    }
  }

  /**
   * Flips freeze in both this activity and the view. Pressing the graph calls it, and saving a
   * graph requires the frozen state.
   */
  void toggleFreeze () {
    frozen = !frozen;
    rtaView.setFreeze (frozen);
  }

  /**
   * Request code 1 comes from SaveDlg: the graph is saved with the returned name and type, which
   * are kept as the next defaults. Code 2 comes from SavePkRmsDlg and saves peak and RMS data. A
   * cancelled result changes nothing, and save errors are only printed.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent i) {
    super.onActivityResult(requestCode, resultCode, i);
    if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
      saveName = i.getStringExtra("Name");
      saveType = i.getIntExtra("Type", 0);
      try {
        rtaView.saveGraph(saveName, saveType);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if ((requestCode == 2) && (resultCode == Activity.RESULT_OK)) {
      pkRmsName = i.getStringExtra("Name");
      try {
        rtaView.savePeakRms(pkRmsName);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features such as no title must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.mainfullscr);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    rtaView = this.findViewById(R.id.View01);
    // The view keeps a back reference to this activity, and the toasts in this class use it as
    // their context.
    rtaView.activity = this;

    if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
    {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
        this.requestPermissions(
            new String[]{Manifest.permission.RECORD_AUDIO},
            1);
      }
      else
      {
        Toast.makeText (rtaView.activity, "Please give this App Permission to record Audio!",
                        Toast.LENGTH_SHORT).show ();
      }
    }
    else
    {
      audioReady = true;
    }
    // When permission is requested instead, sampleRate stays 0 until onRequestPermissionsResult
    // picks one once granted; a denial leaves it 0 and closes the activity.
    if(audioReady)
    {
      // Rates are tried from highest to lowest: 48000 and 44100 get a 2048 buffer and 16000 gets
      // 1024. 8000 is used without a probe when the other three fail.
      if(supportsSampleRate(48000))
      {
        sampleRate = 48000;
        bufferSize = 2048;
      }
      else
        if(supportsSampleRate(44100))
        {
          sampleRate = 44100;
          bufferSize = 2048;
        }
        else
          if(supportsSampleRate(16000))
          {
            sampleRate = 16000;
            bufferSize = 1024;
          }
          else
          {
            sampleRate = 8000;
            bufferSize = 1024;
          }
    }
  }

  /**
   * Dialog 1 is the options menu, 3 to 7 are setting choosers and 10 is a message box built from
   * titleId and messageId. Dialogs are removed after use, so a later showDialog rebuilds them from
   * the current fields.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    case 1:
      // The worker's pause state is kept in paused so that restartAudio can restore it afterwards.
      // While the menu is open, both the worker and the view are paused.
      paused = audioWorker.isPaused ();
      audioWorker.setPaused (true);
      rtaView.setPaused (true);
      return new AlertDialog.Builder(this)
          .setTitle(R.string.option_title)
          .setItems(R.array.option_dialog_items,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // Maps menu positions 0 to 4 to chooser ids 3 to 7. Positions 5 to 8 are handled
                  // by their own branches below.
                  int[] targetDialogs = {3, 4, 5, 6, 7, 8, 8, 8, 8};
                  // Position 5 sets returnToRta, so closing the message in dialog 10 opens RTA and
                  // finishes this activity.
                  if (which == 5) {
                    messageId = R.string.calfullscr;
                    titleId = R.string.warning;
                    returnToRta = true;
                    showDialog(10);
                  } else if (which == 6) {
                    // Position 6 leaves full screen at once. Clearing fullScreen first means the
                    // onPause that follows saves it as false.
                    fullScreen = false;
                    Intent i = new Intent();
                    i.setClass(RTAFullScr.this, RTA.class);
                    startActivity(i);
                    finish();
                  } else if (which == 7) {
                    // Saving needs a frozen graph. Without one, a warning is shown and audio is
                    // restarted, because the menu had paused it.
                    if (!frozen) {
                      messageId = R.string.nofreeze;
                      titleId = R.string.warning;
                      showDialog(10);
                      removeDialog(1);
                      restartAudio ();
                    } else {
                      // With storage permission the save dialog opens directly. Otherwise the
                      // request uses code 2, and onRequestPermissionsResult opens the same dialog
                      // once permission is granted. Before API 23 only a toast is shown.
                      if (ContextCompat.checkSelfPermission(rtaView.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                      {
                        Intent i = new Intent();
                        i.putExtra("Type", saveType);
                        i.putExtra("Name", saveName);
                        i.setClass (RTAFullScr.this, SaveDlg.class);
                        startActivityForResult (i, 1);
                      }
                      else
                      {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                          RTAFullScr.this.requestPermissions(
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              2);
                        }
                        else
                        {
                          Toast.makeText (rtaView.activity, "Please give this App Permission to access Storage!",
                                          Toast.LENGTH_SHORT).show ();
                        }
                      }
                    }
                  } else if (which == 8) {
                    // Works like position 7, but for the peak/RMS save, with permission request
                    // code 3 and activity request code 2.
                    if (!frozen) {
                      messageId = R.string.nofreeze;
                      titleId = R.string.warning;
                      showDialog(10);
                      removeDialog(1);
                      restartAudio ();
                    } else {
                      if (ContextCompat.checkSelfPermission(rtaView.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                      {
                        Intent i = new Intent();
                        i.putExtra("Name", pkRmsName);
                        i.setClass (RTAFullScr.this, SavePkRmsDlg.class);
                        startActivityForResult (i, 2);
                      }
                      else
                      {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                          RTAFullScr.this.requestPermissions(
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              3);
                        }
                        else
                        {
                          Toast.makeText (rtaView.activity, "Please give this App Permission to access Storage!",
                                          Toast.LENGTH_SHORT).show ();
                        }
                      }
                    }
                  } else {
                    // The menu is removed so that the next showDialog(1) rebuilds it and saves the
                    // pause state again.
                    showDialog(targetDialogs[which]);
                    removeDialog(1);
                  }
                }
              })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              removeDialog(1);
              restartAudio ();
            }
          })
          .create();
    // On OK, bandIndex changes between stop and start. stopAudioThread saves calibration under the
    // old band's file name, and startAudioThread sizes buffers and loads calibration for the new
    // band. The dialog cannot be cancelled, so it closes only through a button that restarts
    // audio.
    case 3:
      return new AlertDialog.Builder(this)
          .setTitle(R.string.sel_bnd)
          .setCancelable(false)
          .setSingleChoiceItems(R.array.bnd_dialog_items, bandSelection,
          new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                 bandSelection = which;
            }
          })
          .setPositiveButton(R.string.ok,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              stopAudioThread ();
              bandIndex = bandSelection;
              startAudioThread ();
              audioWorker.setPaused (paused);
              rtaView.setPaused (paused);
            }
          })
          .setNegativeButton(R.string.cancel,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // Reverts the pending choice so that a rebuilt dialog shows the applied band.
                  bandSelection = bandIndex;
                  removeDialog(3);
                  restartAudio ();
                }
              })
          .create();
    // Choosers 4 to 7 share one pattern. OK copies the pending choice into the applied field,
    // passes it to rtaView and restarts. Cancel restores the pending field and removes the dialog.
    // Because none of them can be cancelled, restartAudio runs on every close.
    case 4:
      return new AlertDialog.Builder(this)
          .setTitle(R.string.sel_pkhld)
          .setCancelable(false)
          .setSingleChoiceItems(R.array.ph_dialog_items, pkHoldSelection,
          new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                 pkHoldSelection = which;
            }
          })
          .setPositiveButton(R.string.ok,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              pkHoldIndex = pkHoldSelection;
              rtaView.setPeakHold (pkHoldValues[pkHoldIndex]);
              restartAudio ();
            }
          })
          .setNegativeButton(R.string.cancel,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  pkHoldSelection = pkHoldIndex;
                  removeDialog(4);
                  restartAudio ();
                }
              })
          .create();
    case 5:
      return new AlertDialog.Builder(this)
          .setTitle(R.string.sel_pkmode)
          .setCancelable(false)
          .setSingleChoiceItems(R.array.pm_dialog_items, peakSelection,
          new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                 peakSelection = which;
            }
          })
          .setPositiveButton(R.string.ok,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              peakMode = peakSelection;
              // The view takes a boolean, so only choice 1 turns peak mode on; any other index
              // turns it off.
              rtaView.setPeakMode (peakMode == 1);
              restartAudio ();
            }
          })
          .setNegativeButton(R.string.cancel,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  peakSelection = peakMode;
                  removeDialog(5);
                  restartAudio ();
                }
              })
          .create();
    case 6:
      return new AlertDialog.Builder(this)
          .setTitle(R.string.sel_dispmode)
          .setCancelable(false)
          .setSingleChoiceItems(R.array.dm_dialog_items, dispModeSelection,
          new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                 dispModeSelection = which;
            }
          })
          .setPositiveButton(R.string.ok,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dispMode = dispModeSelection;
              rtaView.setDispMode (dispMode);
              restartAudio ();
            }
          })
          .setNegativeButton(R.string.cancel,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  dispModeSelection = dispMode;
                  removeDialog(6);
                  restartAudio ();
                }
              })
          .create();
    case 7:
      return new AlertDialog.Builder(this)
          .setTitle(R.string.sel_anaint)
          .setCancelable(false)
          .setSingleChoiceItems(R.array.di_dialog_items, aintSelection,
          new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                 aintSelection = which;
            }
          })
          .setPositiveButton(R.string.ok,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              aintMode = aintSelection;
              rtaView.setAint (aintMode);
              restartAudio ();
            }
          })
          .setNegativeButton(R.string.cancel,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  aintSelection = aintMode;
                  removeDialog(7);
                  restartAudio ();
                }
              })
          .create();
    // OK and cancel end the same way. If returnToRta is set, RTA opens; if finishOnClose is set,
    // the activity finishes. The title then resets to the error string, so the next message is
    // titled as an error unless the caller sets titleId.
    case 10:
      return new AlertDialog.Builder(this)
          .setTitle(titleId)
          .setMessage(messageId)
          .setPositiveButton(R.string.ok,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  if (returnToRta) {
                    fullScreen = false;
                    Intent i = new Intent();
                    i.setClass(RTAFullScr.this, RTA.class);
                    startActivity(i);
                    finish();
                  }
                  if (finishOnClose) {
                    finish ();
                  }
                  titleId = R.string.err;
                  removeDialog(10);
                }
              })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                 if (returnToRta) {
                   fullScreen = false;
                   Intent i = new Intent();
                   i.setClass(RTAFullScr.this, RTA.class);
                   startActivity(i);
                   finish();
                 }
                 if (finishOnClose) {
                   finish ();
                 }
                 titleId = R.string.err;
                 removeDialog(10);
               }
          })
          .create();
      default:
      break;
    }
    return null;
  }

  /**
   * The menu key opens the options menu at once, without the 500 ms press delay used for the
   * graph. Other keys get the default handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_MENU:
        showDialog(1);
        return true;
      default:
        return super.onKeyDown(keyCode, event);
    }
  }

  /**
   * Without record permission no worker was started, so nothing is stopped and preferences are not
   * saved.
   */
  @Override
  protected void onPause() {
    super.onPause();
    if (audioReady)
    {
      stopAudioThread();
      savePreferences();
    }
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Audio is ready only once granted; a denial is told and closes the activity.
    boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    // Probes rates in the same order as onCreate, with the same buffer sizes.
    if(requestCode == 1)
    {
      audioReady = granted;
      if (!granted) {
        Toast.makeText (this, "Please give this App Permission to record Audio!",
                        Toast.LENGTH_SHORT).show ();
        finish ();
      }
      else if(supportsSampleRate(48000))
      {
        sampleRate = 48000;
        bufferSize = 2048;
      }
      else
        if(supportsSampleRate(44100))
        {
          sampleRate = 44100;
          bufferSize = 2048;
        }
        else
          if(supportsSampleRate(16000))
          {
            sampleRate = 16000;
            bufferSize = 1024;
          }
          else
          {
            sampleRate = 8000;
            bufferSize = 1024;
          }
    }
    // The save dialog is opened only once granted.
    if(requestCode == 2 && granted)
    {
      Intent i = new Intent();
      i.putExtra("Type", saveType);
      i.putExtra("Name", saveName);
      i.setClass (RTAFullScr.this, SaveDlg.class);
      startActivityForResult (i, 1);
    }
    if(requestCode == 3 && granted)
    {
      Intent i = new Intent();
      i.putExtra("Name", pkRmsName);
      i.setClass (RTAFullScr.this, SavePkRmsDlg.class);
      startActivityForResult (i, 2);
    }
  }

  /**
   * Preferences load even without permission, so the view still receives its settings. The wait
   * loop busy-waits on the UI thread until the worker's status leaves 0 or 10 s pass. A timeout or
   * a status of -1 shows an error that finishes the activity when closed, and rates below 44100,
   * such as 16000 or 8000, add a warning.
   */
  @Override
  protected void onResume() {
    super.onResume();
    loadPreferences ();
    if (audioReady)
    {
      startAudioThread ();
      long startTime = System.currentTimeMillis();
      // wait up to 10 s for the recorder thread to report its start state
      while (audioWorker.status == 0) {
        if (System.currentTimeMillis() - startTime > 10 * 1000) {
          messageId = R.string.startaudio_string;
          finishOnClose = true;
          showDialog (10);
          break;
        }
      }
      if (audioWorker.status == -1) {
        messageId = R.string.wrongsf_string;
        finishOnClose = true;
        showDialog (10);
      }
      if (sampleRate < 44100) {
        messageId = R.string.lowsf_string;
        titleId = R.string.warning;
        showDialog (10);
      }
    }
  }
}
