/*
 * Holds one day from a history search result: a hit count, the searched phrase, a transport char
 * and the day as a Date, whose start and end in milliseconds bound a later message request.
 */
package de.evrizo.im.history;

import android.text.format.DateFormat;

import de.evrizo.im.base.IMplusApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryDate {

    private String mDateString;

    private int mCount;

    private String mPhrase;

    private char mTr;

    private Date mDate;

    public HistoryDate(int count, String date, String phrase, char tr) {
        mDateString = date;
        mCount = count;
        mPhrase = phrase;
        mTr = tr;
        try {
            // The day-month-year text is parsed and then reformatted with the device's date
            // format; if parsing fails, mDate stays null and the raw string is kept.
            mDate = new SimpleDateFormat("dd-MM-yyyy").parse(mDateString);
            mDateString =
                    DateFormat.getDateFormat(
                            IMplusApp.getInstance().getApplicationContext()).format(mDate);
        } catch (ParseException e) {
            // keep the unparsed date string
        }
    }

    /**
     * @return the date
     */
    public String getDateString() {
        return mDateString;
    }

    /**
     * @return the count
     */
    public int getCount() {
        return mCount;
    }

    /**
     * @return the phrase
     */
    public String getPhrase() {
        return mPhrase;
    }

    public long getStartTime() {

        return mDate.getTime();
    }

    public long getEndTime() {

        // Adds 24 × 60 × 60 × 1000 ms, which is one day.
        return mDate.getTime() + 86400000;
    }
}
