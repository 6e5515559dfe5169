/*
 * Listens on the microphone for a tone in the 16.5–19 kHz band and measures how long it lasted
 * within a one-second window. run() reads 512-byte chunks and passes each one to the native
 * processSampleData, which returns the chunk's peak frequency. Frequencytime collects those values
 * in frequencies. When the window closes, it turns them into a duration in time, posts callback on
 * handler and resets the window. The recorder is built in the constructor and is freed only by
 * close().
 */
package com.ralnoro.kidslock;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

public class AudioThread extends Thread {
	private int SAMPLE_RATE = 44100;
	private int READ_BUFFERSIZE_BY_MS = 512;
	private double currentFrequency;
	double[] frequencies = new double[READ_BUFFERSIZE_BY_MS];
	private AudioRecord audioRecord;
	long startTime = 0;
	long lastTime = 0;
	int minBufferSize;
	private Handler handler;
	private Runnable callback;

	int count = 0;
	int readings = 0;
	double time = 0;

	public AudioThread(Handler handler, Runnable callback) {

		this.handler = handler;
		this.callback = callback;
		initAudioRecord();
	}

	private void initAudioRecord() {
		int sampleRateInHz = SAMPLE_RATE;
		int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;

		for (int i = 0; i < READ_BUFFERSIZE_BY_MS; i++) {
			frequencies[i] = 0;
		}

		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		// 获得构建对象的最小缓冲区大小
		minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
				channelConfig, audioFormat);
		System.out.println("minBufferSize:  " + minBufferSize);
		int audioSource = MediaRecorder.AudioSource.MIC;
		// 创建AudioRecorder对象
		audioRecord = new AudioRecord(audioSource, sampleRateInHz,
				channelConfig, audioFormat, minBufferSize);
	}

	@Override
	public void run() {
		// 开始录音
		audioRecord.startRecording();
		// 定义缓冲区
		byte[] buffer = new byte[READ_BUFFERSIZE_BY_MS];

		// 每次从audioRecord读取512个字节 ，并将它存到buffer中
		while (audioRecord.read(buffer, 0, READ_BUFFERSIZE_BY_MS) > 0) {
			currentFrequency = processSampleData(buffer, SAMPLE_RATE);

			Frequencytime(currentFrequency);
		}
	}

	private void Frequencytime(double frequency) {
		// start timing at the first frequency inside the 16.5-19 kHz band
		if (frequency > 16500 && frequency < 19000) {
			if (startTime == 0) {
				startTime = System.currentTimeMillis();
			}
		}
		// Once the window has started, every reading is stored, whether in band or not, so
		// readings counts all chunks since the first in-band one.
		if (startTime > 0) {
			lastTime = System.currentTimeMillis();
			frequencies[readings] = frequency;
			readings++;
		}
		// after one second, measure how long the tone lasted
		if ((lastTime - startTime) >= 1000) {
			// count ends as the index plus one of the last in-band reading, so out-of-band gaps
			// before it still count toward the tone.
			for (int c = 0; c < readings; c++) {
				if (frequencies[c] > 16500 && frequencies[c] < 19000) {
					count = c + 1;
				}
			}
			
			
			if(readings >=330 && readings<= 360){
				readings=345;
			}
			
			
			
			// count and readings are both int, so the division truncates before the double is
			// assigned: 172 in-band of 345 readings gives 172000 / 345 = 498 ms.
			time = count * 1000 / readings;
			if (time > 0) {
				handler.post(callback);
			}
			cleardata();
		}

	}

	/**
	 * Resets the window for the next tone; time is kept, so gettime still returns the last
	 * measurement.
	 */
	private void cleardata() {
		for (int c = 0; c < READ_BUFFERSIZE_BY_MS; c++) {
			frequencies[c] = 0;
		}
		lastTime = 0;
		startTime = 0;
		readings = 0;
		count = 0;
	}

	public void close() {
		if (audioRecord != null
				&& audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			audioRecord.stop();
			audioRecord.release();
		}
	}

	public double gettime() {
		return time;
	}

	/**
	 * 处理byte[]的信号
	 * 
	 * @param audioData
	 *            音频数据
	 * @param sampleRate
	 *            信号的采样率
	 * @return 信号中的最大频率，HZ
	 */
	public native double processSampleData(byte[] audioData, int sampleRate);

	/**
	 * 加载本地库
	 */
	static {
		System.loadLibrary("FFT");
	}
}
