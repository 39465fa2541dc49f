/*
 * Fills a ViewGroup supplied by the caller with four rows of equal-width buttons built in code,
 * and starts it hidden. toggle, hide and setOffset only change the panel's visibility and
 * position. Each button's Runnable calls a static ArticleWebView apply method, and the size
 * buttons first read the stored font level so they step from the current value. The mode, theme
 * and alignment rows get one button per enum constant, in declaration order.
 */
package com.ixvavel.gapp.ui.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixvavel.gapp.AppResources;

/**
 * The reading settings panel of the article screen: text size, reading mode (scroll, readability,
 * pages), theme (white, sepia, night) and alignment. Each choice goes to every open page
 * (ArticleWebView.apply...ToAll), which also stores it.
 */
public class ReadingSettingsView {

    private final View panel;
    private final Context context;
    private final SharedPreferences preferences;

    public ReadingSettingsView(View panel, Context context) {
        this.panel = panel;
        this.context = context;
        // Mode 0 is MODE_PRIVATE, and this class only reads font_level from these preferences.
        this.preferences = context.getSharedPreferences("ixvavel", 0);
        build();
        panel.setVisibility(View.GONE);
    }

    private void build() {
        ViewGroup group = (ViewGroup) panel;
        // Any views already in the panel are removed first, and the panel must be a ViewGroup or
        // the cast fails.
        group.removeAllViews();
        LinearLayout size = row(group);
        button(size, AppResources.StringIds.reading_smaller, new Runnable() {
            public void run() {
                ArticleWebView.applyFontSizeToAll(ArticleWebView.FontSize.smaller(currentSize()));
            }
        });
        button(size, AppResources.StringIds.reading_larger, new Runnable() {
            public void run() {
                ArticleWebView.applyFontSizeToAll(ArticleWebView.FontSize.larger(currentSize()));
            }
        });
        LinearLayout mode = row(group);
        // Each anonymous Runnable captures its own final constant, so every button applies its own
        // mode.
        for (final ArticleWebView.ReadingMode m : ArticleWebView.ReadingMode.values()) {
            // Any constant other than SCROLLING and READABILITY gets the pages label.
            int label = m == ArticleWebView.ReadingMode.SCROLLING ? AppResources.StringIds.reading_mode_scroll
                    : m == ArticleWebView.ReadingMode.READABILITY ? AppResources.StringIds.reading_mode_readability
                    : AppResources.StringIds.reading_mode_pages;
            button(mode, label, new Runnable() {
                public void run() {
                    ArticleWebView.applyReadingModeToAll(m);
                }
            });
        }
        LinearLayout theme = row(group);
        for (final ArticleWebView.ReadingTheme t : ArticleWebView.ReadingTheme.values()) {
            // Any theme other than WHITE and SEPIA gets the night label.
            int label = t == ArticleWebView.ReadingTheme.WHITE ? AppResources.StringIds.reading_theme_white
                    : t == ArticleWebView.ReadingTheme.SEPIA ? AppResources.StringIds.reading_theme_sepia
                    : AppResources.StringIds.reading_theme_night;
            button(theme, label, new Runnable() {
                public void run() {
                    ArticleWebView.applyThemeToAll(t);
                }
            });
        }
        LinearLayout align = row(group);
        for (final ArticleWebView.TextAlignment a : ArticleWebView.TextAlignment.values()) {
            // Every alignment other than LEFT gets the justify label.
            int label = a == ArticleWebView.TextAlignment.LEFT ? AppResources.StringIds.reading_align_left
                    : AppResources.StringIds.reading_align_justify;
            button(align, label, new Runnable() {
                public void run() {
                    ArticleWebView.applyAlignmentToAll(a);
                }
            });
        }
    }

    private ArticleWebView.FontSize currentSize() {
        // Gives -1 when nothing is stored yet, and fromValue decides which size that stands for.
        return ArticleWebView.FontSize.fromValue(preferences.getInt("font_level", -1));
    }

    private LinearLayout row(ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void button(LinearLayout row, int label, final Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
        // Zero width with weight 1 splits the row evenly among its buttons.
        row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /** Puts the panel just below the action bar. */
    public void setOffset(int offsetY) {
        // Moves only where the panel is drawn, not the space it takes in the layout.
        panel.setTranslationY(offsetY);
    }

    public void toggle() {
        // Hidden means GONE, so a closed panel takes no layout space.
        panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void hide() {
        panel.setVisibility(View.GONE);
    }
}
