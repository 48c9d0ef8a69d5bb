package de.evrizo.im.net;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;

import java.io.InterruptedIOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This Class works as separate Thread which sends request from queue
 * If the Thread can't send request it will abort Poster with <b>gateConnectionFailed((byte)22)</b>
 * */
public class PosterQueue implements Runnable{
	private Thread thread;
	private final ConcurrentLinkedQueue<Request> requestQueue = new ConcurrentLinkedQueue<Request>();
	private volatile boolean aborting = false;
	private Poster poster;
	
	public PosterQueue(Poster poster){
		this.poster = poster;
	}
	public void startThread(){
		thread = new Thread(this, "PosterQ");
		thread.start();
	}
	public void sendRequest(Request request) {
		if (request != null) {
			requestQueue.add(request);
			wakeUpPosterQueue();
		}
		else {
			Logger.w("PosterQueue.sendRequest() called with NULL request, ignoring");
		}
	}
	
	public boolean isEmpty(){
		return requestQueue.isEmpty();	
	}
	
	@Override
	public void run() {
		Logger.d("Starting Poster Queue Writing Thread...");
		Request elem = null;
		long lastSendTime = 0;
		while (!aborting) {
			// Interrupts of wait() and socket I/O are swallowed; the loop re-checks aborting.
			try {
				synchronized (this) {
					long waitTime;
					if (!poster.connected || requestQueue.isEmpty()) {
						if (aborting) {
							break;
						}
						do {
							// calculate amount of minimum time we need to wait
							if (lastSendTime > 0) {
								// Keep-alive timing: after 150 s without a send, an empty request
								// is queued. If the last send was 100 s ago, the wait is 50 s.
								waitTime = 150000L - (System.currentTimeMillis() - lastSendTime);
							} else {
								// nothing sent yet
								waitTime = 150000L;
							}
							// More than 150 s since the last send gives a non-positive value, so a
							// full 150 s is waited.
							if (waitTime <= 0) {
								waitTime = 150000L;
							}
							// write thread in wait, if it has not anythingtosend
							long waitStart = System.currentTimeMillis();
							wait(waitTime);
							// if there are no cmd in queue, queue an empty keep-alive request
							if (!aborting && poster.connected && requestQueue.isEmpty() && System.currentTimeMillis() - waitStart >= waitTime) {
								// The elapsed-time check keeps an early notifyAll from queuing a
								// keep-alive.
								elem = new Request(RequestType.STANDARD, "");
								requestQueue.add(elem);
							}
						} while (!aborting && (!poster.connected || requestQueue.isEmpty()));

						if (aborting) {
							break;
						} else if (requestQueue.isEmpty() || !poster.connected) {
							continue;
						}
					}
				}
				elem = null;
				try {
					elem = requestQueue.poll();
					if (elem != null) {
						poster.doSend(elem);
						// lastSendTime moves only after a successful send.
						lastSendTime = System.currentTimeMillis();
					} else
						continue;

				} catch (Exception ex) {
					String cmd = elem == null ? "" : elem.getText();
					Logger.w("SendQueue Err-7 " + cmd);
					throw ex;
				}
			} catch (InterruptedException e) {
			} catch (InterruptedIOException e) {
			} catch (Exception ex) {
				Logger.w("sendCommand failed, ", ex);
				// stop poster and notify listener about failure
				aborting = true;
				final TransportManager tm = IMplusApp.getTransport();
				if(tm != null) {
					final Poster p = tm.getPoster();
					if(p != null) {
						p.abortAndNotify();
					}
				}
			} 
			
			Thread.yield();
		} // end While
		
		// Leftover requests are only logged, never sent.
		if(!requestQueue.isEmpty()) {
			Logger.w("requestQueue  is not empty, but PosterQueue has been stopped");
			while(!requestQueue.isEmpty()) {
				Logger.w("cmd in requestQueue: " + requestQueue.poll());
			}
		}
		
		Logger.d("Stopping PosterQueue thread ...");
	}

	public synchronized void wakeUpPosterQueue() {
		notifyAll();
	}
	
	void stop(){
		// The flag is set before notifying and interrupting, so a woken wait loop exits.
		aborting=true;
		wakeUpPosterQueue();
		if (thread!=null){
			thread.interrupt();
		}
		
	}
	
}
