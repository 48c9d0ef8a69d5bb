/*
 * Fills the list of history-search results, one row per HistoryDate. Each row shows the date and a
 * sentence in which the search phrase is bold and colored. Rows are reused through a DateView
 * holder stored as the view tag.
 */
package de.evrizo.im.history;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.evrizo.im.util.ThemeUtils;
import de.evrizo.impluslite.R;

import java.util.List;

public class HistorySearchDateAdapter extends ArrayAdapter<HistoryDate>
{
	private LayoutInflater inflater;

	public HistorySearchDateAdapter(Context context, int textViewResourceId, List<HistoryDate> objects)
	{
		super(context, textViewResourceId, objects);
		inflater = ThemeUtils.getInflater(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Positions past the end hide any recycled view. If no view was given, the empty layout at
		// the end is inflated, so a non-null view is always returned.
		if (position < getCount())
		{
			HistoryDate date = getItem(position);
			DateView view;

			// A recycled view is reused only if its tag is a DateView. Any other recycled view is
			// replaced by a freshly inflated row.
			if (convertView != null && convertView.getTag() instanceof DateView)
			{
				view = (DateView) convertView.getTag();
			}
			else
			{
				convertView = inflater.inflate(R.layout.ver6_history_date_item, null);
				view = new DateView();
				view.dateName = (TextView) convertView.findViewById(R.id.chat_date_name);
				view.foundedCount = (TextView) convertView.findViewById(R.id.chat_date_count);
				convertView.setTag(view);
			}
			// A count above 1 picks the plural string: 3 gives "times", while 1 or 0 gives "time".
			// The phrase and count are passed as format arguments.
			SpannableString countedText = new SpannableString(getContext().getString(date.getCount() > 1 ? de.evrizo.R.string.phrase_found_in_history_times : de.evrizo.R.string.phrase_found_in_history_time, date.getPhrase(), date.getCount()));
			// Both spans cover characters 0 to phrase length, which assumes the formatted string
			// starts with the phrase. The color is a fixed ARGB value.
			countedText.setSpan(new ForegroundColorSpan(-0x8100), 0, date.getPhrase().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			countedText.setSpan(new StyleSpan(Typeface.BOLD), 0, date.getPhrase().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			view.dateName.setText(date.getDateString());
			view.foundedCount.setText(countedText);

			convertView.setClickable(false);
		}
		else
		{
			if (convertView != null)
			{
				convertView.setVisibility(View.GONE);
			}
		}

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.empty, null);
		}
		return convertView;
	}

	private static class DateView
	{
		TextView dateName;
		TextView foundedCount;
	}
}
