/*
 * Plays 16-bit PCM audio through a streaming AudioTrack. setup must run first and replaces any
 * earlier track. play starts the track if it is stopped and writes the buffer. slient stops output
 * but keeps the track, while stop releases it, after which play does nothing until setup runs
 * again.
 */
package com.box.satrizon.Native.widget;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class FFSound {
	public static final 	String	TAG	= "FFSound";
	private	AudioTrack		mAudio				= null;
	private	int 			mChannel		    = 2;
	private int				mSampleRate 		= 8000;

	public int getChannels() {
		return mChannel;
	}
	
	public int getSampleRate() {
		return mSampleRate;
	}
	
	public void play(byte[] soundBuffer, int length) {
		if (mAudio == null) {
			return;
		}

		int	playState;
		playState = mAudio.getPlayState();  
		// A track stopped by slient, or one freshly built by setup, is started before the write.
		if (playState == AudioTrack.PLAYSTATE_STOPPED) {  
			mAudio.play(); 
		}

		mAudio.write(soundBuffer, 0, length);
	}

	public void setup(int channel, int sample_rate) {
		stop();

		mChannel        = channel;
		mSampleRate     = sample_rate;
		
		int		channel_config;
		int     streamType = AudioManager.STREAM_MUSIC;
		int		bufferSiz;
		
		// Any channel count other than 2 is played as mono.
		if (mChannel == 2) {
			channel_config = AudioFormat.CHANNEL_OUT_STEREO;
		}
		else {
			channel_config = AudioFormat.CHANNEL_OUT_MONO;
		}

		bufferSiz = AudioTrack.getMinBufferSize(mSampleRate, channel_config, AudioFormat.ENCODING_PCM_16BIT);
	
		// The buffer is eight times the minimum for this rate and layout.
		mAudio = new AudioTrack(streamType, mSampleRate, channel_config, AudioFormat.ENCODING_PCM_16BIT, bufferSiz*8, AudioTrack.MODE_STREAM); 

	}

	public void stop() {
		if (mAudio != null) {
			if (mAudio.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				mAudio.stop();
			}
			mAudio.release();
			mAudio = null;
		}
	}

	public void slient() {
		if (mAudio != null)  {
			if (mAudio.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				mAudio.stop();
			}
		}
	}

}
