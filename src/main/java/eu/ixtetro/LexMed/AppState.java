/*
 * Holds a browsing position as a six-level key path (Section to Key6, plus IcdSet, code, name and
 * mode) and turns it into display text and SQL conditions. The search keyword, exact-search flag,
 * favourite flag and global mode are static, so every instance shares them. saveTo writes a state
 * into an Intent or Bundle, and loadFrom reads a Bundle back, which also overwrites the shared
 * keyword and favourite values. A key field counts as set only when it is greater than zero.
 */
package eu.ixtetro.LexMed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

public class AppState {

    /**
     * Static and null until assigned; ResetGlobalMode sets it to bmNormal.
     */
    public static BrowserMode GlobalMode;
    private static String Keyword = "";
    /**
     * Always equal to Keyword after setKeyword; getKeyword(true) returns it.
     */
    private static String KeywordWithChrVersions = "";
    private static boolean bExactSearch = false;

    /**
     * Static like the keyword, yet saved and restored with each instance's state.
     */
    public static int Favourite = 0;
    static public String varIcdSet = "IcdSet";
    static public String varSection = "Section";
    static public String varSubsection = "Subsection";
    static public String varCategory = "Category";
    static public String varItem = "Item";
    static public String varKey5 = "Key5";
    static public String varKey6 = "Key6";
    static public String varSearchedKeyword = "SearchedKeyword";
    static public String varFavourite = "SearchFavourite";
    static public String varName = "Name";
    static public String varCode = "Code";
    static public String varMode = "Mode";

    public int IcdSet;
    public int Section;
    public int Subsection;
    public int Category;
    public int Item;
    public int Key5;
    public int Key6;
    public String Code;
    public String Name;
    public BrowserMode Mode;

    /**
     * Node-type codes; getNodeType in this class always returns CHILD_LEVEL, so isRootLevel is
     * false for every instance.
     */
    final private int ROOT_LEVEL = 18;
    final private int CHILD_LEVEL = 19;
    private Context context;

    /**
     * A fresh state has IcdSet -1 and all keys 0, so IsKeyCodeValid rejects every key and
     * getWhereClause(false, ...) returns an empty string.
     */
    AppState(Context contextOfActivity) {
        this.context = contextOfActivity;
        IcdSet = -1;
        Section = 0;
        Subsection = 0;
        Category = 0;
        Item = 0;
        Key6 = 0;
        Key5 = 0;
        Code = "";
        Name = "";
        Mode = BrowserMode.bmNormal;
    }

    /**
     * Copies instance fields only; the static keyword, favourite flag and global mode are not held
     * per instance.
     */
    AppState(AppState copyFrom) {
        this.context = copyFrom.context;
        IcdSet = copyFrom.IcdSet;
        Section = copyFrom.Section;
        Subsection = copyFrom.Subsection;
        Category = copyFrom.Category;
        Item = copyFrom.Item;
        Key5 = copyFrom.Key5;
        Key6 = copyFrom.Key6;
        Name = copyFrom.Name;
        Mode = copyFrom.Mode;

        Code = copyFrom.Code;
    }

    /**
     * Null becomes the empty string, so getKeyword never returns null.
     */
    public static void setKeyword(String value) {
        if (value == null)
            Keyword = "";
        else
            Keyword = value;
        KeywordWithChrVersions = Keyword;
    }

    public static String getKeyword(boolean forQuery) {
        return forQuery ? KeywordWithChrVersions : Keyword;
    }

    public static void ResetGlobalMode() {
        AppState.GlobalMode = BrowserMode.bmNormal;
    }

    /**
     * Uses the same keys and types as saveTo(Bundle), with the mode stored as its integer code.
     */
    public void saveTo(Intent data) {
        data.putExtra(AppState.varIcdSet, IcdSet);
        data.putExtra(AppState.varSection, Section);
        data.putExtra(AppState.varSubsection, Subsection);
        data.putExtra(AppState.varCategory, Category);
        data.putExtra(AppState.varItem, Item);
        data.putExtra(AppState.varKey5, Key5);
        data.putExtra(AppState.varKey6, Key6);
        data.putExtra(AppState.varSearchedKeyword, Keyword);
        data.putExtra(AppState.varFavourite, Favourite);
        data.putExtra(AppState.varName, Name);
        data.putExtra(AppState.varCode, Code);
        data.putExtra(AppState.varMode, toInt(Mode));
    }

    /**
     * bmNormal maps to 0, bmFavourite to 1 and bmSearch to 2; toBrowserMode is the inverse.
     */
    private int toInt(BrowserMode browserMode) {
        int ret = -1;
        switch (browserMode) {
            case bmNormal:
                ret = 0;
                break;
            case bmFavourite:
                ret = 1;
                break;
            case bmSearch:
                ret = 2;
                break;
        }
        return ret;
    }

    /**
     * Any code other than 1 or 2, including a missing key read as 0, yields bmNormal.
     */
    private BrowserMode toBrowserMode(int mode) {
        BrowserMode ret = BrowserMode.bmNormal;
        switch (mode) {
            case 0:
                ret = BrowserMode.bmNormal;
                break;
            case 1:
                ret = BrowserMode.bmFavourite;
                break;
            case 2:
                ret = BrowserMode.bmSearch;
                break;
        }
        return ret;
    }

    public void saveTo(Bundle data) {
        data.putInt(AppState.varIcdSet, IcdSet);
        data.putInt(AppState.varSection, Section);
        data.putInt(AppState.varSubsection, Subsection);
        data.putInt(AppState.varCategory, Category);
        data.putInt(AppState.varItem, Item);
        data.putInt(AppState.varKey5, Key5);
        data.putInt(AppState.varKey6, Key6);
        data.putString(AppState.varSearchedKeyword, Keyword);
        data.putInt(AppState.varFavourite, Favourite);
        data.putString(AppState.varName, Name);
        data.putString(AppState.varCode, Code);
        data.putInt(AppState.varMode, toInt(Mode));
    }

    /**
     * Bundle.getInt returns 0 for an absent key, so a missing level reads as unset; an absent name
     * or code string reads as null.
     */
    public void loadFrom(Bundle data) {
        IcdSet = data.getInt(AppState.varIcdSet);
        Section = data.getInt(AppState.varSection);
        Subsection = data.getInt(AppState.varSubsection);
        Category = data.getInt(AppState.varCategory);
        Item = data.getInt(AppState.varItem);
        Key5 = data.getInt(AppState.varKey5);
        Key6 = data.getInt(AppState.varKey6);
        AppState.setKeyword( data.getString(AppState.varSearchedKeyword));
        Favourite = data.getInt(AppState.varFavourite);
        Name = data.getString(AppState.varName);
        Code = data.getString(AppState.varCode);
        Mode = toBrowserMode(data.getInt(AppState.varMode));
    }

    static public boolean IsKeyCodeValid(int sKeyFragment) {
        return sKeyFragment > 0;
    }

    /**
     * Sets the shared flag and returns the value just assigned.
     */
    static public boolean SearchExact(boolean bExact) {
        return bExactSearch = bExact;
    }

    static public boolean IsExactSearch() {
        return bExactSearch;
    }

    /**
     * Has a side effect: whenever Section is 0 it clears the stored Code, not just the returned
     * value.
     */
    private String getCode() {
        if (Section == 0)
            Code = "";
        return Code;
    }

    private String getName() {
        return (Name == null || Name.length() == 0) ? "" : Name;
    }

    private String getPrefix() {
        return "";
    }

    public boolean isRootLevel() {
        return getNodeType() == ROOT_LEVEL;
    }

    public String toString() {
        return toString(true, true);
    }

    /**
     * Builds the title as toString does, then styles the code part. Example with the empty prefix,
     * code "A01", name "Cholera" and both flags on: the title is " A01 Cholera", startPos is 0 and
     * endPos is 0+1+3=4, so " A01" gets 1.5x size and bold. LargerName stretches the bold to all
     * 12 characters. With no code and no prefix, the title is just the name, no size span is set,
     * and bold appears only with LargerName.
     */
    public SpannableString toSpannableString(boolean WithSetPrefix, boolean WithTextName, boolean LargerName, boolean urlActive) {
        String prefix = getPrefix();
        String code = getCode();
        String title = "";

        if (WithSetPrefix)
            title = title + prefix + " ";
        title = title + code;
        boolean hasPrefix = false;
        if (WithTextName) {
            hasPrefix = (title.length() > 0);
            if (hasPrefix)
                title = title + " " + getName();
            else
                title = getName();
        }

        SpannableString spanTitle = new SpannableString(title);

        final StyleSpan styleBold = new StyleSpan(Typeface.BOLD);
        final RelativeSizeSpan styleSize = new RelativeSizeSpan(1.5f);

        int startPos = -1;
        if (WithSetPrefix)
            startPos = prefix.length();

        if (startPos == -1)
            startPos = 0;
        int endPos = startPos + 1 + code.length();
        if (endPos == -1)
            endPos = title.length();

        if (spanTitle.length() > 0 && hasPrefix)
            spanTitle.setSpan(styleSize, startPos, endPos, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        if (LargerName)
            endPos = title.length();
        if (spanTitle.length() > 0 && (hasPrefix || LargerName))
            spanTitle.setSpan(styleBold, startPos, endPos, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return spanTitle;
    }

    /**
     * A plain-text form; because getPrefix returns "", the prefix flag only adds a leading space,
     * giving for example " A01 Cholera" for (true, true).
     */
    public String toString(boolean WithSetPrefix, boolean WithTextName) {
        String Path = "";

        if (WithSetPrefix)
            Path = getPrefix() + " ";
        Path = Path + getCode();
        if (WithTextName)
            Path = Path + " " + getName();

        return Path;
    }

    /**
     * Builds an SQL condition on columns ID1 to ID6, with the numbers written inline and no WHERE
     * keyword. Example: prefix "t", Section 3, Subsection 5 and the rest 0, with ForAllKeyFields
     * false, gives " t.ID1 = 3 and t.ID2 = 5". With ForAllKeyFields true, all six conditions
     * appear, zeros included.
     */
    public String getWhereClause(boolean ForAllKeyFields, String prefix) {
        String whereClause = "";
        if (prefix != null && prefix.length() > 0)
            prefix = prefix + ".";
        if (IsKeyCodeValid(Section) || ForAllKeyFields)
            whereClause = " " + prefix + "ID1 = " + Section;
        if (IsKeyCodeValid(Subsection) || ForAllKeyFields)
            whereClause += " and " + prefix + "ID2 = " + Subsection;
        if (IsKeyCodeValid(Category) || ForAllKeyFields)
            whereClause += " and " + prefix + "ID3 = " + Category;
        if (IsKeyCodeValid(Item) || ForAllKeyFields)
            whereClause += " and " + prefix + "ID4 = " + Item;
        if (IsKeyCodeValid(Key5) || ForAllKeyFields)
            whereClause += " and " + prefix + "ID5 = " + Key5;
        if (IsKeyCodeValid(Key6) || ForAllKeyFields)
            whereClause += " and " + prefix + "ID6 = " + Key6;

        return whereClause;
    }

    public int getNodeType() {
        return CHILD_LEVEL;
    }

    /**
     * Clears the deepest set key of a copy according to the node type; getNodeType here returns
     * 19, which matches no case, so the copy comes back unchanged.
     */
    public AppState getParentNode() {
        AppState parent = new AppState(this);
        switch (parent.getNodeType()) {
            case 1:
            case 11:
                parent = null;
                break;

            case 2:
            case 12:
                parent.Subsection = 0;
                break;

            case 3:
            case 13:
                parent.Category = 0;
                break;

            case 4:
            case 14:
                parent.Item = 0;
                break;

            case 15:
                parent.Key5 = 0;
                break;

            case 16:
                parent.Key6 = 0;
                break;
        }

        return parent;
    }

    /**
     * Maps the node type to the column that separates children at that level; for the 19 returned
     * here, the default case gives an empty string.
     */
    public String getDistinctiveKeyField() {
        String s;

        switch (getNodeType()) {
            case 0:
                s = "ID1";
                break;
            case 1:
                s = "ID2";
                break;
            case 2:
                s = "ID3";
                break;
            case 3:
                s = "ID4";
                break;
            case 4:
            default:
                s = "";
                break;
            case 14:
                s = "ID5";
                break;
            case 15:
                s = "ID6";
                break;
            case 10:
                s = "ID1";
                break;
            case 11:
                s = "ID2";
                break;
            case 12:
                s = "ID3";
                break;
            case 13:
                s = "ID4";
                break;
        }

        return s;
    }
}
