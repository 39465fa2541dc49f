/*
 * Offers text suggestions for an auto-complete field, filtered by a case-insensitive prefix. The
 * filter searches a reversed copy taken in the constructor, so matches come out in the reverse of
 * the original order. publishResults writes them into the adapter's backing list, which is the
 * same list object held as suggestions and read by getView. getCount allows at most five rows once
 * five or more matches have been published.
 */
package melnevex.lib.ookbeeme.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.Collections;

public class SuggestAdapter extends ArrayAdapter<String> {
    private ArrayList<String>  suggestions;
    private ArrayList<String>  reversedSuggestions;
    private ArrayList<String>  filteredSuggestions;

    Filter suggestionFilter = new Filter() {
        public String toSuggestion(Object resultValue)
        {
            return (String) resultValue;
        }

        @Override
        public CharSequence convertResultToString(final Object resultValue) {
            return toSuggestion(resultValue);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults oReturn = new FilterResults();

            if (constraint != null) {
                // A new list is built on every run, so the previous matches are not carried
                // over.
                final ArrayList<String> matches = new ArrayList<String>();
                for (final String suggestion : reversedSuggestions) {
                    // Example: suggestions [apple, banana, apricot] are searched as [apricot,
                    // banana, apple], and "AP" matches [apricot, apple].
                    if (suggestion.toLowerCase().startsWith(constraint.toString().toLowerCase()))
                    {
                        matches.add(suggestion);
                    }
                }
                oReturn.values = matches;
                oReturn.count = matches.size();
            }

            return oReturn;
        }

        @Override
        protected void publishResults(CharSequence filter, FilterResults results) {
            ArrayList<String> suggestionList = (ArrayList<String>)results.values;
            // A null value, which comes from a null constraint, keeps the previous filtered list.
            if (suggestionList != null) {
                filteredSuggestions = suggestionList;
            }

            // With no matches, the displayed rows stay as they were instead of being cleared.
            if ((results != null) && (results.count > 0)) {

                clear();
                for (String country : suggestionList) {
                    add(country);
                }
                notifyDataSetChanged();
            }
        }
    };

    public SuggestAdapter(Context context, ArrayList<String> suggestions) {
        super(context, R.layout.simple_dropdown_item_1line, suggestions);

        this.suggestions = suggestions;
        // The copy is shallow and taken once, so filtering always searches the original contents,
        // not the rows left by an earlier filter.
        this.reversedSuggestions = (ArrayList<String>)suggestions.clone();
        Collections.reverse(this.reversedSuggestions);
        this.filteredSuggestions = new ArrayList<String>();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if ( view == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.simple_dropdown_item_1line, null);
        }

        String sugess;
        // Traced through, the row is left unchanged when the list is null or empty, or when
        // position is at or past its size; otherwise the text is set.
        if(null == suggestions ||
                !((suggestions.size()!=0||suggestions.size()>=position)&&
                        (suggestions.size()!=0||position!=0))
                ||suggestions.size()==position
                ||suggestions.size()<position)
            return view;
        else
            sugess = suggestions.get(position);
        if(TextUtils.isEmpty(sugess)) return view;

        TextView tv = (TextView)view.findViewById(R.id.search_dropdown_suggest);
        if(tv!=null)
        {

            tv.setText(sugess);
        }
        return view;
    }



    @Override
    public Filter getFilter() {
        return suggestionFilter;
    }
    @Override
    public int getCount() {
        // Example: 3 filtered matches give suggestions.size() rows, while 7 give 5. Before any
        // filtering the filtered list is empty, so all suggestions count.
        if (filteredSuggestions!=null&&filteredSuggestions.size()<5) {
            return suggestions.size();
        }
        return 5;
    }
}
