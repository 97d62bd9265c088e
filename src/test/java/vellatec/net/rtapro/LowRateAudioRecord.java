package vellatec.net.rtapro;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/** A microphone that rejects rates above highestRate, as some devices do; it plays the tone it is given. */
@Implements(AudioRecord.class)
public class LowRateAudioRecord {
	static Tone tone;
	static int highestRate;

	@Implementation
	protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
		// Any positive value serves as the buffer size for rates at or below the limit.
		return sampleRate > highestRate ? AudioRecord.ERROR_BAD_VALUE : sampleRate;
	}

	@Implementation
	protected int native_read_in_direct_buffer(Object buffer, int sizeInBytes, boolean isBlocking) {
		// The duplicate shares the bytes but has its own position and byte order, so Tone's order
		// change stays off the caller's buffer.
		return tone.readInDirectBuffer(((ByteBuffer) buffer).duplicate(), sizeInBytes, isBlocking);
	}
}
