/*
 * Shows text cut to a set number of characters, followed by an ellipsis and a coloured "see more"
 * link, and switches between the cut and full text on each tap. Every incoming setText stores the
 * full text, rebuilds the cut copy and displays one of the two according to the trim flag, so both
 * copies follow the last text set.
 */
package melnevex.lib.ookbeeme.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import melnevex.lib.ookbeeme.acitivity.HomeActivity;

public class ExpandableTextView extends TextView {
    /**
     * Static, so every constructor call overwrites it for all instances; it is only the fallback
     * when the trimLength attribute is absent.
     */
    private static int defaultMaxLength = 100;
    /**
     * Static and shared by all instances; setMoreText changes it for every view, but a view shows
     * it only after its cut text is rebuilt.
     */
    private static String moreText = " seemore...";

    private CharSequence originalText;
    private CharSequence trimmedText;
    private BufferType bufferType;
    private boolean trim = true;
    private int trimLength;

    private String linkColor;

    public ExpandableTextView(final Context context) {
        this(context, null);
    }

    public ExpandableTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a =
                context.obtainStyledAttributes(attrs, com.melnevex.buffet.R.styleable.expandableTextView);

        // The default trim length is 200 on tablets and 80 otherwise. A trimLength attribute
        // overrides it.
        boolean tablet = HomeActivity.notifyLanguageChanged();

        if (tablet) {
            defaultMaxLength = 200;
        } else {
            defaultMaxLength = 80;
        }

        trimLength = a.getInt(com.melnevex.buffet.R.styleable.expandableTextView_trimLength, defaultMaxLength);
        a.recycle();
        trimmedText = getTrimmedText(originalText);
        setText();

        // Tapping the text toggles between trimmed and full text
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the flag and redisplaying swaps between the two stored copies without
                // rebuilding either.
                trim = !trim;
                setText();
                requestFocusFromTouch();
            }
        });
    }

    private void setText() {
        super.setText(getDisplayableText(), bufferType);
    }

    private CharSequence getDisplayableText() {
        return trim ? trimmedText : originalText;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The full text is stored before the cut copy is built, because getTrimmedText reads
        // originalText rather than its argument.
        originalText = text;
        trimmedText = getTrimmedText(text);
        bufferType = type;
        setText();
    }

    public void setMoreText(String seemore) {
        moreText = seemore;
    }

    public void setLinkColor(int aColorCode) {
        // Keeps only the low 24 bits as six hex digits, so 0xFF336699 becomes "#336699" and alpha
        // is dropped; the colour takes effect the next time the cut text is rebuilt.
        linkColor = "#" + String.format("%06X", 0xffffff & aColorCode);
    }

    private CharSequence getTrimmedText(CharSequence text) {
        CharSequence newText = originalText;
        if (originalText != null && originalText.length() > trimLength) {
            // Example: with trimLength 80 and 120 characters, the first 80 characters plus "..."
            // are kept, then a non-breaking space and moreText in linkColor; text of 80 characters
            // or fewer is returned unchanged.
            String trimString = originalText.toString().substring(0, trimLength) + "...";

            newText = new SpannableStringBuilder(trimString)
                    .append(Html.fromHtml("<font color='" + linkColor + "'>&nbsp;" + moreText + "</font>"));
        }
        return newText;
    }

    public CharSequence getOriginalText() {
        return originalText;
    }

    public void setTrimLength(int trimLength) {
        this.trimLength = trimLength;
        trimmedText = getTrimmedText(originalText);
        setText();
    }

    public int getTrimLength() {
        return trimLength;
    }
}
