/*
 * Starts an AudioThread and relays each measured tone duration to the client. callback copies the
 * duration into time on handler's thread and then posts clientCallback. After that, the match
 * methods classify time.
 */
package com.ralnoro.kidslock;

import android.os.Handler;

public class Kidslock {

	private AudioThread audioThread;
	double time = 0;
	boolean startRecording = true;

	public Handler handler = new Handler();
	public Runnable callback = new Runnable() {
		public void run() {
			time = audioThread.gettime();
			System.out.println("time  " + time);
			clientHandler.post(clientCallback);
		}
	};
	
	private Handler clientHandler;
	private Runnable clientCallback;

	public Kidslock(Handler handler,Runnable callback) {
		this.clientHandler = handler;
		this.clientCallback = callback;
	}

	public void startAudio() {

		audioThread = new AudioThread(handler, callback);
		audioThread.start();

	}

	public double FristCodeMatch() {
		if ((time > 180 && time < 460) || (time > 480 && time < 860)) {
			return 400;
		} else {
			return 0;
		}
	}

	public boolean CodeMatch(double Codetime) {

		// For a Codetime of 400 the windows are 180–460 and 480–860, the same ranges
		// FristCodeMatch tests.
		if ((time > (Codetime - 20 - 200) && time < (Codetime + 60))
				|| (time > (Codetime - 20 + 400 - 300) && time < (Codetime + 60 + 400))) {
			return true;
		 }
		return false;

	}

	public int Result(double Codetime) {
		// Returns 1 for the first CodeMatch window, 2 for the second, and 0 for neither.
		if (time > (Codetime - 20 - 200) && time < (Codetime + 60)) {
			return 1;
		} else if (time > (Codetime + 400 - 20 - 300)
				&& time < (Codetime + 400 + 60)) {
			return 2;
		}
		return 0;
	}

	public void stopAudio() {
		audioThread.close();
	}
}
