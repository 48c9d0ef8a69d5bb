package de.evrizo.im.media.tasks;

import de.evrizo.im.media.MediaData;

/**
 * Receives the result of a MediaTask, on the task's download thread: the preview, or a failed
 * entry when none could be loaded.
 */
public interface MediaLoaderCallBack {

	void onMediaPreviewLoaded(MediaData data);
}
