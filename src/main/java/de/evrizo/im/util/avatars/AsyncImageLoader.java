/*
 * Serves image load requests on one background thread: loadImage pushes a request onto a shared
 * stack and wakes the loader, which pops the newest request, calls the subclass's getBitmap and
 * reports the result through that request's callback. The stack's monitor guards every push, pop
 * and removal. It is also the wait/notify signal between callers and the loader thread. The thread
 * is created with the loader instance but is started by the first loadImage call, so callbacks
 * arrive on that thread rather than on the caller's.
 */
package de.evrizo.im.util.avatars;

import de.evrizo.im.util.Logger;

import java.util.Stack;

import org.apache.commons.lang.NotImplementedException;

public abstract class AsyncImageLoader<T> {

    /**
     * Pending requests are kept in a stack, so the most recent request is served first.
     */
    private ImageQueue imageQueue = new ImageQueue();
    private Thread imageLoaderThread = new Thread(new ImageQueueManager(), "AsyncImageLoader");
    /**
     * Checked and set under the thread's monitor, so two callers that both see state NEW start the
     * thread only once; a second Thread.start would throw.
     */
    private boolean loaderStarted = false;

    public void loadImage(T param, CachedImageStorage.IImageLoaderCallback imageLoaderCallback) {
        synchronized (imageQueue.imageRefs) {
            // Drop earlier requests for the same image before queueing the new one
            imageQueue.clean(param);
            // LoadRef's constructor rejects a null param or callback with
            // IllegalArgumentException. That exception reaches the caller after clean has already
            // run and leaves nothing queued.
            LoadRef loadRef = new LoadRef(param, imageLoaderCallback);
            imageQueue.imageRefs.push(loadRef);
            // Wakes the loader thread if it is blocked in wait on this same stack.
            imageQueue.imageRefs.notifyAll();
        }

        // Defaults to RUNNABLE so that, if getState throws, the start branch is skipped for this
        // call.
        Thread.State curState = Thread.State.RUNNABLE;
        try {
            curState = imageLoaderThread.getState();
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            Logger.w("Index out of bounds while Thread.getState()");
        }

        // Start thread if it's not started yet
        if (curState == Thread.State.NEW) {
            synchronized (imageLoaderThread) {
                if (!loaderStarted) {
                    loaderStarted = true;
                    imageLoaderThread.start();
                }
            }
        }
    }

    /**
     * Loads the image defined by param; subclasses must override this.
     */
    public ImageLoadResult getBitmap(T param) {
        // Without an override, every request hits this exception in the loader loop, which logs it
        // and calls neither callback method.
        throw new NotImplementedException("getBitmap");
    }

    /**
     * A separate thread to load images.
     */
    private class ImageQueueManager implements Runnable {

        @Override
        public void run() {
            try {
                // loop until the thread is interrupted
                do {

                    // wait until a request arrives
                    synchronized (imageQueue.imageRefs) {
                        while (imageQueue.imageRefs.isEmpty()) {
                            // wait releases the monitor so loadImage can push; an interrupt while
                            // waiting throws InterruptedException, which ends run.
                            imageQueue.imageRefs.wait();
                        }
                    }

                    if (!imageQueue.imageRefs.isEmpty()) {
                        LoadRef loadRef = null;
                        synchronized (imageQueue.imageRefs) {
                            try {
                                loadRef = imageQueue.imageRefs.pop();
                            } catch (Throwable t) {
                                Logger.d("AsyncImageLoader pop exception", t);
                            }
                        }
                        if (loadRef != null) {
                            try {
                                // getBitmap runs outside the lock, so new requests can be queued
                                // while an image is loading.
                                ImageLoadResult loadRes = getBitmap(loadRef.param);
                                if (loadRes != null && loadRes.getImage() != null) {
                                    loadRef.callback.Imageloaded(loadRes.getImage(), loadRes.getHash());
                                } else {
                                    // no image could be loaded, notify the consumer
                                    loadRef.callback.ImageNotLoaded();
                                }
                            } catch (Throwable t) {
                                Logger.e("AsyncImageLoader Throwable exception", t);
                            }
                        }
                    }

                } while (!Thread.interrupted());
                // Reached after an interrupt during a request; Thread.interrupted has cleared the
                // flag when the loop ends.
                Logger.e("Loader Thread Interrupted");
            } catch (InterruptedException ie) {
                Logger.e("AsyncImageLoader InterruptedException exception", ie);
            } catch (Throwable t) {
                Logger.e("AsyncImageLoader Throwable exception", t);
            }
        }
    }

    private class LoadRef {
        public T param;
        public CachedImageStorage.IImageLoaderCallback callback;

        public LoadRef(T avatarPath, CachedImageStorage.IImageLoaderCallback avatar) {
            if (avatarPath == null) {
                throw new IllegalArgumentException("path og image cant be null");
            }
            if (avatar == null) {
                throw new IllegalArgumentException("callback cant be null");
            }
            this.param = avatarPath;
            this.callback = avatar;
        }
    }

    private class ImageQueue {
        private Stack<LoadRef> imageRefs = new Stack<LoadRef>();

        public void clean(T buid) {
            for (int i = 0; i < imageRefs.size(); ) {
                // Index i advances only when nothing is removed, because remove(i) shifts the
                // later entries down; e.g. params [a, b, a] cleaned with a leave [b].
                if (imageRefs.get(i).param.equals(buid)) {
                    imageRefs.remove(i);
                } else i++;
            }
        }
    }
}
