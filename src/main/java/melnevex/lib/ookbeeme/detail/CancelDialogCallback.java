/*
 * Positive-button listener for the failure dialog in AudioBookOpenCallback; pressing the button
 * does nothing further.
 */
package melnevex.lib.ookbeeme.detail;

import melnevex.lib.ui.chooser.DialogHelper;

class CancelDialogCallback implements DialogHelper.OnPositiveClickListener
{
    final AudioBookOpenCallback callback;

    CancelDialogCallback(final AudioBookOpenCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPositiveClick() {
    }
}
