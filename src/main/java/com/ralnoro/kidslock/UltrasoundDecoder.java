/*
 * Records 16-bit mono audio at 44100 Hz and feeds each buffer to a native decoder until it reports
 * a five-digit code. startAudio creates the recorder and starts a RecordAudio thread. That thread
 * stores the code in m_code and posts callback on handler. stopAudio clears m_flagThread, joins
 * the thread and releases the recorder. Between openFile and closeFile the thread also appends
 * each raw buffer to a file, which closeFile then copies into a WAV file with a 44-byte header.
 */
package com.ralnoro.kidslock;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UltrasoundDecoder {
	private static final String TAG="class UltrasoundDecoder";
	private static final String AUDIO_NAME_RAW = "mnt/sdcard/love.raw";
	private static final String AUDIO_NAME_WAV = "mnt/sdcard/new.wav";
	private static final int SAMPLE_RATE =44100; //音频的采样频率，每秒钟能够采样的次数

	/**
	 * Written on the caller's thread and read by the recording thread, hence volatile.
	 */
	private volatile boolean m_flagThread=true;
	private boolean running=false;
	private Thread m_recordThread=null;
	private AudioRecord m_in_rec=null;
	protected int m_in_buf_size;
	private volatile int m_decodeRun,m_code;
	
	private Handler handler;
	private Runnable callback;
	
	public UltrasoundDecoder(Handler handler,Runnable callback){
		this.handler = handler;
		this.callback = callback;
	}
	public void startAudio() {
		// A second call while running does nothing. running stays true even after the thread ends
		// on a decoded code, so stopAudio must come first before another session can start.
		if(!running){
			m_in_buf_size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
			m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
										AudioFormat.CHANNEL_CONFIGURATION_MONO,
										AudioFormat.ENCODING_PCM_16BIT, m_in_buf_size);
			// a recorder that failed to initialize (no microphone or no permission) is released and dropped
			if(m_in_rec.getState()!=AudioRecord.STATE_INITIALIZED){
				m_in_rec.release();
				m_in_rec=null;
				throw new IllegalStateException("AudioRecord not initialized");
			}
			
			// Reset before the thread starts, so getCode returns 0 until this session decodes a
			// code.
			m_code=0;
			m_decodeRun=0;
			m_flagThread=true;
			m_recordThread = new Thread(new RecordAudio());
			m_recordThread.start();
			running=true;
		}
	}

	public boolean isRunning(){
		return running;
	}
	
	public void stopAudio() {
		if(running){
			m_flagThread=false;
			try{
				// Waits for the loop to see the cleared flag after its current read, so the
				// recorder is not released while the thread still reads from it.
				m_recordThread.join();
			}catch(InterruptedException e){
				// Restores the interrupt status; the recorder is still stopped and released below.
				Thread.currentThread().interrupt();
			}
			if(m_in_rec!=null){
				try{
				if(m_in_rec.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING){
					m_in_rec.stop();
					}
				m_in_rec.release();
				m_in_rec=null;
				}
				catch(Exception e){};
			}
		running=false;
		}
	}
	
	

	public int getCode() {
		return m_code;
	}

	public void openFile(){
		try {
	            File f = new File(AUDIO_NAME_RAW);
	            if (f.exists())
	                f.delete();
	            // While m_fos is non-null, the recording thread appends every buffer to it.
	            m_fos = new FileOutputStream(f);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	}
	
	public void closeFile(){
		if(m_fos==null)
			return;
		try {
			m_fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		m_fos=null;
		copyWaveFile(AUDIO_NAME_RAW, AUDIO_NAME_WAV);		//get the wav file for analysis
	}
	
	//get the wav file for analysis
	private void copyWaveFile(String inFilename, String outFilename) {
		long totalAudioLen = 0;
		long totalDataLen = totalAudioLen + 36;
		long longSampleRate = SAMPLE_RATE;
		int channels = 1;
		// Bytes per second for 16-bit samples: 16 × 44100 × 1 / 8 = 88200.
		long byteRate = 16 * SAMPLE_RATE * channels / 8;
		
		// Copy buffer sized by m_in_buf_size, which startAudio sets.
		byte[] data = new byte[m_in_buf_size];
		
		try (FileInputStream in = new FileInputStream(inFilename);
				FileOutputStream out = new FileOutputStream(outFilename)) {
			totalAudioLen = in.getChannel().size();
			// The RIFF size counts everything after its own 8-byte id and size field: the 36
			// remaining header bytes plus the audio.
			totalDataLen = totalAudioLen + 36;
			WriteWaveFileHeader(out, totalAudioLen, totalDataLen,
					longSampleRate, channels, byteRate);
			int read;
			while ((read = in.read(data)) != -1) {
				out.write(data, 0, read);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void WriteWaveFileHeader(FileOutputStream out, long totalAudioLen,
			long totalDataLen, long longSampleRate, int channels, long byteRate)
			throws IOException {
		byte[] header = new byte[44];
		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		// Multi-byte fields are written little-endian, lowest byte first.
		header[4] = (byte) (totalDataLen & 0xff);// 数据大小
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		header[8] = 'W';// WAVE
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		// FMT Chunk
		header[12] = 'f'; // 'fmt '
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';// 过渡字节
		// 数据大小
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		// 编码方式，1为PCM编码格式
		header[20] = 1; // format = 1
		header[21] = 0;
		header[22] = (byte) channels;
		header[23] = 0;
		// 采样率，每个通道的播放速度
		header[24] = (byte) (longSampleRate & 0xff);
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);
		// 音频数据传送速率,采样率*通道数*采样深度/8
		header[28] = (byte) (byteRate & 0xff);
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		// Bytes per sample frame: 2 for one 16-bit channel.
		header[32] = (byte) (channels * 2); // block align
		header[33] = 0;
		// 每个样本的数据位数
		header[34] = 16; // bits per sample
		header[35] = 0;
		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (totalAudioLen & 0xff);
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
		out.write(header, 0, 44);
	}
	
	volatile FileOutputStream m_fos=null;
	class RecordAudio implements Runnable {
         
		public void run() {
			if(m_in_rec!=null){
				byte[] m_in_bytes = new byte[m_in_buf_size];
				// Five digits from the native decoder, combined into m_code below.
				int[] code = new int[5]; // store the decoding results
				m_decodeRun=1;
				DecodeInit(m_in_buf_size);
                m_in_rec.startRecording();
                while(m_flagThread) {
                	// A buffer is written and decoded unless read reports ERROR_INVALID_OPERATION.
                	if(m_in_rec.read(m_in_bytes, 0, m_in_buf_size)!=AudioRecord.ERROR_INVALID_OPERATION){
            			try {
							if(m_fos!=null)m_fos.write(m_in_bytes);  //write buffer into file for analysis
						} catch (Exception e) {
							e.printStackTrace();
						}
                    	if(DecodeRead(m_in_bytes,m_in_bytes.length,code,code.length)){
                    		m_code=0;
                    		// Appends each digit in base 10: {1,2,3,4,5} gives 1, 10, 12, 120,
                    		// 123, 1230, 1234, 12340 and then 12345.
                    		for(int i=0;i<4;i++){
                    			m_code+=code[i];
                    			m_code*=10;
                    		}
                    		m_code+=code[4];
                        	handler.post(callback);
                			// Decoding ends at the first code; the recorder stays open until
                			// stopAudio releases it.
                			break;
                    	}
                	}
            	}
                // Pairs with DecodeInit above and runs whether the loop ended on a code or on
                // stopAudio.
                DecodeStop();
       	    	m_decodeRun=0;
			}
			else
				Log.e(TAG, "Not starting audio runnable audio m_in_rec is null");
        }
	}
	/**
	 * DecodeInit runs before the first DecodeRead and DecodeStop after the last. A true result
	 * from DecodeRead is taken to mean code has been filled.
	 */
	public native boolean DecodeInit(int buf_size);
	public native boolean DecodeRead(byte[] in_buf, int buf_size,int[] code,int code_num);
	public native boolean DecodeStop();
	static {
		// Loaded when the class is first used; the native methods above need it.
		System.loadLibrary("UltrasoundDecode");
	}

}
