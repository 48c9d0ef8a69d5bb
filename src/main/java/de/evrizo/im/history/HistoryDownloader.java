/*
 * Downloads message history for a dialog from a history web service in the background and hands
 * the result to a HistoryDownloadListener. Each dialog-level entry point looks up the dialog's
 * contact and the current session ID, then passes them to one of three workers, and each worker
 * submits a task to a shared two-thread pool. Each task sends a GET request with the login,
 * transport, history token, either the conference dialog ID or the contact ID, the session ID and
 * a time range. It reads the body, parses it as JSON through HistoryParser and calls the listener
 * from the pool thread. getStartTime turns a small time code into the start of that range.
 */
package de.evrizo.im.history;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.MessageManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDownloader {

    /**
     * Created lazily by the first worker call and shared by all of them, so at most two downloads
     * run at once and the rest wait in the pool's queue.
     */
    private static ExecutorService historyLoadPool;

    
    /**
     * Searches the dialog's history for the phrase from getStartTime(timeCode) up to the moment
     * the task runs; the listener receives the matching days as HistoryDate objects.
     */
    public static void searchInDialogHistory( DialogContent content,
    		                                 int timeCode,
    		                                 String phrase,
    		                                 HistoryDownloadListener callback ) {
    	
        // The contact is found by the dialog's owner key; its ID is used in the query only for
        // non-conference dialogs.
        final ContactListElement cle = IMplusApp.getContactList().get(content.getCleOwnerDialog());
        searchInHistory(content,
                        content.getLogin(),
                        content.getTransport(),
                        cle.getID(),
                        IMplusApp.getTransport().getPoster().getSessionID(),
                        timeCode,
                        phrase,
                        callback);
        
    } //searchInDialogHistory()
    
    /**
     * Replaces the dialog's messages with the history from getStartTime(histExpCode) to now,
     * reporting success or failure through the listener.
     */
    public static void loadDialogHistory(DialogContent content, int histExpCode, HistoryDownloadListener callback) {
        final ContactListElement cle = IMplusApp.getContactList().get(content.getCleOwnerDialog());
        loadHistory(
                content,
                content.getLogin(),
                content.getTransport(),
                cle,
                IMplusApp.getTransport().getPoster().getSessionID(),
                histExpCode,
                callback);
    }
    
    /**
     * Loads the messages between two millisecond timestamps, such as the getStartTime and
     * getEndTime of a HistoryDate. The phrase is not sent to the server; it is only passed back
     * with the result.
     */
    public static void loadHistoryForDateAndSearchString(DialogContent content,
    													 long startMillis,
    													 long endMillis,
    													 String phrase,
    													 HistoryDownloadListener callback ) {
    	
        final ContactListElement cle = IMplusApp.getContactList().get(content.getCleOwnerDialog());
        loadHistoryForTimeIntervalWithSearch(content,
                								 content.getLogin(),
                                                 content.getTransport(),
                                                 cle.getID(),
                                                 IMplusApp.getTransport().getPoster().getSessionID(),
                                                 startMillis,
                                                 endMillis,
                                                 phrase,
                                                 callback);
        
    } //loadHistoryForDateAndSearchString()
    
    
    private static void loadHistoryForTimeIntervalWithSearch( final DialogContent content,
    														  final String login,
                                                              final char tr,
                                                              final String id,
                                                              final String sessionID,
                                                              final long startTime,
                                                              final long endTime,
                                                              final String phrase,
                                                              final HistoryDownloadListener loadHistory ) {

        // The same lazy check sits in each worker, so whichever runs first creates the pool.
        if (historyLoadPool == null) {
            historyLoadPool = Executors.newFixedThreadPool(2);
        }
        historyLoadPool.execute(new Runnable() {

            @Override
            public void run() {

                final HttpParams myParams = new BasicHttpParams();
                // Allows 15 s to connect and 15 s between reads; a timeout makes execute below
                // throw, which ends in the catch.
                HttpConnectionParams.setConnectionTimeout(myParams, 15000);
                HttpConnectionParams.setSoTimeout(myParams, 15000);

                StringBuilder urlBuf = new StringBuilder("");
                // The host is the test gate when URLProvider.isTestGateEnabled() is true and the
                // published server otherwise; the API path is appended next.
                if (URLProvider.isTestGateEnabled()) {
                    urlBuf.append("http://test-gate.example");
                } else {
                 
                	// publish url
                	urlBuf.append("https://archive-server.example");
                }
 
               urlBuf.append("/history/api/v1.0/history/");

               HttpClient httpClient = new DefaultHttpClient(myParams);
               
               final StringBuilder argsBuf = new StringBuilder();
                
               argsBuf.append("lgn=");
               argsBuf.append(URLEncoder.encode(login));
               argsBuf.append("&tr=");
               argsBuf.append(URLEncoder.encode(String.valueOf(tr)));
               argsBuf.append("&imphToken=");
               // The token comes from the account descriptor for this transport and login, and it
               // is URL-encoded like the other text values.
               argsBuf.append(URLEncoder.encode(IMplusApp.getTransport().getDescriptor(tr, login).getHistoryToken()));

               // Conferences are addressed by their dialog ID and one-to-one dialogs by the
               // contact ID.
               if (content.isConference()) {
                    argsBuf.append("&dlgid=");
                    argsBuf.append(URLEncoder.encode(content.getDialogID()));
               } else {
                    argsBuf.append("&id=");
                    argsBuf.append(URLEncoder.encode(id));
               }  

               argsBuf.append("&gsid=");
               argsBuf.append(URLEncoder.encode(sessionID));       
               argsBuf.append("&ts_begin=");
               // Timestamps are plain millisecond numbers and need no encoding.
               argsBuf.append(startTime);
               argsBuf.append("&ts_end=");
               argsBuf.append(endTime);

               // the query holds the history token and session id, so only the address is logged
               Logger.d("downloading history: " + urlBuf);

               final HttpGet httpGetRequest = new HttpGet(urlBuf + "?" + argsBuf);

                try {
                    HttpResponse response = httpClient.execute(httpGetRequest);
                    final HttpEntity httpEntity = response.getEntity();

                    // Any status other than 200 becomes an exception, so it reaches the same catch
                    // as network errors.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        throw new Exception(
                                "Load History, Unathorized 401 response or Bad request 400 response.");
                    }

                    String httpResponseString = "";
                    try {
                        InputStream istream = httpEntity.getContent();
                        BufferedReader httpResponse = new BufferedReader(new InputStreamReader(istream));
                        StringBuilder responseBuilder = new StringBuilder();

                        String inputString;
                        // readLine drops line terminators, so each line gets a "\n" added back,
                        // and the built string ends with a newline.
                        while ((inputString = httpResponse.readLine()) != null) {
                            responseBuilder.append(inputString + "\n");
                        }
                        istream.close();
                        httpResponseString = responseBuilder.toString();
                    } catch (Exception e) {
                        throw new Exception("History Buffer Error converting result " + e.toString());
                    }

                    JSONObject jsonMessage = null;
                    try {
                        // The whole body must parse as one JSON object; anything else becomes an
                        // exception caught below.
                        jsonMessage = new JSONObject(httpResponseString);
                    } catch (JSONException e) {
                        throw new Exception("JSON exception occured");
                    }                 
             
                    Logger.d ("Messages beetween "+ new Date( startTime  ) + " " + new Date ( endTime ) +
                    		" were received" );
      
                    // HistoryParser turns the object into Message instances; the listener receives
                    // them with the caller's phrase on this pool thread.
                    List<Message> returnValue = HistoryParser.getMessagesFromHistoryObject(jsonMessage);
                    loadHistory.historySearchMessagesWithPhraseLoadSuccessful(tr, login, content.getDialogID(), returnValue, phrase);

                    Thread.yield();
                    httpEntity.consumeContent();


                } catch (Exception e) {
                    Logger.e("Load history error ", e);
                } finally {
                    // Each task builds its own client, so shutting down its connection manager
                    // here frees the connection whatever the outcome.
                    httpClient.getConnectionManager().shutdown();
                }

            }
        
        });
        
    } //loadHistoryForTimeIntervalWithSearch()
    

    /**
     * Follows the same request steps as the interval loader, but calls the search path. ts_begin
     * comes from the time code, ts_end is the moment the task runs, and the phrase is added as a
     * parameter.
     */
    private static void searchInHistory(final DialogContent content,
                                        final String login,
                                        final char tr,
                                        final String id,
                                        final String sessionID,
                                        final int timeCode,
                                        final String phraze,
                                        final HistoryDownloadListener loadHistory) {

        if (historyLoadPool == null) {
            historyLoadPool = Executors.newFixedThreadPool(2);
        }
        historyLoadPool.execute(new Runnable() {

            @Override
            public void run() {

                final HttpParams myParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(myParams, 15000);
                HttpConnectionParams.setSoTimeout(myParams, 15000);

                StringBuilder urlBuf = new StringBuilder("");
                if (URLProvider.isTestGateEnabled()) {
                    urlBuf.append("http://test-gate.example");
                } else {
                            
                    // publish url
                    urlBuf.append("https://archive-server.example");
                }
                
                urlBuf.append("/history/api/v1.0/history/search/");

                HttpClient httpClient = new DefaultHttpClient(myParams);
                
                final StringBuilder argsBuf = new StringBuilder();

                argsBuf.append("lgn=");
                argsBuf.append(URLEncoder.encode(login));
                argsBuf.append("&tr=");
                argsBuf.append(URLEncoder.encode(String.valueOf(tr)));
                argsBuf.append("&imphToken=");
                argsBuf.append(URLEncoder.encode(IMplusApp.getTransport().getDescriptor(tr, login).getHistoryToken()));
                if (content.isConference()) {
                    argsBuf.append("&dlgid=");
                    argsBuf.append(URLEncoder.encode(content.getDialogID()));
                } else {
                    argsBuf.append("&id=");
                    argsBuf.append(URLEncoder.encode(id));
                }   
                argsBuf.append("&gsid=");
                argsBuf.append(URLEncoder.encode(sessionID));
                argsBuf.append("&ts_begin=");
                // getStartTime and currentTimeMillis are evaluated when the task runs, not when it
                // was queued, so a queued task's range ends at its own start time.
                argsBuf.append(getStartTime(timeCode));
                argsBuf.append("&ts_end=");
                argsBuf.append(System.currentTimeMillis());
                argsBuf.append("&phrase=");
                argsBuf.append(URLEncoder.encode(phraze));
                
                // the query holds the history token and session id, so only the address is logged
                Logger.d("downloading history: " + urlBuf);

                final HttpGet httpGetRequest = new HttpGet(urlBuf + "?" + argsBuf);

                try {
                    HttpResponse response = httpClient.execute(httpGetRequest);
                    final HttpEntity httpEntity = response.getEntity();

                    if (response.getStatusLine().getStatusCode() != 200) {
                        throw new Exception(
                                "Load History, Unathorized 401 response or Bad request 400 response.");
                    }

                    String httpResponseString = "";
                    try {
                        InputStream istream = httpEntity.getContent();
                        BufferedReader httpResponse = new BufferedReader(new InputStreamReader(istream));
                        StringBuilder responseBuilder = new StringBuilder();

                        String inputString;
                        while ((inputString = httpResponse.readLine()) != null) {
                            responseBuilder.append(inputString + "\n");
                        }
                        istream.close();
                        httpResponseString = responseBuilder.toString();
                    } catch (Exception e) {
                        throw new Exception("History Buffer Error converting result " + e.toString());
                    }

                    JSONObject jsonMessage = null;
                    try {
                        jsonMessage = new JSONObject(httpResponseString);
                    } catch (JSONException e) {
                        throw new Exception("JSON exception occured");
                    }
                    // The response is read as a list of matching days, each a HistoryDate with its
                    // own count.
                    List<HistoryDate> returnValue = HistoryParser.parseHistorySearchObject(jsonMessage);
                    loadHistory.historySearchDatesReceivedSuccessful(tr, login, content.getDialogID(), returnValue);

                    Thread.yield();
                    httpEntity.consumeContent();
                    
                } catch (Exception e) {
                    Logger.e("Load history error ", e);
                    // Any exception in the try, including one thrown by the success callback, ends
                    // here and is reported as historyLoadFailed.
                    loadHistory.historyLoadFailed(tr, login, content.getDialogID());
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }

            }
        });

    }

    /**
     * Fetches history from getStartTime(timeCode) to now and makes it the dialog's message list.
     * Unlike the two private workers, it takes the whole contact, which it also needs for
     * clearing.
     */
    public static void loadHistory(final DialogContent content,
                                   final String login,
                                   final char tr,
                                   final ContactListElement cle,
                                   final String sessionID,
                                   final int timeCode,
                                   final HistoryDownloadListener loadHistory) {

        if (historyLoadPool == null) {
            historyLoadPool = Executors.newFixedThreadPool(2);
        }
        historyLoadPool.execute(new Runnable() {

            @Override
            public void run() {

                final HttpParams myParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(myParams, 15000);
                HttpConnectionParams.setSoTimeout(myParams, 15000);

                StringBuilder urlBuf = new StringBuilder("");
                if (URLProvider.isTestGateEnabled()) {
                    urlBuf.append("http://test-gate.example");
                } else {
                    
                // publish url
                    
                    urlBuf.append( "https://archive-server.example" );                    
                }
                
                urlBuf.append("/history/api/v1.0/history/");

                HttpClient httpClient = new DefaultHttpClient(myParams);
                
                final StringBuilder argsBuf = new StringBuilder();

                argsBuf.append("lgn=");
                argsBuf.append(URLEncoder.encode(login));
                argsBuf.append("&tr=");
                argsBuf.append(URLEncoder.encode(String.valueOf(tr)));
                argsBuf.append("&imphToken=");
                argsBuf.append(URLEncoder.encode(IMplusApp.getTransport().getDescriptor(tr, login).getHistoryToken()));
                // Only the conference case leaves cle unused in the query; the clearing step below
                // uses it in both cases.
                if (content.isConference()) {
                    argsBuf.append("&dlgid=");
                    argsBuf.append(URLEncoder.encode(content.getDialogID()));
                } else {
                    argsBuf.append("&id=");
                    argsBuf.append(URLEncoder.encode(cle.getID()));
                }   
                argsBuf.append("&gsid=");
                argsBuf.append(URLEncoder.encode(sessionID));
                
                argsBuf.append("&ts_begin=");
                argsBuf.append(getStartTime(timeCode));
                argsBuf.append("&ts_end=");
                argsBuf.append(System.currentTimeMillis());

                // the query holds the history token and session id, so only the address is logged
                Logger.d("downloading history: " + urlBuf);

                final HttpGet httpGetRequest = new HttpGet(urlBuf + "?" + argsBuf);

                try {
                    HttpResponse response = httpClient.execute(httpGetRequest);
                    final HttpEntity httpEntity = response.getEntity();

                    if (response.getStatusLine().getStatusCode() != 200) {
                        throw new Exception(
                                "Load History, Unathorized 401 response or Bad request 400 response.");
                    }

                    String httpResponseString = "";
                    try {
                        InputStream istream = httpEntity.getContent();
                        BufferedReader httpResponse = new BufferedReader(new InputStreamReader(istream));

                        String inputString;
                        StringBuilder responseBuilder = new StringBuilder();

                        while ((inputString = httpResponse.readLine()) != null) {
                            responseBuilder.append(inputString + "\n");
                        }
                        istream.close();
                        httpResponseString = responseBuilder.toString();
                    } catch (Exception e) {
                        throw new Exception("History Buffer Error converting result " + e.toString());
                    }

                    JSONObject jsonMessage = null;
                    try {
                        jsonMessage = new JSONObject(httpResponseString);
                    } catch (JSONException e) {
                        throw new Exception("JSON exception occured");
                    }
                    // Old messages are cleared only after the body has parsed as JSON, so a
                    // network, status or format error leaves the current messages in place.
                    MessageManager.getInstance().clearMessagesSync(cle, content);
                    content.getMessages().clear();

                    // The parser receives only the dialog ID, not the content, and the listener is
                    // called only after parsing returns.
                    HistoryParser.parseHistoryObject(jsonMessage, content.getDialogID());

                    loadHistory.historyLoadSuccessful(tr, login, content.getDialogID());

                    Thread.yield();
                    httpEntity.consumeContent();


                } catch (Exception e) {
                    Logger.e("Load history error ", e);
                    loadHistory.historyLoadFailed(tr, login, content.getDialogID());
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }

            }
        });

    }

    /**
     * Returns the start of a history range in milliseconds, counted back from now: 0 is today from
     * midnight, 1 is two days, 2 is seven days, 3 is one month, 4 is three months and 5 is seven
     * months. Any other code keeps the current time, so the range up to now is nearly empty.
     */
    public static Object getStartTime(int timeCode) {

        Calendar c = Calendar.getInstance();
        c.setTime(new Date());

        switch (timeCode) {
            case 0:
                // The whole time of day is cleared, so at 15:20:37 code 0 gives 00:00:00.000 of
                // the same day.
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                break;
            case 1:
                // Unlike code 0, codes 1 to 5 keep the current time of day: at 15:20, code 1 gives
                // 15:20 two days earlier.
                c.add(Calendar.DATE, -2);
                break;
            case 2:
                c.add(Calendar.DATE, -7);
                break;
            case 3:
                // Calendar clamps the day when the target month is shorter, so day 31 moved back
                // one month lands on that month's last day.
                c.add(Calendar.MONTH, -1);
                break;
            case 4:
                c.add(Calendar.MONTH, -3);
                break;
            case 5:
                c.add(Calendar.MONTH, -7);
                break;
        }
        
        Logger.d( "Start time " + c.getTime() + " in millseconds" + c.getTime().getTime() );
        // The long is autoboxed to a Long because the return type is Object; StringBuilder.append
        // prints its decimal value into the query.
        return c.getTime().getTime();
    }

}
