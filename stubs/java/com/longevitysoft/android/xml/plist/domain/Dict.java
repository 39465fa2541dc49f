package com.longevitysoft.android.xml.plist.domain;

// Stand-in for android-plist-parser (com.longevitysoft.android.xml.plist, not served by any registry),
// written from the project's calls: a small parser of Apple property-list XML (dict, array, key,
// string, integer, real, true, false, date, data) into PListObject trees.

import java.util.LinkedHashMap;
import java.util.Map;

public class Dict extends PListObject {

    private final Map<java.lang.String, PListObject> configMap = new LinkedHashMap<java.lang.String, PListObject>();

    public Dict() {
        super(PListObjectType.DICT);
    }

    public void putConfig(java.lang.String key, PListObject value) {
        configMap.put(key, value);
    }

    public Map<java.lang.String, PListObject> getConfigMap() {
        return configMap;
    }

    @SuppressWarnings("unchecked")
    public <E extends PListObject> E getConfigurationObject(java.lang.String key) {
        return (E) configMap.get(key);
    }

    public String getConfiguration(java.lang.String key) {
        return (String) configMap.get(key);
    }

    /** The string under key, or defaultValue when the key is absent. */
    public String getConfigurationWithDefault(java.lang.String key, java.lang.String defaultValue) {
        PListObject value = configMap.get(key);
        return value == null ? new String(defaultValue) : (String) value;
    }

    public Integer getConfigurationInteger(java.lang.String key) {
        return (Integer) configMap.get(key);
    }

    public Array getConfigurationArray(java.lang.String key) {
        return (Array) configMap.get(key);
    }
}
