/*
 * Holds three integer attribute identifiers as constants for shared use.
 */
package app.attrs;

public final class AttrIds {
    public static final int attrFirst = 0x7f040029;


    public static final int attrSecond = 0x7f04009c;


    public static final int attrThird = 0x7f0400b8;

}
