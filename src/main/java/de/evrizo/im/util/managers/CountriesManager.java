/*
 * Parses a raw resource of colon-separated lines into one flat list that mixes section headers and
 * country rows. Lines with exactly four fields are countries; any other line names a string
 * resource shown as a header. After two such header lines have been read, a one-letter header is
 * inserted before the first country of each new initial letter. getAllCountries also records the
 * position of the country matching an ISO code. getPosition, setSelected and isPositionSelectable
 * read or change that position against the same list, so getAllCountries must run first.
 */
package de.evrizo.im.util.managers;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.CountryDescriptor;
import de.evrizo.im.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class CountriesManager {

    /**
     * R.string fields are looked up by name through reflection, turning header lines into resource
     * ids.
     */
    Class res = R.string.class;
    List<CountryDescriptor> list = new ArrayList<CountryDescriptor>();
    Vector<Character> alphabet   = new Vector<Character>();
    int selectedPosition = 0;

    /**
     * Rebuilds list, alphabet and selection from scratch on each call; the returned list is the
     * same object later calls clear and refill.
     */
    public List<CountryDescriptor> getAllCountries(String isoCountryCode) {
        list.clear();
        alphabet.clear();
        selectedPosition = 0;
        BufferedReader buffreader = null;
        try {
            InputStream inputStream = IMplusApp.getInstance().getApplicationContext().getResources().openRawResource(de.evrizo.impluslite.R.raw.countryphonecodes);
            InputStreamReader inputreader = new InputStreamReader(inputStream);
            buffreader = new BufferedReader(inputreader);
            String line;
            int alphabetcounter = 0;
            int positioncounter = 0;
            while((line = buffreader.readLine()) != null) {
                // Country lines read name:iso:iso2:dialcode. The dial code gets a "+" prefix, and
                // the name is lowercased, then capitalized word by word, so "UNITED STATES"
                // becomes "United States".
                String row[] = line.split(":");
                try{
                    if (row.length == 4){
                        char firstLetter= row[0].charAt(0);
                        // Letter headers start only once alphabetcounter is 2; countries read
                        // before the second header line get no letter header.
                        if(!alphabet.contains(firstLetter) && alphabetcounter == 2){
                            alphabet.add(firstLetter);
                            list.add(new CountryDescriptor(firstLetter + ""));
                            // Counts the inserted letter header so positioncounter keeps matching
                            // the list index of the next entry.
                            positioncounter++;
                        }
                        list.add(new CountryDescriptor("+" + row[3], WordUtils.capitalize(row[0].toLowerCase()), row[1], row[2]));
                        if (StringUtils.equals(isoCountryCode, row[1]) || StringUtils.equals(isoCountryCode, row[2])) {
                            // Only the first match is kept; position 0 holds the first entry, so 0
                            // doubles as "nothing found yet".
                            if (selectedPosition == 0) selectedPosition = positioncounter;
                            Logger.d("Determined iso code from sim matched at" + line);
                        }
                    } else {
                        alphabetcounter++;
                        // row[0] must be the exact name of an R.string field; otherwise reflection
                        // throws and the catch below logs and skips the line.
                        list.add(new CountryDescriptor(IMplusApp.getInstance().getResources().getString(res.getField(row[0]).getInt(null))));
                    }
                    // Not reached when the line throws, so a skipped line does not advance the
                    // index.
                    positioncounter++;

                }catch (Exception e) {
                    Logger.d("Can't add country: " + line);
                }
            }
        } catch (IOException e) {
            Logger.e("Failed to load file", e);
        } finally {
            if (buffreader != null) {
                try {
                    buffreader.close();
                } catch (IOException e) {
                    Logger.e("Failed to close file", e);
                }
            }
        }
        // With no match, the selection defaults to 1, the entry after the first.
        if (selectedPosition == 0) selectedPosition = 1;
        return list;
    }

    public int getPosition() {
        return selectedPosition;
    }

    public void setSelected(int position) {
        selectedPosition = position;
    }

    /**
     * Selects the first entry whose either ISO code equals the argument; with no match the
     * previous selection stays.
     */
    public void setSelected (String isoCountryCode) {
        for (int i = 0; i < list.size(); i++) {
            if (StringUtils.equals(isoCountryCode, list.get(i).getISOCountryCode()) ||
                    StringUtils.equals(isoCountryCode, list.get(i).getISOCountryCode2())) {
                selectedPosition = i;
                break;
            }
        }
    }

    /**
     * Header entries return false; a position outside the list throws.
     */
    public boolean isPositionSelectable(int position) {
        return list.get(position).isCountry();
    }
}
