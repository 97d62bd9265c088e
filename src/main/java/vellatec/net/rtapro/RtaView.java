package vellatec.net.rtapro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Shows the level of each fractional-octave band as bars or a line. The recorder thread hands
 * each buffer to processBuffer, which windows it, transforms it and sums the bins of each band.
 */
public class RtaView extends View
{
/** Level of a band with no power, in dB re full scale. */
static final float FLOOR_DB = -120f;
/** The graph shows 0 dB at the top down to this many dB below. */
static final int RANGE_DB = 100;
/** Buffers averaged by a calibration measurement. */
static final int CALIB_BUFFERS = 100;
/** Indexed by the averaging setting: none, short, long. */
static final int[] AINT_BUFFERS = {1, 4, 16};

PlaceholderActivity activity;

private int bands;
/**
 * Bands from the first one centred at or above Nyquist are never summed and keep FLOOR_DB.
 */
private int bandsInRange; // bands centred below Nyquist; the rest stay at the floor
private int n;
private float bandWidth;
private float f0;
private int[] binLo, binHi; // each band sums the bins binLo to binHi-1
private float windowNorm;
// FFT work arrays, dropped by freeMem
private float[] window, re, im, cosTable, sinTable;
// per band, kept until the next init so a frozen frame can still be shown and saved
float[] level, peak;
private float[] power, calibSum;
private int[] peakAge, calib; // calib in hundredths of dB
private int calibCount;

/**
 * Set from the UI thread without the lock; volatile so the next processBuffer sees the change.
 */
private volatile boolean paused, frozen;
private int aint, peakHold = 20, dispMode, calibMode = 1;
private boolean peakMode;
private int color = 0xFF00FF60;
private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

public RtaView(Context context, AttributeSet attrs)
{
	super(context, attrs);
}

/**
 * Sets up the analysis of 2n mono samples into bands of bandWidth octaves, the first centred at
 * f0 Hz, which is w0 times Nyquist.
 */
public synchronized void init(int channels, int bands, int n, float bandWidth, float f0, float w0)
{
	this.bands = bands;
	this.n = n;
	this.bandWidth = bandWidth;
	this.f0 = f0;
	binLo = new int[bands];
	binHi = new int[bands];
	bandsInRange = 0;
	while (bandsInRange < bands)
	{
		// Centre in bins of the n-bin half spectrum, where bin n is Nyquist. The loop stops at the
		// first centre at or above n.
		double centre = w0 * Math.pow(2, bandsInRange * bandWidth) * n;
		if (centre >= n)
			break;
		// Example: centre 100 and bandWidth 1 give lo = ceil(70.7) = 71 and hi = ceil(141.4) =
		// 142, so the band sums bins 71 to 141. hi is capped at n.
		int lo = (int) Math.ceil(centre * Math.pow(2, -bandWidth / 2));
		int hi = Math.min(n, (int) Math.ceil(centre * Math.pow(2, bandWidth / 2)));
		if (lo >= hi) // no bin inside the band: take the nearest
		{
			// A narrow low band can fall between two bins. Taking the nearest bin gives every band
			// at least one bin, never beyond n-1.
			lo = (int) Math.min(n - 1, Math.round(centre));
			hi = lo + 1;
		}
		binLo[bandsInRange] = lo;
		binHi[bandsInRange] = hi;
		bandsInRange++;
	}
	int size = 2 * n;
	window = new float[size];
	re = new float[size];
	im = new float[size];
	cosTable = new float[n];
	sinTable = new float[n];
	double sumSquares = 0;
	for (int i = 0; i < size; i++)
	{
		window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / size)); // Hann
		sumSquares += window[i] * window[i];
	}
	// Band power as the mean square of the windowed signal, doubled so a full-scale sine reads 0 dB.
	windowNorm = (float) (4 / (size * sumSquares));
	for (int i = 0; i < n; i++)
	{
		// Forward-transform twiddles. Only half a circle is needed, because fft indexes them below
		// n.
		cosTable[i] = (float) Math.cos(-2 * Math.PI * i / size);
		sinTable[i] = (float) Math.sin(-2 * Math.PI * i / size);
	}
	power = new float[bands];
	level = new float[bands];
	peak = new float[bands];
	calibSum = new float[bands];
	peakAge = new int[bands];
	calib = new int[bands];
	Arrays.fill(level, FLOOR_DB);
	Arrays.fill(peak, FLOOR_DB);
	calibCount = 0;
}

/** Analyses 2n 16-bit samples in native byte order, unless paused or frozen. */
public synchronized void processBuffer(ByteBuffer buffer)
{
	// re is null after freeMem, so a buffer that arrives afterwards is dropped.
	if (paused || frozen || re == null)
		return;
	// The absolute getShort reads leave the buffer's position unchanged.
	buffer.order(ByteOrder.nativeOrder());
	for (int i = 0; i < re.length; i++)
	{
		// Scales to -1..1, with -32768 mapping to exactly -1.
		re[i] = buffer.getShort(2 * i) / 32768f * window[i];
		im[i] = 0;
	}
	fft();
	for (int k = 0; k < bandsInRange; k++)
	{
		float p = 0;
		for (int j = binLo[k]; j < binHi[k]; j++)
			p += re[j] * re[j] + im[j] * im[j];
		// Exponential average that moves 1/N of the way, with N from AINT_BUFFERS. N 1 takes the
		// new power as it is; with N 16, silence falls about 0.28 dB a buffer.
		power[k] += (p * windowNorm - power[k]) / AINT_BUFFERS[aint];
		// log10 of zero is -Infinity, which the max turns into FLOOR_DB.
		float db = (float) Math.max(FLOOR_DB, 10 * Math.log10(power[k]));
		// The measurement sums raw levels, without the offsets.
		if (calibMode == 0)
			calibSum[k] += db;
		else if (calibMode == 3)
			db += calib[k] / 100f;
		level[k] = db;
		// A new high restarts the hold. Otherwise the peak drops to the level once it has been
		// held longer than peakHold buffers.
		if (db >= peak[k] || ++peakAge[k] > peakHold)
		{
			peak[k] = db;
			peakAge[k] = 0;
		}
	}
	if (calibMode == 0 && ++calibCount == CALIB_BUFFERS)
	{
		// Pink noise gives every band the same level: each offset brings its band to the mean.
		float mean = 0;
		for (int k = 0; k < bandsInRange; k++)
			mean += calibSum[k] / CALIB_BUFFERS / bandsInRange;
		// calib holds hundredths of dB. A band averaging -40 dB against a mean of -35 dB gets 500,
		// which lifts it 5 dB.
		for (int k = 0; k < bandsInRange; k++)
			calib[k] = Math.round((mean - calibSum[k] / CALIB_BUFFERS) * 100);
		// The offsets apply from the next buffer on.
		calibMode = 3;
	}
	postInvalidate();
}

/** In-place radix-2 FFT of re and im. */
private void fft()
{
	// size must be a power of two. This first loop puts the samples in bit-reversed order.
	int size = re.length;
	for (int i = 1, j = 0; i < size; i++)
	{
		int bit = size >> 1;
		for (; (j & bit) != 0; bit >>= 1)
			j ^= bit;
		j ^= bit;
		if (i < j)
		{
			float t = re[i]; re[i] = re[j]; re[j] = t;
			t = im[i]; im[i] = im[j]; im[j] = t;
		}
	}
	for (int len = 2; len <= size; len <<= 1)
	{
		int step = size / len;
		for (int i = 0; i < size; i += len)
			for (int k = 0; k < len / 2; k++)
			{
				// k·step stays below size/2 = n, the length of the tables.
				float wr = cosTable[k * step], wi = sinTable[k * step];
				int a = i + k, b = a + len / 2;
				float xr = re[b] * wr - im[b] * wi;
				float xi = re[b] * wi + im[b] * wr;
				re[b] = re[a] - xr;
				im[b] = im[a] - xi;
				re[a] += xr;
				im[a] += xi;
			}
	}
}

/** Drops the FFT work arrays once the recorder thread has ended; init makes them again. */
public synchronized void freeMem()
{
	// level and peak stay, so the last frame can still be drawn and saved.
	window = re = im = cosTable = sinTable = null;
}

public void setAint(int aint)
{
	this.aint = aint;
}

public void setPeakHold(int peakHold)
{
	this.peakHold = peakHold;
}

public void setPeakMode(boolean peakMode)
{
	this.peakMode = peakMode;
	invalidate();
}

public void setDispMode(int dispMode)
{
	this.dispMode = dispMode;
	invalidate();
}

public void setColor(int color)
{
	// Forces full opacity: 0x00FF60 becomes 0xFF00FF60.
	this.color = 0xFF000000 | color;
	invalidate();
}

public void setPaused(boolean paused)
{
	this.paused = paused;
	invalidate();
}

public void setFreeze(boolean frozen)
{
	this.frozen = frozen;
	invalidate();
}

/** 0 measures, 1 off, 2 resets to flat, 3 applies the offsets; 0 and 2 end in 3. */
public synchronized void setCalibMode(int calibMode)
{
	// Needs init to have made calibSum and calib.
	if (calibMode == 0)
	{
		Arrays.fill(calibSum, 0);
		calibCount = 0;
	}
	else if (calibMode == 2)
	{
		Arrays.fill(calib, 0);
		calibMode = 3;
	}
	this.calibMode = calibMode;
}

public synchronized int getCalibMode()
{
	return calibMode;
}

public synchronized void setCalibBuf(IntBuffer buf)
{
	// Reads one value per band, so buf must hold at least bands ints. For example, 30 bands take
	// 120 bytes.
	buf.get(calib);
}

public synchronized void copyCalibBuf(IntBuffer buf)
{
	buf.put(calib);
}

@Override
public boolean onTouchEvent(MotionEvent event)
{
	if (event.getAction() == MotionEvent.ACTION_DOWN)
		activity.graphPressed();
	else if (event.getAction() == MotionEvent.ACTION_UP)
		activity.graphReleased();
	// Consuming ACTION_DOWN makes the view also receive the matching ACTION_UP.
	return true;
}

@Override
protected void onDraw(Canvas canvas)
{
	// Each array is read once, so an init on another thread cannot swap it mid-draw.
	float[] level = this.level, peak = this.peak;
	int w = getWidth(), h = getHeight();
	float textSize = Math.max(10f, h / 30f);
	float left = textSize * 2.5f, top = textSize, bottom = h - textSize * 1.5f;
	canvas.drawColor(Color.BLACK);
	paint.setTextSize(textSize);
	paint.setColor(Color.GRAY);
	for (int db = 0; db <= RANGE_DB; db += 10)
	{
		float y = top + (bottom - top) * db / RANGE_DB;
		canvas.drawLine(left, y, w, y, paint);
		canvas.drawText(Integer.toString(-db), 0, y + textSize / 3, paint);
	}
	if (frozen || paused)
	{
		paint.setColor(Color.WHITE);
		canvas.drawText(frozen ? "FROZEN" : "PAUSED", w - textSize * 5, top + textSize * 1.5f, paint);
	}
	if (level == null)
		return;
	float bw = (w - left) / level.length;
	int labelStep = Math.max(1, level.length / 10);
	paint.setColor(Color.LTGRAY);
	for (int k = 0; k < level.length; k += labelStep)
	{
		long f = Math.round(f0 * Math.pow(2, k * bandWidth));
		// Frequencies above 999 Hz are rounded to whole kHz, so 1500 becomes 2k.
		canvas.drawText(f >= 1000 ? (f + 500) / 1000 + "k" : Long.toString(f), left + k * bw, h - textSize / 3, paint);
	}
	paint.setColor(color);
	paint.setStrokeWidth(Math.max(2f, bw / 8));
	for (int k = 0; k < level.length; k++)
	{
		float x = left + k * bw;
		float y = yOf(level[k], top, bottom);
		if (dispMode == 0)
			canvas.drawRect(x + 1, y, x + bw - 1, bottom, paint);
		else if (k > 0)
			canvas.drawLine(x - bw / 2, yOf(level[k - 1], top, bottom), x + bw / 2, y, paint);
		if (peakMode)
		{
			float yp = yOf(peak[k], top, bottom);
			canvas.drawRect(x + 1, yp - 3, x + bw - 1, yp, paint);
		}
	}
}

private static float yOf(float db, float top, float bottom)
{
	// 0 dB maps to the top and -RANGE_DB to the bottom, clamped. For example, -50 dB is halfway
	// and FLOOR_DB sits on the bottom line.
	return top + (bottom - top) * Math.min(1f, Math.max(0f, -db / RANGE_DB));
}

/** Writes the view as it stands to name.png (type 0) or name.jpg (type 1) on external storage. */
public void saveGraph(String name, int type) throws IOException
{
	Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
	// Draws the current state instead of reading the screen, so the image has the view's size.
	draw(new Canvas(bitmap));
	File file = new File(Environment.getExternalStorageDirectory(), name + (type == 1 ? ".jpg" : ".png"));
	FileOutputStream out = new FileOutputStream(file);
	try
	{
		// Quality 90 applies to JPEG; PNG is lossless and ignores it.
		bitmap.compress(type == 1 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
	}
	finally
	{
		out.close();
	}
}

/** Writes name.csv on external storage: each band's centre frequency, held peak and RMS level. */
public void savePeakRms(String name) throws IOException
{
	PrintWriter out = new PrintWriter(new FileWriter(new File(Environment.getExternalStorageDirectory(), name + ".csv")));
	out.println("Frequency (Hz),Peak (dB),RMS (dB)");
	// Every band is written, including those above Nyquist that stay at FLOOR_DB.
	for (int k = 0; k < bands; k++)
		out.println(String.format(Locale.US, "%.1f,%.1f,%.1f", f0 * Math.pow(2, k * bandWidth), peak[k], level[k]));
	out.close();
	// PrintWriter never throws. checkError reports any failure in writing or closing.
	if (out.checkError())
		throw new IOException("writing " + name + ".csv failed");
}
}
