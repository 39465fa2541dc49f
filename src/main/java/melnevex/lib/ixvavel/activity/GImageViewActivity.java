/*
 * Uses the library image viewer unchanged; GArticleActivity opens it by class.
 */
package melnevex.lib.ixvavel.activity;

import com.ixvavel.gapp.ui.ImageViewActivity;

public class GImageViewActivity extends ImageViewActivity {
}
