/*
 * Maps the Library table, where row id 0 holds magazines and row 1 holds books. ORMLite fills the
 * foreign collection with the issue rows that link to this row. Each getter walks that collection
 * and keeps items by content type, remove flag, sync flag or timestamp. Kept items get their price
 * and support-format strings parsed before return. Nothing is cached, so every call iterates the
 * collection again.
 */
package melnevex.lib.data.database;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import AppLog.Logger;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.AppUtils;

@DatabaseTable(tableName = "Library")
public class OrmLib
{
    public static final int ID_MAG = 0;
    public static final int ID_BOOK = 1;

    @DatabaseField(id = true)
    private int id;

    /**
     * Set by ORMLite when the row is loaded; an OrmLib built by a constructor needs
     * setMagIssueInfoItems before any getter, since each one iterates this field.
     */
    @ForeignCollectionField
    private ForeignCollection<MagazineIssueInfo> _itemsMagIssueInfo;



    public OrmLib()
    {
    }

    public void setMagIssueInfoItems(ForeignCollection<MagazineIssueInfo> itemsMagIssueInfo)
    {
        this._itemsMagIssueInfo = itemsMagIssueInfo;
    }


    public OrmLib(int id)
    {
        this.id = id;
    }


    public List<MagazineIssueInfo> getMagItems()
    {
        ArrayList<MagazineIssueInfo> mags = new ArrayList<MagazineIssueInfo>();

        Iterator<MagazineIssueInfo> iterator =_itemsMagIssueInfo.iterator();
        while (iterator.hasNext()) {
            MagazineIssueInfo itemsMagIssueInfo = iterator.next();

            // Keeps only rows whose type equals ID_MAG (0); getBookItems does the same with
            // ID_BOOK (1).
            if (itemsMagIssueInfo.getMagazineType() == OrmLib.ID_MAG) {
                itemsMagIssueInfo.parsePriceListToObject();
                itemsMagIssueInfo.parseStringListSupportToList();
                    mags.add(itemsMagIssueInfo);
            }
        }

        return mags;
    }



    public List<MagazineIssueInfo> getBookItems()
    {
        ArrayList<MagazineIssueInfo> books = new ArrayList<MagazineIssueInfo>();
        Iterator<MagazineIssueInfo> iterator =_itemsMagIssueInfo.iterator();

        while (iterator.hasNext()) {
            MagazineIssueInfo itemsMagIssueInfo = iterator.next();

            if (itemsMagIssueInfo.getMagazineType() == OrmLib.ID_BOOK) {
                itemsMagIssueInfo.parsePriceListToObject();
                itemsMagIssueInfo.parseStringListSupportToList();

                    books.add(itemsMagIssueInfo);
            }
        }

        return books;
    }

    public List<MagazineIssueInfo> getUnsyncItems(int mode)
    {
        ArrayList<MagazineIssueInfo> books = new ArrayList<MagazineIssueInfo>();
        Iterator<MagazineIssueInfo> iterator =_itemsMagIssueInfo.iterator();

        while (iterator.hasNext()) {
            MagazineIssueInfo itemsMagIssueInfo = iterator.next();


            // Parsing happens for every item, including those the flag check below leaves out.
            itemsMagIssueInfo.parsePriceListToObject();
            itemsMagIssueInfo.parseStringListSupportToList();
                if(itemsMagIssueInfo.isMustUpdateToServer())
                books.add(itemsMagIssueInfo);

        }

        return books;
    }


    public List<MagazineIssueInfo> getItems(int magazineType)
    {
        ArrayList<MagazineIssueInfo> items = new ArrayList<MagazineIssueInfo>();
        Iterator<MagazineIssueInfo> iterator =_itemsMagIssueInfo.iterator();

        while (iterator.hasNext()) {
            MagazineIssueInfo itemsMagIssueInfo = iterator.next();

            if (itemsMagIssueInfo.getMagazineType() == magazineType) {
                itemsMagIssueInfo.parsePriceListToObject();
                itemsMagIssueInfo.parseStringListSupportToList();

                items.add(itemsMagIssueInfo);
            }
        }

        return items;
    }

    public List<MagazineIssueInfo> getItems()
    {
        ArrayList<MagazineIssueInfo> items = new ArrayList<MagazineIssueInfo>();
        Iterator<MagazineIssueInfo> iterator =_itemsMagIssueInfo.iterator();

        while (iterator.hasNext()) {
            MagazineIssueInfo itemsMagIssueInfo = iterator.next();


                itemsMagIssueInfo.parsePriceListToObject();
                itemsMagIssueInfo.parseStringListSupportToList();

                items.add(itemsMagIssueInfo);

        }

        return items;
    }


    /**
     * Both tests must hold, e.g. getItems(false, ID_BOOK) returns book rows not marked removed.
     */
    public List<MagazineIssueInfo> getItems(boolean isRemove,  int magazineType)
    {
        ArrayList<MagazineIssueInfo> items = new ArrayList<MagazineIssueInfo>();
        Iterator<MagazineIssueInfo> iterator =_itemsMagIssueInfo.iterator();

        while (iterator.hasNext()) {
            MagazineIssueInfo itemsMagIssueInfo = iterator.next();

            if (itemsMagIssueInfo.getMagazineType() == magazineType&&(itemsMagIssueInfo.isRemove()==isRemove)) {
                itemsMagIssueInfo.parsePriceListToObject();
                itemsMagIssueInfo.parseStringListSupportToList();

                        items.add(itemsMagIssueInfo);
            }
        }

        return items;
    }

    /**
     * If timeStamp fails to parse, daystamp stays 0 and every item of the type with a later parsed
     * time qualifies.
     */
    public List<MagazineIssueInfo> getItemsAfter(int magazineType, String timeStamp)
    {
        ArrayList<MagazineIssueInfo> items = new ArrayList<MagazineIssueInfo>();
        Iterator<MagazineIssueInfo> iterator =_itemsMagIssueInfo.iterator();
        long daystamp = 0;
        try {
            daystamp = AppUtils.getTimeMillis(timeStamp);
            Logger.log("String",""+daystamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        while (iterator.hasNext()) {
            MagazineIssueInfo itemsMagIssueInfo = iterator.next();

            // An item with a null timestamp is skipped, and the scan goes on to the items after
            // it.
            if(itemsMagIssueInfo.getTimestamp()==null)
                continue;

            long itemDaystamp = 0;
            try {
                itemDaystamp = AppUtils.getTimeMillis(itemsMagIssueInfo.getTimestamp());
            } catch (ParseException e) {
                e.printStackTrace();
                // An item whose own timestamp cannot be parsed is left out even if it is flagged
                // for upload.
                continue;
            }

            if (itemsMagIssueInfo.getMagazineType() == magazineType&&itemDaystamp>daystamp) {
                itemsMagIssueInfo.parsePriceListToObject();
                itemsMagIssueInfo.parseStringListSupportToList();

                    items.add(itemsMagIssueInfo);
            }

            // Adds flagged items that the first test did not take, so no item is added twice; e.g.
            // an item of the type with time 2000 against daystamp 1000 enters only above, while a
            // flagged item of another type enters only here.
            if (itemsMagIssueInfo.isMustUpdateToServer() && !(itemsMagIssueInfo.getMagazineType() == magazineType&&itemDaystamp>daystamp)) {
                itemsMagIssueInfo.parsePriceListToObject();
                itemsMagIssueInfo.parseStringListSupportToList();

                items.add(itemsMagIssueInfo);
            }
        }

        return items;
    }



    public List<MagazineIssueInfo> getMagItems(boolean isLoadRemove)
    {
        return  getItems(isLoadRemove,OrmLib.ID_MAG);
    }

    public List<MagazineIssueInfo> getBookItems(boolean isLoadRemove)
    {
        return  getItems(isLoadRemove,OrmLib.ID_BOOK);
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

}
