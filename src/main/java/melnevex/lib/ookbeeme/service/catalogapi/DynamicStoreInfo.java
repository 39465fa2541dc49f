/*
 * Carries the productId, packageId and packagePlanCode values that Jackson reads from JSON; with
 * no setters, Jackson fills the annotated private fields directly, and each stays null when its
 * key is absent.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DynamicStoreInfo {

    @JsonProperty("productId")
    private String productId;

    public String getProductId() {
        return productId;
    }

    @JsonProperty("packageId")
    private String packageId;

    @JsonProperty("packagePlanCode")
    private String packagePlanCode;

    public String getPackageId() {
        return packageId;
    }

    public String getPackagePlanCode() {
        return packagePlanCode;
    }
}
