/*
 * Maps content kinds to a display string and a stored int code, with NONE at -1. Two parsers turn
 * an int code or a free-text name back into a constant.
 */
package melnevex.lib.data.type;

import java.io.Serializable;

public enum ContentType implements Serializable
{

    NONE("None",-1),
    MAGAZINE("Magazine",0),
    BOOK("Book",1),
    NEWSPAPER("Newspaper",2),
    AUDIO("Audio",3),
    COMIC("Comic",4),
    DISNEYBOOK("Disneybook",5),
    NOVEL("Novel",6),
    WRITER("Writer",7),
    SKILLLANE("SkillLane",8);

    private String stringValue;
    private int intValue;

    private ContentType(String toString, int intValue)
    {
        stringValue = toString;
        this.intValue = intValue;
    }

    /**
     * Returns the display name, e.g. "SkillLane", rather than the constant name.
     */
    @Override
    public String toString()
    {
        return stringValue;
    }

    public int getIntValue()
    {
        return intValue;
    }

    /**
     * An unknown code falls back to BOOK, e.g. 9 or -2 both give BOOK.
     */
    public static ContentType parseType(int Value)
    {
        if (Value == NONE.getIntValue())
            return NONE;
        else if (Value == MAGAZINE.getIntValue())
            return MAGAZINE;
        else if (Value == AUDIO.getIntValue())
            return AUDIO;
        else if (Value == BOOK.getIntValue())
            return BOOK;
        else if (Value == NEWSPAPER.getIntValue())
            return NEWSPAPER;
        else if (Value == DISNEYBOOK.getIntValue())
            return DISNEYBOOK;
        else if (Value == COMIC.getIntValue())
            return COMIC;
        else if (Value == NOVEL.getIntValue())
            return NOVEL;
        else if (Value == WRITER.getIntValue())
            return WRITER;
        else if (Value == SKILLLANE.getIntValue())
            return SKILLLANE;

        return BOOK;
    }

    public static ContentType parseType(String Value)
    {
        // A null Value throws NullPointerException here.
        Value = Value.toLowerCase();

        // Substring tests run in this order, so the earliest match wins: "audiobook" gives AUDIO,
        // "disney book" gives DISNEYBOOK, "video course" gives SKILLLANE, and text matching
        // nothing gives MAGAZINE.
        if (Value.contains("audio"))
            return AUDIO;
        else if (Value.contains("magazine"))
            return MAGAZINE;
        else if (Value.contains("news"))
            return NEWSPAPER;
        else if(Value.contains("disney"))
            return DISNEYBOOK;
        else if(Value.contains("novel"))
            return NOVEL;
        else if(Value.contains("video"))
            return SKILLLANE;
        else if (Value.contains("book"))
            return BOOK;
        else
            return MAGAZINE;
    }


}
