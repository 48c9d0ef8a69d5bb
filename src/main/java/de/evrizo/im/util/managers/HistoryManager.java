/*
 * Exports the stored messages of a contact or dialog into a text file on external storage, on a
 * background thread. The thread's status code reports the result: 0 for success, 1 when external
 * storage is unavailable, 2 when no file could be created or writing failed, and 3 when the
 * directory could not be made. A new file gets a header followed by the messages. An existing file
 * is copied line by line to a temp file, with its date and timestamp lines refreshed, and the
 * messages are appended before the temp file replaces it. The same class also keeps the last saved
 * path and shows toasts and alerts.
 */
package de.evrizo.im.util.managers;

import android.app.Activity;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThreadWithStatusCode;
import de.evrizo.im.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;

public class HistoryManager {

	/**
	 * Every history file is created directly in this directory, which is taken from external
	 * storage when the class loads.
	 */
	public static final String HISTORY_DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "im+history" + File.separatorChar;

	/**
	 * Written by the export thread after a successful export and read back by callers, so it is
	 * only meaningful once that thread has finished.
	 */
	private String lastSavedPath;
	private Toast shownToast;

	/**
	 * Returns null without starting anything when the database has no messages for this contact
	 * and dialog. Otherwise it returns the started thread, so the caller can wait for it and read
	 * its status code.
	 */
	public ThreadWithStatusCode exportHistoryToSD(final ContactListElement contact, final DialogContent dialog, final boolean shouldShowPath) {
		if (MessageManager.getInstance().countMessagesInDB(contact, dialog) > 0) {
			ThreadWithStatusCode justCreated = new ThreadWithStatusCode("export_history") {
				public void run() {
					if (Utils.externalStorageAvailable()) {
						PrintWriter printWriter = null;
						FileOutputStream out = null;
						File file = null;
						File tmpFile = null;
						boolean exported = false;
						BufferedReader br = null;
						InputStreamReader isr = null;
						FileInputStream fin = null;
						String name = contact.getLgn();
						// The topic is cut to 30 characters, so a 45-character contact name keeps
						// only its first 30 before it becomes part of the file name.
						String topic = dialog != null ? dialog.getTopic() : contact.getName();
						if (topic.length() > 30) {
							topic = topic.substring(0, 30);
						}
						File historyDir = new File(HISTORY_DIR_PATH);
						// Creation is attempted only when the directory is missing, so an existing
						// directory never fails this check.
						if (!historyDir.exists() && !historyDir.mkdirs()) {
							Logger.e("History dir can't be created, path: " + HISTORY_DIR_PATH);
							setStatusCode(3);
							return;
						}
						// The file names are tried in order: topic_login, then id_login, then the
						// bare login. An existing file with the same name is reused rather than
						// replaced, so repeated exports of one contact go into one file.
						file = createImplusHistoryFile(topic + "_" + name);
						if (file == null) {
							file = createImplusHistoryFile(contact.getID() + "_" + name);
							if (file == null) {
								file = createImplusHistoryFile(name);
								if (file == null) {
									setStatusCode(2);
									return;
								}
							}
						}
						long ts = System.currentTimeMillis();
						// A file that was just created is empty and gets a header. A non-empty
						// file takes the rewrite branch instead.
						boolean needWriteHeader = file.length() == 0;
						long lastSavedTimestamp = 0;
						try {
							String outgoingName = name;
							// The author name for outgoing messages comes from the transport
							// descriptor when one exists, and falls back to the login otherwise.
							TransportDescriptor descr = IMplusApp.getTransport().getDescriptor(contact.getTransport(), contact.getLgn());
							if (descr != null) {
								outgoingName = descr.getOutgoingMsgAuthorName();
							}
							if (!needWriteHeader) {
								fin = new FileInputStream(file);
								isr = new InputStreamReader(fin);
								br = new BufferedReader(isr);

								tmpFile = new File(file.getAbsolutePath() + ".tmp");
								out = new FileOutputStream(tmpFile);
								printWriter = new PrintWriter(out);

								int lineInFile = 0;
								String line = null;
								while ((line = br.readLine()) != null) {
									lineInFile++;
									if (lineInFile == 5 && line.indexOf(":") > 0) {
										// timestamp replace
										String value = null;
										int pos = Math.min(line.indexOf(":") + 2, line.length());
										value = line.substring(pos);
										long timestamp = 0;
										try {
											timestamp = Long.parseLong(value);
										} catch (NumberFormatException e1) {
											Logger.w("Can't parse timestamp from history file, timestamp: " + value + ", file: " + file.getAbsolutePath());
										}
										line = line.substring(0, pos) + String.valueOf(ts);
										lastSavedTimestamp = timestamp;
									} else if (lineInFile == 4 && line.indexOf(":") > 0) {
										Date date = new Date(ts);
										String dateString = date.toLocaleString();
										int pos = Math.min(line.indexOf(":") + 2, line.length());
										line = line.substring(0, pos) + dateString;
									}

									printWriter.println(line);
								}
							} else {
								out = new FileOutputStream(file);
								writeHistoryFileHeader(topic, out, ts, outgoingName, dialog, contact);
							}
							// In the rewrite case the messages go after the copied lines in the
							// temp file. Otherwise they are written straight after the header in
							// the original file. Either way, the timestamp read from the old file,
							// or 0 for a new one, is passed to the export.
							MessageManager.getInstance().exportAllMessagesFromDB(printWriter != null ? printWriter : new PrintWriter(out), contact, dialog, lastSavedTimestamp);
							// Stores the full file path or only its directory, depending on what
							// the caller wants shown.
							setLastSavedPath(shouldShowPath ? file.getAbsolutePath() : file.getParent());
							exported = true;
							setStatusCode(0);
						} catch (IOException e) {
							Logger.e("error saving History on SD for file: " + file, e);
							setStatusCode(2);
						} finally {
							try {
								if (out != null) {
									out.flush();
									out.close();
								}
								if (br != null) {
									br.close();
								}
								if (isr != null) {
									isr.close();
								}
								if (fin != null) {
									fin.close();
								}
							} catch (IOException e) {
								Logger.e("Error closing export history file: " + file, e);
							}
							// The temp file replaces the original only after all streams are
							// closed and the export completed. Otherwise, or if the original can't
							// be deleted, the temp file is discarded and the original stays as it was.
							if (tmpFile != null && tmpFile.exists()) {
								if (exported && file.delete()) {
									tmpFile.renameTo(file);
								} else {
									tmpFile.delete();
								}
							}
						}
					} else {
						setStatusCode(1);
					}
				}
			};
			justCreated.start();
			return justCreated;
		} else {
			Logger.i("No messages found for dialog: " + dialog);
			return null;
		}
	}

	private void writeHistoryFileHeader(String topic, FileOutputStream out, long ts, String uin, DialogContent dialog, ContactListElement contact) throws IOException {
		Date date = new Date(ts);
		IMplusApp app = IMplusApp.getInstance();
		String resultStr = app.getString(de.evrizo.R.string.history_export_header, topic + ((dialog == null || dialog.isConference()) ? "" : "<" + contact.getID() + ">"), uin, TransportManager.getTransportName(contact.getTransport()), date.toLocaleString(), ts);
		out.write(resultStr.getBytes());
		out.write("\n\n".getBytes());
	}

	public void setLastSavedPath(String lastSavedPath) {
		this.lastSavedPath = lastSavedPath;
	}

	public String getLastSavedPath() {
		return lastSavedPath;
	}

	/**
	 * The toast is created on the main handler. The active activity is used when one exists;
	 * otherwise a toast built with the app name is used. Informer.canShowToast decides from the
	 * previous toast whether a new one may appear.
	 */
	public void showToast(final String message) {
		Activity currentActivity = IMplusApp.getActiveActivity();
		if (Informer.canShowToast(shownToast, currentActivity)) {
			if (currentActivity != null) {
				final Activity finalActivity = currentActivity;
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						shownToast = Toast.makeText(finalActivity, message, Toast.LENGTH_LONG);
						shownToast.setGravity(Gravity.BOTTOM, 0, 0);
						shownToast.show();
					}
				});
			} else {
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						shownToast = Informer.buildToast(IMplusApp.APP_NAME, message, Toast.LENGTH_LONG);
						shownToast.show();
					}
				});
			}
		}
	}

	public void showAlert(String message) {
		IMplusApp.getInstance().displayInfoAlert(message, null);
	}

	/**
	 * Returns true for a file that already exists and creates it otherwise. Any exception, for
	 * example from a name the file system rejects, is logged and turns into false, so the caller
	 * moves on to its next candidate name.
	 */
	private boolean testIfFileNameIsValidAndCreate(File file) {
		try {
			if (!file.exists()) {
				return file.createNewFile();
			}
			return true;
		} catch (Exception ex) {
			Logger.e("Error creating history file " + file.getAbsolutePath(), ex);
			return false;
		}
	}

	/**
	 * The name is passed through makeFilenameSafe and given a .txt extension inside the history
	 * directory. Null means the file could not be created.
	 */
	private File createImplusHistoryFile(String filename) {
		filename = Utils.makeFilenameSafe(filename);
		File file = new File(HISTORY_DIR_PATH + filename + ".txt");
		if (testIfFileNameIsValidAndCreate(file)) {
			return file;
		} else {
			return null;
		}
	}
}
