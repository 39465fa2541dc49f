/*
 * Holds one membership entry that Jackson fills from JSON through the field annotations. A key
 * missing from the JSON leaves the defaults "0", "day" and 0 in place. MembershipType pairs each
 * constant with a display label, which toString returns, and a numeric level.
 */
package melnevex.lib.ookbeeme.service.membership;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MembershipInfo {

    @JsonProperty("valueText")
    private String valueText = "0";

    @JsonProperty("displayKind")
    private int displayKind;

    @JsonProperty("isHidden")
    private boolean hidden;

    @JsonProperty("valueUnitText")
    private String valueUnitText = "day";

    @JsonProperty("value")
    private int value = 0;

    public String getValueText() {
        // A JSON null overwrites the field default, so null is turned back into "0" here.
        return valueText == null ? "0" : valueText;
    }

    public int getDisplayKind() {
        return displayKind;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getValueUnitText() {
        return valueUnitText;
    }

    public int getValue() {
        return value;
    }

    public enum MembershipType {
        HIDDEN("Hidden", 0), PERSONAL("Personal", 1), TRIAL("Trial", 2), CORPERATE("Corporate", 3), GANG("Gang", 4);

        private int level = 0;
        private String label;

        MembershipType(String label, int level) {
            this.label = label;
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
