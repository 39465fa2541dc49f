/*
 * Shows a radio button for one price option, with the title on one line and the price below it,
 * and keeps the PriceInfo it stands for so the chooser can read it back.
 */
package melnevex.lib.ui.chooser;

import android.content.Context;
import android.widget.RadioButton;

import melnevex.lib.data.PriceInfo;

public class PriceRadioButton extends RadioButton {
	PriceInfo priceInfo;
	
	public PriceRadioButton(Context context, PriceInfo priceInfo, String titleExt, String fPrice) {
		super(context);
		this.priceInfo = priceInfo;
		
		this.setGravity(0x00000011);
		this.setTextSize(14);
		
		// With a null fPrice only titleExt is shown, on a single line.
		if (fPrice != null)
		{
			this.setText(titleExt + "\n" + fPrice);
		}
		else
		{
			this.setText(titleExt);
		}	
	}

	public PriceInfo getPriceInfo()
	{
		return priceInfo;
	}
}
