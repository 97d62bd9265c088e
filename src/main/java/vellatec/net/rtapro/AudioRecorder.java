/*
 * Captures 16-bit mono PCM from the microphone on a dedicated thread and passes each filled buffer
 * to RtaView.processBuffer. run() first blocks on lock until setRunning(true) notifies it. It then
 * sizes, creates and starts an AudioRecord, and reads until running goes false. While paused, the
 * loop waits on lock instead of reading. No samples are read until setBufferSize has created the
 * buffer.
 */
package vellatec.net.rtapro;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import java.nio.ByteBuffer;

public class AudioRecorder implements Runnable {
	private int sampleRate;
	private volatile boolean paused;
	private volatile boolean running;
	private final Object lock = new Object();

	private RtaView view;
	
	public AudioRecorder() {
		setSampleRate(8000);
		setChannelConfig(AudioFormat.CHANNEL_IN_MONO);
		setPaused(false);
	}

	public int getEncoding() {
		return AudioFormat.ENCODING_PCM_16BIT;
	}
	
	private int bufferSize = 1024;
	ByteBuffer buffer = null;
	private int channelConfig;


	/**
	 * Written only by run(): 0 before setup, -1 when the recorder could not be created or started,
	 * 1 once recording has begun.
	 */
	volatile int status = 0;

	public void setChannelConfig(int channelConfig) {
		this.channelConfig = channelConfig;
	}
	
	public void setView(RtaView view) {
		this.view = view;
	}

	public void setPaused(boolean paused) {
		synchronized (lock) {
			this.paused = paused;
		}
	}

	public int getChannelConfig() {
		return channelConfig;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setRunning(boolean running) {
		synchronized (lock) {
			this.running = running;
			if (this.running) {
				// Wakes run() from its initial wait; setting false instead ends the capture loop
				// after the current pass.
				lock.notify();
			}
		}
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
		// Two bytes per 16-bit sample, so 1024 samples give a 2048-byte buffer; run() picks up the
		// new buffer on its next pass.
		buffer = ByteBuffer.allocateDirect(bufferSize*2);
	}

	public boolean isPaused() {
		synchronized (lock) {
			return paused;
		}
	}

	@Override
	public void run() {
		synchronized (lock) {
			while (!running) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					throw new IllegalStateException("Wait() interrupted!", e);
				}
			}
		}

		// Raise this thread's priority for audio capture.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		int minBufferSize = AudioRecord.getMinBufferSize(getSampleRate(), getChannelConfig(), getEncoding());
		// A rejected rate or format gives an error code here, and the thread ends with status -1.
		if (minBufferSize <= 0) {
			status = -1;
			return;
		}
		// Grow the record buffer to at least 8192 bytes and a multiple of the read size.
		int recordBufferSize=minBufferSize*2;
		// Example: minBufferSize 640 and bufferSize 1024 start at 1280, reach 8320 here, then
		// 10240, the first multiple of 2048.
		while(recordBufferSize<8192)
			recordBufferSize+=minBufferSize;
		while(recordBufferSize%(bufferSize*2)!=0)
			recordBufferSize+=minBufferSize;
		
        final AudioRecord record = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                getSampleRate(),
                getChannelConfig(),
                getEncoding(),
                recordBufferSize);
        
        // A rejected configuration leaves the recorder uninitialized rather than throwing, so the
        // state is checked here.
        if (record.getState() == AudioRecord.STATE_UNINITIALIZED) {
            status = -1;
            return;
        }
        
        try {
        	record.startRecording();
        } catch (IllegalStateException e) {
        	record.release();
        	status=-1;
        	return;
        }
		status=1;
		while(running)
		{
			synchronized(lock)
			{
				if(paused)
				{
					try {
						// The 250 ms limit lets the loop recheck running, so setRunning(false)
						// also stops a paused thread.
						lock.wait(250);
					} catch (InterruptedException e) {
						throw new IllegalStateException("Wait() interrupted!", e);
					}
					continue;
				}
			}

			// A local copy keeps read and processBuffer on the same buffer even if setBufferSize
			// swaps it meanwhile.
			ByteBuffer current = buffer;
			if(current!=null)
			{
				int numBytes = record.read(current, current.capacity());
				if (numBytes == AudioRecord.ERROR_INVALID_OPERATION)
					throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
				if (numBytes == AudioRecord.ERROR_BAD_VALUE)
					throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
				view.processBuffer(current);
			}
		}
		// Reached when setRunning(false) ends the loop; this frees the microphone for other
		// recorders.
		record.stop();
		record.release();
	}
}
