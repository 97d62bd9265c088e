package vellatec.net.rtapro;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The microphone of the tests and the start example: a sine of a settable frequency and amplitude
 * (1 is full scale), written as 16-bit little-endian samples into Robolectric's AudioRecord and
 * paced at the sample rate.
 */
class Tone implements ShadowAudioRecord.AudioRecordSource {
	final int sampleRate;
	/**
	 * Volatile because tests change them while the recorder thread reads.
	 */
	volatile double frequency;
	volatile double amplitude;
	private double phase;

	Tone(int sampleRate, double frequency, double amplitude) {
		this.sampleRate = sampleRate;
		this.frequency = frequency;
		this.amplitude = amplitude;
	}

	@Override
	public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		int samples = sizeInBytes / 2;
		for (int i = 0; i < samples; i++) {
			// Scaling by 32767 keeps amplitude 1 inside a short.
			buffer.putShort(2 * i, (short) Math.round(amplitude * 32767 * Math.sin(phase)));
			// Wrapping the phase keeps it small, so precision holds over long runs.
			phase = (phase + 2 * Math.PI * frequency / sampleRate) % (2 * Math.PI);
		}
		try {
			// Paces reads at real time: 2048 samples at 48000 take 42 ms.
			Thread.sleep(samples * 1000L / sampleRate);
		} catch (InterruptedException e) {
			// Restores the interrupt flag and still reports a full buffer.
			Thread.currentThread().interrupt();
		}
		return sizeInBytes;
	}
}
