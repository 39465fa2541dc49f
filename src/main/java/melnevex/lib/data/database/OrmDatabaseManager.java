/*
 * Wraps the DAOs of an OrmDatabaseHelper to read and write library rows (OrmLib) and issue rows
 * (MagazineIssueInfo). Reads turn each issue's stored price and support-format strings back into
 * objects. Writes first fill those string columns and the library link, then create or update the
 * row. DATABASE_NAME is static and is read only when the private constructor runs, so setName must
 * come before init or getInstance. SQLException is caught and printed, so callers see a null
 * result or an unchanged row rather than an exception.
 */
package melnevex.lib.data.database;

import android.content.Context;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryInfo;
import melnevex.lib.v3.app.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;

public class OrmDatabaseManager {


    /**
     * Shared by every instance; changing it later does not rename the database of a helper that
     * already exists.
     */
    private static String DATABASE_NAME;
    String mTAG = "OrmDatabaseManager";


    private OrmDatabaseHelper helper;
    private static OrmDatabaseManager instance;

    /**
     * Builds the shared instance only on the first call; later calls, even with another context,
     * keep the first one.
     */
    public void init(Context context) {
        if (instance == null) {
            instance = new OrmDatabaseManager(context);
        }
    }

    public OrmDatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new OrmDatabaseManager(context);
        }
        return instance;
    }

    public OrmDatabaseManager(Context context, String databasename) {

        // A null context falls back to the application context held by AppConfig, so the helper
        // always gets a context.
        if (context == null)
            context = AppConfig.getInstance().getAppContext();

        helper = new OrmDatabaseHelper(context, databasename);
    }

    private OrmDatabaseManager(Context context) {
        helper = new OrmDatabaseHelper(context, DATABASE_NAME);
    }


    public OrmDatabaseHelper getHelper() {
        return helper;
    }

    public void setName(String name) {
        DATABASE_NAME = name;
    }

    public String getname() {
        return DATABASE_NAME;
    }

    /**
     * Returns null, not an empty list, when the query throws.
     */
    public List<MagazineIssueInfo> getAllMagazineIssueInfo() {
        List<MagazineIssueInfo> list = null;
        try {
            list = getHelper().getMagazineIssueInfoDao().queryForAll();
            // Rows hold prices and support formats as strings; parsing here gives callers ready
            // objects.
            for (MagazineIssueInfo item : list) {
                item.parsePriceListToObject();
                item.parseStringListSupportToList();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public List<OrmLib> getAllLib() {
        List<OrmLib> list = null;
        try {
            list = getHelper().getLibDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public OrmLib getOneRowLibrary(int id) {
        OrmLib rowLibrary = null;
        try {
            // ORMLite's queryForId returns null when no row has this id, so callers of this method
            // may get null.
            rowLibrary = getHelper().getLibDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rowLibrary;
    }

    public MagazineIssueInfo getOneRowMagazine(String magazineIssueCode) {
        MagazineIssueInfo magazine = null;
        try {
            magazine = getHelper().getMagazineIssueInfoDao().queryForId(magazineIssueCode);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return magazine;
    }

    public List<MagazineIssueInfo> getListsOfMagazineFromLib() {
        return getOneRowLibrary(OrmLib.ID_MAG).getMagItems();
    }

    public List<MagazineIssueInfo> getListsOfBookFromLib() {

        return getOneRowLibrary(OrmLib.ID_BOOK).getBookItems();
    }

    public List<MagazineIssueInfo> getListOfBookFromLib(boolean isRemove) {


        return getOneRowLibrary(OrmLib.ID_BOOK).getBookItems(isRemove);
    }

    public List<MagazineIssueInfo> getListOfMagFromLib(boolean isRemove) {


        return getOneRowLibrary(OrmLib.ID_MAG).getMagItems(isRemove);
    }

    /**
     * Always returns a list, empty when no library row exists; any id other than ID_BOOK is read
     * as magazines, e.g. 0 or 5 both give getMagItems.
     */
    public List<MagazineIssueInfo> getListFromLib(int libraryid, boolean isRemove) {
        List<MagazineIssueInfo> list = new ArrayList<MagazineIssueInfo>();
        OrmLib lib = getOneRowLibrary(libraryid);
        if (lib != null) {

            if (libraryid == OrmLib.ID_BOOK)
                list.addAll(lib.getBookItems(isRemove));
            else
                list.addAll(lib.getMagItems(isRemove));
        }
        return list;
    }

    public List<MagazineIssueInfo> getUnsyncListFromLib(int libraryid) {
        // getUnsyncItems keeps every item flagged isMustUpdateToServer in this library row, of any
        // content type.
        return getOneRowLibrary(libraryid).getUnsyncItems(libraryid);
    }

    /**
     * Works as an upsert keyed on the issue code: an existing row with that code is updated,
     * otherwise a new one is created.
     */
    public void updateMagLib(MagazineIssueInfo magazine, int libraryid) {
        boolean isNew = false;
        OrmLib lib = null;
        try {
            lib = helper.getLibDao().queryForId(libraryid);
            MagazineIssueInfo query = getHelper().getMagazineIssueInfoDao().queryForId(magazine.getMagazineIssueCode());

            if (query == null)
                isNew = true;

            // Must run before the write so the foreign library link and the serialized price and
            // format columns are stored with the row.
            parseSupportFormat(lib, magazine);

            if (isNew)
                getHelper().getMagazineIssueInfoDao().create(magazine);
            else
                getHelper().getMagazineIssueInfoDao().
                        update(magazine);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateMagLib(MagazineIssueInfo magazine) {


    }

    private void parseSupportFormat(OrmLib lib, MagazineIssueInfo magazine) {
        // If no library row has the given id, lib is null here and the issue is stored without a
        // library link.
        magazine.setOrmLib(lib);
        if (magazine.getPrices() != null) {
            JSONArray item = null;
            try {
                item = magazine.getPrices().parseToJson();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Prices are stored as the text of a JSON array, which parsePriceListToObject reads
            // back on load.
            magazine.setPricesListString(item.toString());
        }
        if (magazine.getListSupportFormat() != null) {
            magazine.setStringListSupportFormat(magazine.getListSupportFormat().toString());
        }
    }

    public void updateMultiMagazine(List<MagazineIssueInfo> list, int libraryid) {
        if (list != null) {

            for (MagazineIssueInfo item : list) {
                // The type is set to the library id so OrmLib's filters find it, e.g. id 1
                // (ID_BOOK) makes the item show up in getBookItems.
                item.setMagazineType(libraryid);
                updateMagLib(item, libraryid);
            }
        }
    }

    /**
     * Only updates issues already stored; codes in the map with no matching row are skipped, and
     * nothing is written when the map is empty or the library row is absent.
     */
    public void updateMagazinesFromRequestByIssueCode(Map<String, GetMagazineLibraryInfo> mapData, int libraryId) {
        if (mapData == null || mapData.isEmpty())
            return;
        Set<String> magzineCodes = mapData.keySet();
        try {


            OrmLib lib = getHelper().getLibDao().queryForId(libraryId);
            if (lib == null) {
                return;
            }
            for (String magazineCode : magzineCodes) {
                boolean isNew = false;

                MagazineIssueInfo magazine = getHelper().getMagazineIssueInfoDao().queryForId(magazineCode);

                if (magazine == null)
                    isNew = true;

                if (!isNew) {
                    magazine.setRemove(mapData.get(magazineCode).isRemove());


                    // When either stored revision equals -404, the old revision is set to the
                    // incoming one as well; e.g. stored content -404 and incoming 7 leaves both
                    // old and current at 7.
                    if (magazine.getContentRevision() == -404 ||
                            magazine.getOldContentRevision() == -404) {
                        magazine.setOldContentRevision(mapData.get(magazineCode).getContentRevision());
                    }

                    magazine.setContentRevision(mapData.get(magazineCode).getContentRevision());


                    if (isNew)
                        getHelper().getMagazineIssueInfoDao().create(magazine);
                    else
                        getHelper().getMagazineIssueInfoDao().
                                update(magazine);
                }

            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each issue row is removed one at a time, whichever library id is passed.
     */
    public void deleteFromServer(List<MagazineIssueInfo> issues, int libraryid) {
        if (libraryid == OrmLib.ID_MAG) {
            for (MagazineIssueInfo issue : issues) {
                deleteMagazineIssue(issue);
            }
        } else {
            for (MagazineIssueInfo issue : issues) {
                deleteMagazineIssue(issue);
            }
        }


    }


    public void deleteOrmLib(OrmLib lib) {
        try {
            // ORMLite deletes by the object's id field, so only the id needs to be set on the
            // argument.
            getHelper().getLibDao().delete(lib);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteMagazineIssue(MagazineIssueInfo magazine) {
        try {
            getHelper().getMagazineIssueInfoDao().delete(magazine);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
