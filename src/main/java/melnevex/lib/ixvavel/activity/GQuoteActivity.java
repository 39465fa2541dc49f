/*
 * Shows a short "unsupport" message and closes immediately, so quote requests from
 * GArticleActivity end there.
 */
package melnevex.lib.ixvavel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class GQuoteActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "unsupport", Toast.LENGTH_SHORT).show();
        finish();
    }
}
