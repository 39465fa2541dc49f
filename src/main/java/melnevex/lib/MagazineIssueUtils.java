/*
 * List helpers for magazine issues and user library entries: sorting, keeping the latest issue per
 * head code, filtering by head, magazine or series code, and dropping repeated library entries.
 * sortByDateDesc sorts the given list in place. The filters return either a new list or, in their
 * pass-through cases, the input list itself.
 */
package melnevex.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.sort.MagazineIssueComparator;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;

public class MagazineIssueUtils {

    /**
     * Sorts the caller's list in place with comparator mode 1 and returns that same list, so the
     * argument must be modifiable.
     */
    @Deprecated
    public static List<MagazineIssueInfo> sortByDateDesc(List<MagazineIssueInfo> input) {
        MagazineIssueComparator comparator = new MagazineIssueComparator();
        comparator.setSortMode(1);
        Collections.sort(input, comparator);

        return input;
    }

    /**
     * Keeps one issue per head code in first-seen order, then sorts with mode 0. A later issue
     * replaces the kept one only when its date is set and either the kept date is null or the new
     * date is after it. Example: X-Jan, X-Mar, X-null gives X-Mar, and equal dates keep the first.
     */
    @Deprecated
    public static List<MagazineIssueInfo> latestIssuePerHead(List<MagazineIssueInfo> input) {
        List<MagazineIssueInfo> tempHeadIssues = new ArrayList<>();
        MagazineIssueInfo tempInfo;
        MagazineIssueInfo tempHeadInfo;
        int size = input.size();
        boolean pass;
        for (int i = 0; i < size; i++) {
            tempInfo = input.get(i);
            pass = false;
            int headlen = tempHeadIssues.size();
            for (int j = 0; j < headlen; j++) {
                tempHeadInfo = tempHeadIssues.get(j);
                if (tempHeadInfo.getHeadCode().equals(tempInfo.getHeadCode())) {
                    if (tempInfo.getIssueDate() != null && (tempHeadInfo.getIssueDate() == null || tempInfo.getIssueDate().after(tempHeadInfo.getIssueDate())))
                        tempHeadIssues.set(j, tempInfo);
                    pass = true;
                    break;
                }
            }

            if (!pass) {
                tempHeadIssues.add(tempInfo);
            }
        }

        MagazineIssueComparator comparator = new MagazineIssueComparator();
        comparator.setSortMode(0);
        Collections.sort(tempHeadIssues, comparator);

        return tempHeadIssues;
    }

    /**
     * Keeps the issues whose head code equals headCode, in input order; headCode must not be null,
     * while issues with a null head code are left out.
     */
    public static List<MagazineIssueInfo> filterByHeadCode(List<MagazineIssueInfo> inputs, String headCode) {

        MagazineIssueInfo tempHeadIssue;
        List<MagazineIssueInfo> results = new ArrayList<MagazineIssueInfo>();
        int size = inputs.size();
        for (int i = 0; i < size; i++) {
            tempHeadIssue = inputs.get(i);
            if (headCode.equals(tempHeadIssue.getHeadCode())) {
                results.add(tempHeadIssue);
            }
        }

        return results;
    }

    /**
     * Entries whose isConfigured is false are always kept. A configured entry is dropped when a
     * kept configured entry matches it: by series code if both are books, by magazine code
     * otherwise. So of two configured books in series S, only the first stays.
     */
    public static List<UserLibraryInfo> removeDuplicateIssues(List<UserLibraryInfo> list) {

        List<UserLibraryInfo> tempList = new ArrayList<>();

        for (UserLibraryInfo userLibraryInfo : list) {

            if (!userLibraryInfo.isConfigured()) {
                tempList.add(userLibraryInfo);
                continue;
            }

            boolean existed = false;

            for (UserLibraryInfo tempLibraryInfo : tempList) {
                boolean isSameBook = tempLibraryInfo.isBook() && userLibraryInfo.isBook();
                boolean isSameMagazine = tempLibraryInfo.isConfigured() && userLibraryInfo.isConfigured();

                if (!isSameBook && isSameMagazine) {
                    if (tempLibraryInfo.getMagazineCode().equals(userLibraryInfo.getMagazineCode())) {
                        if (userLibraryInfo.getPurchaseDate() != null) {
                        }
                        existed = true;
                        break;
                    }
                } else if (isSameBook && isSameMagazine) {
                    if (tempLibraryInfo.getBookSeriesCode().equals(userLibraryInfo.getBookSeriesCode())) {
                        existed = true;
                        break;
                    }
                }
            }

            if (!existed)
                tempList.add(userLibraryInfo);
        }

        return tempList;
    }

    /**
     * A null magazineCode returns the input unchanged; otherwise matching entries are collected,
     * but as soon as an entry with a null magazine code is reached, the whole unfiltered input is
     * returned. Example: codes [A, B, null] filtered by A give [A, B, null], while [A, B] gives
     * [A].
     */
    public static List<UserLibraryInfo> filterByMagazineCode(List<UserLibraryInfo> input, String magazineCode) {
        if (magazineCode != null) {
            List<UserLibraryInfo> output = new ArrayList<>();

            for (UserLibraryInfo uli : input) {
                if (uli.getMagazineCode() != null) {
                    if (magazineCode.equals(uli.getMagazineCode()))
                        output.add(uli);
                } else {
                    return input;
                }
            }

            input = output;
        }

        return input;
    }

    /**
     * Keeps the entries whose book series code equals keyCode; a null keyCode returns the input
     * itself, and entries with no series code never match.
     */
    public static List<UserLibraryInfo> filterByKeyCode(List<UserLibraryInfo> input, String keyCode) {
        if (keyCode != null) {
            List<UserLibraryInfo> output = new ArrayList<>();
            String currentKeyCode;
            for (UserLibraryInfo uli : input) {
                currentKeyCode = uli.getBookSeriesCode();
                if (currentKeyCode != null && keyCode.equals(currentKeyCode))
                    output.add(uli);
            }

            input = output;
        }

        return input;
    }
}
