/*
 * Keeps a list of PurchaseItem objects, either parsed from a JSON array or handed in, and answers
 * lookups over it: the dearest or cheapest eligible item, price-fronted lists, the first item of a
 * method, and whether a free item exists. Most lookups skip test items. Every lookup also drops
 * items whose currency differs from the requested id or defaultType, unless the static matchAnyId
 * flag is set. The filter settings are static, so changing them affects every instance at once.
 */
package melnevex.lib.v3.data;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.loader.UserDataRequester;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Repository of purchase items.
 */
public class ProductList {
    /**
     * Method value that hasFreeItem looks for, compared case-sensitively.
     */
    public static final String FREE_TYPE = "FREE";

    /**
     * Purchase method accepted as a web item.
     */
    public static String webType = "WEB_TH";

    /**
     * Purchase method accepted as an AIS item.
     */
    public static String aisType = "AIS";

    /**
     * Currency id matched by the lookups that take no explicit one.
     */
    public static int defaultType = 0;

    /**
     * Shared by all instances. Once enableMatchAnyId sets it, no method in this class clears it
     * again.
     */
    private static boolean matchAnyId = false;
    /**
     * Shared by all instances. It is read through isEnabled and cleared by disable, and this class
     * never sets it back to true.
     */
    private static boolean enabled = true;

    /**
     * The list constructor stores the caller's list reference, so changes on either side are
     * visible to both. A null passed there is what the lookups' null checks guard against.
     */
    private List<PurchaseItem> items = new ArrayList<>();

    public ProductList() {
    }

    public ProductList(List<PurchaseItem> items) {
        this.items = items;
    }

    /**
     * Check if the list is enabled.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Disable the list.
     */
    public static void disable() {
        enabled = false;
    }

    /**
     * Set a single item to this list.
     */
    public void setItem(PurchaseItem item) {
        // Builds a fresh one-element list rather than clearing the current one, so a list passed
        // in earlier is left untouched.
        List<PurchaseItem> items = new ArrayList<>();
        items.add(item);
        this.items = items;
    }

    public List<PurchaseItem> getItems() {
        return items;
    }

    /**
     * Make the lookups accept items regardless of their currency.
     */
    public static void enableMatchAnyId() {
        matchAnyId = true;
    }

    /**
     * An entry that throws JSONException is printed and skipped, so the result can be shorter than
     * the array.
     */
    public ProductList(JSONArray array) {
        this.items = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            try {
                this.items.add(new PurchaseItem(array.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get all the items in this repository.
     */
    public List<PurchaseItem> getAllItems() {
        // Returns the same live reference as getItems.
        return items;
    }

    /**
     * Each item's JSON goes to its own index, which keeps list order.
     */
    public JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        int count = items.size();
        for (int i = 0; i < count; ++i) {
            array.put(i, items.get(i).toJson());
        }
        return array;
    }

    /**
     * Find the item that has the highest price.
     *
     * @return null when not found
     */
    public PurchaseItem findMaxRank(int categoryId) {
        if (items == null) {
            return null;
        }
        int count = items.size();
        PurchaseItem result = null;
        for (int i = 0; i < count; ++i) {
            PurchaseItem item = items.get(i);
            if (item.isTest()) {
                continue;
            }
            // Currency filter: the item must equal categoryId unless matchAnyId is set.
            if (!matchAnyId) {
                if (item.getCurrency() != categoryId) {
                    continue;
                }
            }
            // Items with any other method, including FREE_TYPE, never become the result.
            if (item.getMethod().equals(webType) || item.getMethod().equals(aisType)) {
                if (result != null) {
                    if (item.getPrice() > result.getPrice()) {
                        result = items.get(i);
                    }
                } else {
                    result = items.get(i);
                }
            }
        }
        return result;
    }

    /**
     * Cheapest eligible item in the defaultType currency, or in any currency when matchAnyId is
     * set.
     */
    public PurchaseItem findDefaultItem() {
        return findMinRank(defaultType);
    }

    /**
     * Uses the same filters as findMaxRank but keeps a strictly lower price, so the first of
     * several tied cheapest items is returned.
     */
    public PurchaseItem findMinRank(int categoryId) {
        if (items == null) {
            return null;
        }
        int count = items.size();
        PurchaseItem result = null;
        for (int i = 0; i < count; ++i) {
            PurchaseItem item = items.get(i);
            if (item.isTest()) {
                continue;
            }
            if (!matchAnyId) {
                if (item.getCurrency() != categoryId) {
                    continue;
                }
            }
            if (item.getMethod().equals(webType) || item.getMethod().equals(aisType)) {
                if (result != null) {
                    if (item.getPrice() < result.getPrice()) {
                        result = items.get(i);
                    }
                } else {
                    result = items.get(i);
                }
            }
        }
        return result;
    }

    /**
     * Returns an empty list, not null, when nothing matches. An item goes to the front only when
     * it is cheaper than the current front; otherwise it is appended. For example, prices 5, 3, 4
     * give 3, 5, 4: the first element is the cheapest, but the rest stays unsorted.
     */
    public List<PurchaseItem> getAvailableItems() {
        if (items == null) {
            return null;
        }
        List<PurchaseItem> results = new ArrayList<>();
        int count = items.size();
        for (int i = 0; i < count; ++i) {
            PurchaseItem item = items.get(i);
            if (item.isTest()) {
                continue;
            }
            if (!matchAnyId) {
                if (item.getCurrency() != defaultType) {
                    continue;
                }
            }

            if (item.getMethod().equals(webType) || item.getMethod().equals(aisType)) {
                if (results.size() > 0 && results.get(0).getPrice() > item.getPrice()) {
                    results.add(0, item);
                } else {
                    results.add(item);
                }
            }
        }
        return results;
    }

    /**
     * Uses the same front-or-append ordering as getAvailableItems, with an exact match on
     * validMethod. Unlike the other lookups, it keeps test items.
     */
    public List<PurchaseItem> getItemsOfType(UserDataRequester requester, String validMethod) {
        if (items == null) {
            return null;
        }
        List<PurchaseItem> results = new ArrayList<>();
        int count = items.size();
        for (int i = 0; i < count; ++i) {
            PurchaseItem item = items.get(i);
            if (!matchAnyId) {
                if (item.getCurrency() != defaultType) {
                    continue;
                }
            }
            if (item.getMethod().equals(validMethod)) {
                if (results.size() > 0 && results.get(0).getPrice() > item.getPrice()) {
                    results.add(0, item);
                } else {
                    results.add(item);
                }
            }
        }
        return results;
    }

    /**
     * Scans in list order and returns the first non-test item whose method equals type and whose
     * currency is defaultType (any currency under matchAnyId), or null.
     */
    public PurchaseItem findFirstOfType(String type) {
        if (items == null) {
            return null;
        }
        int count = items.size();
        for (int i = 0; i < count; ++i) {
            PurchaseItem item = items.get(i);
            if (item.isTest()) {
                continue;
            }
            if (!matchAnyId) {
                if (item.getCurrency() != defaultType) {
                    continue;
                }
            }
            if (item.getMethod().equals(type)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Check if the current list has a free type item.
     */
    public boolean hasFreeItem() {
        if (items == null) {
            return false;
        }
        int count = items.size();
        for (int i = 0; i < count; ++i) {
            PurchaseItem item = items.get(i);
            if (item.isTest()) {
                continue;
            }
            if (item.isTest()) {
                continue;
            }
            if (!matchAnyId) {
                if (item.getCurrency() != defaultType) {
                    continue;
                }
            }
            // Returns true on the first eligible match, so the rest of the list is not scanned.
            if (item.getMethod().equals(FREE_TYPE)) {
                return true;
            }
        }
        return false;
    }
}
