/*
 * Row view for one category entry: the constructor inflates the category layout into this
 * LinearLayout and caches its four child views, and bindCategory then fills them from a
 * CategoryItem. bindCategory sets the icon, title and content description and, when the item has a
 * country code, replaces the icon with a country image. updateLanguageIcon shows the info icon as
 * a Thai or English flag, chosen from the saved language setting when one exists and from the
 * device locale otherwise.
 */
package melnevex.lib.ookbeeme.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevex.buffet.R;

import java.util.Locale;

import AppLog.Logger;
import melnevex.lib.v3.storage.AppPrefs;

public class CategoryRowView extends LinearLayout {

    private ImageView categoryIcon;
    private TextView categoryText;
    private TextView countText;
    private ImageView infoIcon;

    public CategoryRowView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes this view the parent of the inflated children, which is what
        // lets findViewById in initViews find them.
        inflater.inflate(R.layout.me_category_item, this, true);
        initViews();
    }

    private void initViews() {
        countText = (TextView) findViewById(R.id.txt_n);
        categoryText = (TextView) findViewById(R.id.txt_category);
        categoryIcon = (ImageView) findViewById(R.id.img_icon_category);
        infoIcon = (ImageView) findViewById(R.id.img_icon_info);
    }

    public void bindCategory(CategoryItem categoryItem) {
        categoryIcon.setImageResource(categoryItem.getIconRes());
        categoryText.setText(categoryItem.getTitle());
        // The title must be non-null here, so an item built with the custom-View constructor,
        // which sets no title, cannot be bound; the match is against the localized string and so
        // follows the current locale.
        if (categoryItem.getTitle().equals(getResources().getString(R.string.Get_Free_Trial))) {
            countText.setVisibility(View.VISIBLE);
        } else {
            countText.setVisibility(View.GONE);
        }

        // This runs after the branch above, so the count label ends up GONE whatever the title is.
        countText.setVisibility(View.GONE); //hide the 'n' label

        // Runs after setImageResource, so the country image replaces the item's icon; lowercasing
        // lets a code such as "TH" match "th".
        if (categoryItem.getCountryCode() != null)
            updateCountryIcon(categoryItem.getCountryCode().toLowerCase());
        setContentDescription(categoryItem.getContentDescription());

    }

    public void updateLanguageIcon() {
        // The saved language is read only when its key exists in the language preference file;
        // otherwise the device locale decides.
        if (AppPrefs.getPrefs(getContext(), AppPrefs.PrefFile.LANGUAGE_SETTING).contains(String.valueOf(AppPrefs.LanguageSettings.LanguageKey.KEY_LANGUAGE))) {
            Logger.log("test.icon.LNG", "Have data exist");
            // ENGLISH_LANGUAGE is the default passed to getLanguage; only a stored value equal to
            // the Thai code gives the Thai flag, and any other value gives the English flag.
            if (AppPrefs.LanguageSettings.getLanguage(getContext(), AppPrefs.LanguageSettings.Language.ENGLISH_LANGUAGE, AppPrefs.LanguageSettings.LanguageKey.KEY_LANGUAGE) == AppPrefs.LanguageSettings.Language.THAI_LANGUAGE.getCode()) {
                infoIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_thai_flag_circle));
            } else {
                infoIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eng_flag_circle));
            }

        } else {
            Logger.log("test.icon.LNG", "Didn't have data exist");

            // Locale language codes are lowercase, such as "th"; every other language shows the
            // English flag.
            if (Locale.getDefault().getLanguage().equals("th")) {
                infoIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_thai_flag_circle));
            } else {
                infoIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eng_flag_circle));
            }
        }

        infoIcon.setVisibility(View.VISIBLE);
        // Clears any earlier click listener, so tapping the flag does nothing.
        infoIcon.setOnClickListener(null);
    }

    private void updateCountryIcon(String countryCode) {
        // Expects a lowercased code; an unmatched code, including an empty one, gets the default
        // country image.
        if (countryCode.equals("th")) {
            categoryIcon.setImageResource(R.drawable.thai_active);
        } else if (countryCode.equals("ph")) {
            categoryIcon.setImageResource(R.drawable.philippines_active);
        } else if (countryCode.equals("vn")) {
            categoryIcon.setImageResource(R.drawable.vietnam_active);
        } else if (countryCode.equals("sg")) {
            categoryIcon.setImageResource(R.drawable.singapore_active);
        } else if (countryCode.equals("my")) {
            categoryIcon.setImageResource(R.drawable.malysia_active);
        } else {
            categoryIcon.setImageResource(R.drawable.country_default_active);
        }
    }

}
