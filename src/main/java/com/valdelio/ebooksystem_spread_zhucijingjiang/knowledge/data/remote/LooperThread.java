package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 *
 * A thread with a looper and a message handler.
 * Messages sent through getLooperHandler() are passed on to the delegate, if one is set.
 *
 */
public class LooperThread extends  Thread{

	public interface LooperThreadDelegate{
		/**
		 * 处理分发过来的消息
		 */
		abstract void handleMessage(Message msg);
	}               
	private  LooperThreadDelegate delegate = null;
	public LooperThread(LooperThreadDelegate delegate){
		this.delegate = delegate;
	}

	@Override
	public void run(){
		// prepare() must come before loop(). loop() blocks until the looper is quit, so run() does
		// not return before then.
		Looper.prepare();
		// The Handler is made after prepare(), so it binds to this thread's looper and messages
		// are handled on this thread.
		synchronized (this) {
			/** 消息处理者，将消息转交给 delegate */
			final LooperThreadDelegate finalDelegate = delegate;
			looperHandler = new Handler(){
				@Override
				public void handleMessage(Message msg ) {   
					super.handleMessage(msg);
					// A null delegate is allowed; messages are then consumed and ignored.
					if(finalDelegate != null)
						finalDelegate.handleMessage(msg);
				}
			};
			notifyAll();
		}
		Looper.loop();
	}
	/** 消息处理者 */
	public Handler  looperHandler = null;


	/** Waits until the thread has started and made its Handler. */
	public synchronized Handler getLooperHandler() {
		while (looperHandler == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return looperHandler;
	}


}
