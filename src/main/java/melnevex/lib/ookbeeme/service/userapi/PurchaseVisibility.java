package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON model for one tier: whether it can be purchased and whether it is shown. A flag missing
 * from the JSON reads as false.
 */
public class PurchaseVisibility {

    @JsonProperty("canPurchase")
    private boolean canPurchase;

    @JsonProperty("visible")
    private boolean visible;

    public boolean getCanPurchase(){
        return canPurchase;
    }

    public boolean getVisible(){
        return visible;
    }

}
