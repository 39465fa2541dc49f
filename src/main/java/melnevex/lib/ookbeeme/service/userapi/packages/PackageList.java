package melnevex.lib.ookbeeme.service.userapi.packages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The user's packages: those running now and those that have run out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageList {

    @JsonProperty("active")
    private List<PackageItem> active;

    @JsonProperty("inactive")
    private List<PackageItem> inactive;

    public List<PackageItem> getActive() {
        return active;
    }

    public List<PackageItem> getInactive() {
        return inactive;
    }
}
