/*
 * JSON model that maps each purchase tier key to its visibility and purchase flags. getByKey
 * resolves a tier name to the matching field, using the same strings as the JSON property names.
 * So a key read from elsewhere can select its tier without reflection.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PurchaseTiers {

    @JsonProperty("back")
    private PurchaseVisibility back;

    @JsonProperty("full")
    private PurchaseVisibility full;

    @JsonProperty("prem")
    private PurchaseVisibility prem;

    /**
     * Hyphenated keys need explicit property names because they are not valid Java field names.
     */
    @JsonProperty("dsny-full")
    private PurchaseVisibility dsnyFull;

    @JsonProperty("dsny-prem")
    private PurchaseVisibility dsnyPrem;

    @JsonProperty("dsny")
    private PurchaseVisibility dsny;

    @JsonProperty("dsny-topf")
    private  PurchaseVisibility dsnyTopf;

    @JsonProperty("dsny-topp")
    private PurchaseVisibility dsnyTopp;

    public PurchaseVisibility getBack(){
        return back;
    }

    public PurchaseVisibility getFull(){
        return full;
    }

    public PurchaseVisibility getPrem(){
        return prem;
    }

    public PurchaseVisibility getDsnyFull(){
        return dsnyFull;
    }

    public PurchaseVisibility getDsnyPrem(){
        return dsnyPrem;
    }

    public PurchaseVisibility getDsny(){
        return dsny;
    }

    public PurchaseVisibility getDsnyTopf(){
        return dsnyTopf;
    }

    public PurchaseVisibility getDsnyTopp(){
        return dsnyTopp;
    }

    /**
     * tier must not be null, since equals is called on it. An unknown key such as "other" returns
     * null, and so does a known key whose tier was absent from the JSON.
     */
    public PurchaseVisibility getByKey(String tier){
        if(tier.equals("back")){
            return getBack();
        } else if(tier.equals("full")){
            return getFull();
        } else if(tier.equals("prem")) {
            return getPrem();
        } else if(tier.equals("dsny")) {
            return getDsny();
        } else if(tier.equals("dsny-full")) {
            return getDsnyFull();
        } else if(tier.equals("dsny-prem")) {
            return getDsnyPrem();
        } else if(tier.equals("dsny-topf")) {
            return getDsnyTopf();
        } else if(tier.equals("dsny-topp")) {
            return getDsnyTopp();
        } else{
            return null;
        }
    }

}
