/*
 * A custom toolbar view inflated from its own layout, with a title, left-side controls (navigation
 * icon, profile image, text button) and right-side controls (two icons, text button). On the left,
 * setNavigationIcon, setLeftButtonText and setProfileVisible(true) each hide the other two
 * controls, so the last call decides which one shows. On the right, setRightButtonText hides both
 * icons, but showing an icon does not hide the button. initView reads a fixed set of attributes by
 * name from the raw AttributeSet and applies them through these same setters.
 */
package melnevex.lib.ookbeeme.helpshift;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnevex.buffet.R;

public class Toolbar extends LinearLayoutCompat {

    private ImageView firstRightIcon, secondRightIcon, navigationIcon, profileImage;
    private TextView titleText, rightButton, leftButton;
    private RelativeLayout mainContainer;
    private View underLine;

    public Toolbar(Context context) {
        super(context);
        initView(null);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    /**
     * Every constructor calls this before any setter can run, because all setters use the child
     * views looked up here.
     */
    private void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.toolbar_layout, this);
        mainContainer = (RelativeLayout) findViewById(R.id.relativeLayout_mainContainer);
        firstRightIcon = (ImageView) findViewById(R.id.imageView_firstRightIcon);
        secondRightIcon = (ImageView) findViewById(R.id.imageView_secondRightIcon);
        profileImage = (ImageView) findViewById(R.id.imageView_profileImage);
        titleText = (TextView) findViewById(R.id.textView_titleText);
        navigationIcon = (ImageView) findViewById(R.id.imageView_navigationIcon);
        rightButton = (TextView) findViewById(R.id.textView_rightButton);
        leftButton = (TextView) findViewById(R.id.textView_leftButton);
        underLine = findViewById(R.id.underLine);

        if (attrs != null) {
            // Attributes are applied in the order they appear in the XML, so a later one can undo
            // an earlier one: navigationIcon followed by showProfile="true" ends with the profile
            // image visible and the navigation icon hidden.
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String attrName = attrs.getAttributeName(i);
                // The -1 default is returned when the attribute is a literal rather than an @
                // reference, and each branch uses it to choose between a resource lookup and the
                // literal value, e.g. title="@string/x" loads the string while title="Help" is
                // used as written.
                int attrResValue = attrs.getAttributeResourceValue(i, -1);
                if ( attrName.equals("title") ) {
                    setTitle(attrResValue > -1 ? getContext().getString(attrResValue) : attrs.getAttributeValue(i));
                } else if ( attrName.equals("navigationIcon") ) {
                    // Icon attributes must be drawable references; their -1 is passed to getDrawable
                    // unchanged. A literal background is a colour and is read as one.
                    setNavigationIcon(ContextCompat.getDrawable( getContext(), attrResValue ));
                } else if ( attrName.equals("firstRightIcon") ) {
                    setFirstRightIcon(ContextCompat.getDrawable(getContext(), attrResValue));
                } else if ( attrName.equals("secondRightIcon") ) {
                    setSecondRightIcon(ContextCompat.getDrawable(getContext(), attrResValue));
                } else if ( attrName.equals("background") ) {
                    // A literal background is read as an int colour and falls back to transparent
                    // if it cannot be read.
                    setHeaderBackground(attrResValue > -1 ? ContextCompat.getDrawable(getContext(), attrResValue) : new ColorDrawable(attrs.getAttributeIntValue(i, Color.TRANSPARENT)));
                } else if ( attrName.equals("rightButtonText") ) {
                    setRightButtonText(attrResValue > -1 ? getContext().getString(attrResValue) : attrs.getAttributeValue(i));
                } else if ( attrName.equals("showProfile") ) {
                    // A literal showProfile value that cannot be read as a boolean counts as true.
                    setProfileVisible(attrResValue > -1 ? getContext().getResources().getBoolean(attrResValue) : attrs.getAttributeBooleanValue(i, true));
                } else if ( attrName.equals("setRightButtonTextColor") ) {
                    // The text-colour attributes use their "set…" names in XML and accept only
                    // colour references; any literal value gives black.
                    setRightButtonTextColor(attrResValue > -1 ? ContextCompat.getColor(getContext(), attrResValue) : Color.BLACK);
                } else if ( attrName.equals("leftButtonText") ) {
                    setLeftButtonText(attrResValue > -1 ? getContext().getString(attrResValue) : attrs.getAttributeValue(i));
                } else if ( attrName.equals("setLeftButtonTextColor") ) {
                    setLeftButtonTextColor(attrResValue > -1 ? ContextCompat.getColor(getContext(), attrResValue) : Color.BLACK);
                }
            }
        }
    }

    /**
     * The text button takes the place of both right icons; showFirstRightIcon or
     * showSecondRightIcon makes them visible again next to it.
     */
    public void setRightButtonText(String text) {
        firstRightIcon.setVisibility(GONE);
        secondRightIcon.setVisibility(GONE);
        rightButton.setVisibility(VISIBLE);
        rightButton.setText(text);
    }

    public void setLeftButtonText(String text) {
        navigationIcon.setVisibility(GONE);
        profileImage.setVisibility(GONE);
        leftButton.setVisibility(VISIBLE);
        leftButton.setText(text);
    }

    public void setRightButtonClickListener(OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    public void setLeftButtonClickListener(OnClickListener listener) {
        leftButton.setOnClickListener(listener);
    }

    @SuppressWarnings("deprecation")
    public void setHeaderBackground(Drawable background) {
        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mainContainer.setBackground(background);
        } else {
            mainContainer.setBackgroundDrawable(background);
        }
    }

    /**
     * Makes the navigation icon the only visible left-side control.
     */
    public void setNavigationIcon(Drawable icon) {
        profileImage.setVisibility(GONE);
        leftButton.setVisibility(GONE);
        navigationIcon.setVisibility(VISIBLE);
        navigationIcon.setImageDrawable(icon);
    }

    public void setTitle(CharSequence title) {

        titleText.setText(title);
    }

    public void setTitleColor(int color) {
        titleText.setTextColor(color);
    }

    public void setFirstRightIcon(Drawable icon) {
        firstRightIcon.setVisibility(VISIBLE);
        firstRightIcon.setImageDrawable(icon);
    }

    public void setSecondRightIcon(Drawable icon) {
        secondRightIcon.setVisibility(VISIBLE);
        secondRightIcon.setImageDrawable(icon);
    }

    /**
     * Attaches only to the navigation icon; when setLeftButtonText has replaced it, use
     * setLeftButtonClickListener instead.
     */
    public void setNavigationClickListener(OnClickListener listener) {
        navigationIcon.setOnClickListener(listener);
    }

    public void setProfileClickListener(OnClickListener listener) {
        profileImage.setOnClickListener(listener);
    }

    /**
     * true makes the profile image the only visible left-side control.
     */
    public void setProfileVisible(boolean visible) {
        if ( visible ) {
            profileImage.setVisibility(VISIBLE);
            navigationIcon.setVisibility(GONE);
            leftButton.setVisibility(GONE);
        } else {
            // Hiding the profile image does not bring back the navigation icon or left button;
            // their setters must be called again.
            profileImage.setVisibility(GONE);
        }
    }

    public void setUnderLineVisible(boolean visible) {
        if ( visible ) {
            underLine.setVisibility(View.VISIBLE);
        } else {
            underLine.setVisibility(View.GONE);
        }
    }

    public void setRightButtonTextColor(int color) {
        rightButton.setTextColor(color);
    }

    public void setRightButtonEnabled(boolean enabled) {
        rightButton.setEnabled(enabled);
    }

    public void setLeftButtonTextColor(int color) {
        leftButton.setTextColor(color);
    }

    public void showFirstRightIcon() {
        firstRightIcon.setVisibility(VISIBLE);
    }

    /**
     * The hide methods use INVISIBLE, so the icons keep their space and the other controls do not
     * move, unlike the GONE used by setRightButtonText.
     */
    public void hideFirstRightIcon() {
        firstRightIcon.setVisibility(INVISIBLE);
    }

    public void showSecondRightIcon() {
        secondRightIcon.setVisibility(VISIBLE);
    }

    public void hideSecondRightIcon() {
        secondRightIcon.setVisibility(INVISIBLE);
    }

    public void hideRightIcons() {
        firstRightIcon.setVisibility(INVISIBLE);
        secondRightIcon.setVisibility(INVISIBLE);
    }

    /**
     * The icon views are returned directly, so callers can change them without going through these
     * setters.
     */
    public ImageView getFirstRightIcon() {
        return firstRightIcon;
    }

    public ImageView getSecondRightIcon() {
        return secondRightIcon;
    }

}
