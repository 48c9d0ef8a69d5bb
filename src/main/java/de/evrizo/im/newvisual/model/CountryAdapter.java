/*
 * Feeds a spinner with country entries loaded from CountriesManager, which also holds the selected
 * position and knows which positions are selectable. The closed spinner shows only a country name
 * and falls back to the selected entry when asked for a non-selectable position. The drop-down
 * list mixes country rows and delimiter rows (entries whose isCountry is false), each with its own
 * layout and view holder. It highlights the selected country with the theme color and a check
 * mark.
 */
package de.evrizo.im.newvisual.model;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import de.evrizo.im.model.CountryDescriptor;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.CountriesManager;
import de.evrizo.impluslite.R;

import java.util.List;

public class CountryAdapter extends BaseAdapter implements SpinnerAdapter{

    private CountriesManager mCountries = new CountriesManager();
    private final List<CountryDescriptor> mContent;
    /**
     * Theme highlight color, resolved once in the constructor and applied to the selected
     * drop-down row.
     */
    private int HIGHLITE;

    private LayoutInflater inflater;

    public CountryAdapter(String lang, Activity context){
		mContent = mCountries.getAllCountries(lang);
		this.inflater = ThemeUtils.getInflater(context);
		HIGHLITE = context.getApplicationContext().getResources().getColor(ThemeUtils.getHighLigtColor());
    }
    public CountryAdapter(Activity context){
		// Loads the list with an empty language and inserts an "auto" entry at index 0, shifting
		// every country down one position.
		mContent = mCountries.getAllCountries("");
		mContent.add(0, new CountryDescriptor("auto", "Auto", "auto", "auto"));
		this.inflater = ThemeUtils.getInflater(context);
		HIGHLITE = context.getApplicationContext().getResources().getColor(ThemeUtils.getHighLigtColor());
    }
    @Override
    public int getCount() {
	return mContent.size();
    }

    @Override
    public CountryDescriptor getItem(int position) {
	return mContent.get(position);
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	CountryView v = null;
	// A non-selectable position, such as a delimiter, is replaced by the selected position, so the
	// closed spinner always shows a country.
	if (!mCountries.isPositionSelectable(position)){
	    position = mCountries.getPosition();
	}
	// A recycled view carries its holder in the tag, so the view lookups are skipped.
	if(convertView != null && convertView.getTag() != null){
	    v = (CountryView) convertView.getTag();
	}else{
	    v = new CountryView();
	    convertView = inflater.inflate(R.layout.ver5_spinner_item_witn_coloredtext, null);
	    v.countryName = (TextView) convertView.findViewById(R.id.spinnerEntryItemText);
	    v.countryCode = (TextView) convertView.findViewById(R.id.spinnerEntryItemCText);
	    convertView.setTag(v);
	}

	v.countryName.setText(mContent.get(position).getCountryName());
	// The code field is hidden in the closed spinner; only the name is shown.
	v.countryCode.setVisibility(View.GONE);
	return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	CountryDescriptor curent = mContent.get(position);
	if(curent.isCountry()){
	    return getCountryView(convertView, position, curent);
	}else{
	    return getDelimiterView(convertView, curent);
	}
    }

    private View getDelimiterView(View convertView, CountryDescriptor current) {
	DelimiterView v = null;
	// Reuses the view only when its holder is not a CountryView, since the two row types use
	// different layouts.
	if(convertView != null && convertView.getTag() != null && !(convertView.getTag() instanceof CountryView)){
	    v = (DelimiterView) convertView.getTag();
	}else{
	    v = new DelimiterView();
	    convertView = inflater.inflate(R.layout.ver5_spinner_dropdown_item_with_background, null);
	    v.delimiterName = (TextView) convertView.findViewById(R.id.spinnerEntryItemText);
	    convertView.setTag(v);
	}

	v.delimiterName.setText(current.getCountryName());
	// Making the delimiter non-clickable and non-focusable keeps it from being chosen.
	convertView.setClickable(false);
	convertView.setFocusable(false);
	return convertView;
    }
    private View getCountryView(View convertView, int position, CountryDescriptor current) {
	CountryView v = null;
	if(convertView != null && convertView.getTag() != null && !(convertView.getTag() instanceof DelimiterView)){
	    v = (CountryView) convertView.getTag();
	}else{
	    v = new CountryView();
	    convertView = inflater.inflate(R.layout.ver5_spinner_dropdown_item_witn_coloredtext, null);
	    // Here the name goes into spinnerEntryItemCText and the code into spinnerEntryItemText,
	    // the reverse of the ids used by getView.
	    v.countryName = (TextView) convertView.findViewById(R.id.spinnerEntryItemCText);
	    v.countryCode = (TextView) convertView.findViewById(R.id.spinnerEntryItemText);
	    v.countryCheck = (ImageView) convertView.findViewById(R.id.checkimage);
	    // The layout's original colors are saved once, so a recycled row that was highlighted can
	    // be restored.
	    v.nameColors = v.countryName.getTextColors();
	    v.codeColors = v.countryCode.getTextColors();
	    convertView.setTag(v);
	}
	// Positions are matched against the manager's selected index, so the highlight follows
	// setSelected.
	if(position == mCountries.getPosition()){
	    v.countryName.setTextColor(HIGHLITE);
	    v.countryCode.setTextColor(HIGHLITE);
	    v.countryCheck.setVisibility(View.VISIBLE);
	}else{
	    v.countryName.setTextColor(v.nameColors);
	    v.countryCode.setTextColor(v.codeColors);
	    // INVISIBLE rather than GONE keeps the check mark's space, so rows stay aligned.
	    v.countryCheck.setVisibility(View.INVISIBLE);
	}

	v.countryName.setText(current.getCountryName());
	v.countryCode.setText(current.getCountryCode());
	return convertView;
    }

    public int getPosition(){
	return mCountries.getPosition();
    }

    public void setSelected(int newPos){
	mCountries.setSelected(newPos);
    }

    public boolean isPositionSelectable(int position){
	return mCountries.isPositionSelectable(position);
    }
    public void setSelected(String newDefault) {
        mCountries.setSelected(newDefault);
    }
    class CountryView {
	public TextView countryName;
	public TextView countryCode;

	public ImageView countryCheck;
	public ColorStateList nameColors;
	public ColorStateList codeColors;
    };

    class DelimiterView{
	public TextView delimiterName;
    }
}
