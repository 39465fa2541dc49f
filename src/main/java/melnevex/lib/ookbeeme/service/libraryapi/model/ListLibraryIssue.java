/*
 * Holds the issue list Jackson reads from "items" and an index of group key to a map of issue code
 * to issue. makeGroupMagazine groups magazine and newspaper entries by upper-cased
 * getMagazineCode, while makeGroup puts every entry under its own code. Both add into the same
 * _map and never clear it, so repeated or combined calls merge their results. getGroupMap and
 * cloneObject hand out copies of the outer map that share the inner maps.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import AppLog.Logger;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.service.ListContainer;

public class ListLibraryIssue implements Serializable, ListContainer<LibraryIssueInfo> {


    private static final long serialVersionUID = -7280492967165301073L;

    @JsonProperty("items")
    private List<LibraryIssueInfo> defaultList;

    /**
     * Outer map is concurrent; the inner maps are plain HashMaps.
     */
    private Map<String, Map<String, LibraryIssueInfo>> _map;
    private List<LibraryIssueInfo> mFillterList;

    public ListLibraryIssue() {
        defaultList = new ArrayList<LibraryIssueInfo>();
        _map = new ConcurrentHashMap<String, Map<String, LibraryIssueInfo>>();
        mFillterList = new ArrayList<>();
    }

    @Override
    public void setList(List<LibraryIssueInfo> newList) {
        defaultList = newList;
    }

    @Override
    public List<LibraryIssueInfo> getList() {
        return defaultList;
    }

    public void makeGroupMagazine() {
        Map<String, LibraryIssueInfo> _magList;
        String magCode;
        List<LibraryIssueInfo> _listInfo = new ArrayList<>();
        // Loops over a snapshot, so a setList call during grouping does not change the entries
        // being walked.
        _listInfo.addAll(defaultList);

        Logger.log("checkLib", "start make group");
        for (LibraryIssueInfo info : _listInfo) {

            if (info == null) {
                Logger.log("checkLib", "info == null");
                continue;
            }

            if (info.getMagazineCode() == null || info.getMagazineCode().isEmpty()) {
                Logger.log("checkLib", "MagazineCode null");
                continue;
            }

            if (info.getCode() == null || info.getCode().isEmpty()) {
                Logger.log("checkLib", "MagazineCode null");
                continue;
            }

            // Upper-casing makes "abc" and "ABC" one group; for kind 1 the key is the author, as
            // getMagazineCode returns it.
            magCode = info.getMagazineCode().toUpperCase();
            _magList = _map.get(magCode);

            // Only a magazine or newspaper entry can create a group. An entry of another type is
            // still added when its key already has a group, e.g. a book whose author text matches
            // an existing magazine code.
            if (_magList == null) {

                if (info.getContentType().equals(ContentType.MAGAZINE) || info.getContentType().equals(ContentType.NEWSPAPER)) {
                    _magList = new HashMap<String, LibraryIssueInfo>();
                    _map.put(magCode, _magList);
                } else {
                    continue;
                }

            }
            // A repeated issue code replaces the earlier entry in its group.
            _magList.put(info.getCode(), info);
        }
        Logger.log("checkLib", "finish make group magazine");
    }

    public void makeGroup() {
        Map<String, LibraryIssueInfo> _magList;
        String magCode;
        List<LibraryIssueInfo> _listInfo = new ArrayList<>();
        _listInfo.addAll(defaultList);
        for (LibraryIssueInfo info : _listInfo) {

            if (info == null) {
                Logger.log("checkLib", "info == null");
                continue;
            }

            // The key is the issue code itself, so each group holds the entries sharing that code,
            // keyed by that same code.
            magCode = info.getCode();

            if (magCode == null || magCode.isEmpty()) {
                Logger.log("checkLib", "BookCode null");
                continue;
            }
            _magList = _map.get(magCode);
            if (_magList == null) {
                _magList = new HashMap<String, LibraryIssueInfo>();
                _map.put(magCode, _magList);
            }
            _magList.put(info.getCode(), info);
        }

    }

    public Map<String, Map<String, LibraryIssueInfo>> getGroupMap() {
        // New outer map only; the inner maps are shared, so changes to them show up in this
        // object.
        Map<String, Map<String, LibraryIssueInfo>> clone = new HashMap<String, Map<String, LibraryIssueInfo>>();
        clone.putAll(_map);
        return clone;
    }

    public ListLibraryIssue cloneObject(){
        ListLibraryIssue cloneObj = new ListLibraryIssue();
        // The list is copied but its LibraryIssueInfo items are shared.
        cloneObj.getList().addAll(defaultList);
        // getGroupMap() returns a copy, so fill the clone's map directly
        cloneObj._map.putAll(_map);
        return cloneObj;
    }
}
