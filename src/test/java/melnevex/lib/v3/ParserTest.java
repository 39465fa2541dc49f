/*
 * Feeds one two-entry JSON array to CodeRevisionParser in both reply shapes and checks that each
 * shape yields the same NamedEntry values. It then round-trips a PriceGroup through its own
 * toJson.
 */
package melnevex.lib.v3;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import melnevex.lib.v3.data.NamedEntry;
import melnevex.lib.v3.data.PriceGroup;
import melnevex.lib.v3.data.parser.CodeRevisionParser;

/** The JSON parsers turn a service reply into entries, from the "d" envelope or a named array. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {
    /**
     * The second entry has no Hash, which exercises the empty-extra default. SortIndex runs 2 then
     * 1, yet B1 stays first, so the parsed list keeps the array's order.
     */
    private static final String ITEMS = "[{\"Code\":\"B1\",\"Revision\":3,\"SortIndex\":2,\"Hash\":\"ab\"},"
            + "{\"Code\":\"B2\",\"Revision\":1,\"SortIndex\":1}]";

    @Test
    public void parsesEnvelopeAndNamedArray() throws Exception {
        // The array is nested under "d" twice, and the parser returned by asList yields a List
        // here.
        List<?> fromEnvelope = (List<?>) new CodeRevisionParser().asList().parse("{\"d\":{\"d\":" + ITEMS + "}}");
        List<?> fromArray = new CodeRevisionParser().parseArray("{\"Items\":" + ITEMS + "}", "Items");
        for (List<?> entries : new List<?>[]{fromEnvelope, fromArray}) {
            assertEquals(2, entries.size());
            NamedEntry first = (NamedEntry) entries.get(0);
            assertEquals("B1", first.getName());
            assertEquals(3, first.getId());
            assertEquals("ab", first.getExtra());
            // A missing Hash reads back as an empty string, not null.
            assertEquals("", ((NamedEntry) entries.get(1)).getExtra());
        }
    }

    /** A price group read back from its own JSON keeps its code and prices. */
    @Test
    public void priceGroupReadsItsCodeAndPrices() throws Exception {
        PriceGroup group = new PriceGroup(new JSONObject("{\"Code\":\"G1\",\"Description\":\"3 issues\",\"IssueAmount\":3,"
                + "\"Prices\":[{\"Currency\":0,\"Price\":2.5,\"PriceText\":\"$2.50\",\"Method\":\"WEB_TH\",\"PurchaseCode\":\"P1\"}]}"));
        // Parsing toJson's output catches any key that toJson writes under a different name than
        // the constructor reads.
        PriceGroup reloaded = new PriceGroup(group.toJson());
        assertEquals("G1", reloaded.getCode());
        assertEquals("P1", reloaded.getPrices().getAllItems().get(0).getPurchaseCode());
    }
}
