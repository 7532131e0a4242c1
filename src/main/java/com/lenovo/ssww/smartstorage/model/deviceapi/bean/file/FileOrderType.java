/*
 * Defines eight sort orders, one ascending and one descending for each of name, time, size and
 * duration. It converts them to and from the ints 0 to 7, following declaration order.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.file;

public enum FileOrderType {
    NAME_ASC, NAME_DESC, TIME_ASC, TIME_DESC, SIZE_ASC, SIZE_DESC, DURATION_ASC, DURATION_DESC;

    /**
     * Any int outside 0 to 7 maps to TIME_ASC. So 9 comes back as TIME_ASC and then converts to 2,
     * not back to 9.
     */
    public static FileOrderType getType(int type) {
        switch (type) {
            case 0:
                return NAME_ASC;
            case 1:
                return NAME_DESC;
            case 2:
                return TIME_ASC;
            case 3:
                return TIME_DESC;
            case 4:
                return SIZE_ASC;
            case 5:
                return SIZE_DESC;
            case 6:
                return DURATION_ASC;
            case 7:
                return DURATION_DESC;
            default:
                return TIME_ASC;
        }
    }

    /**
     * The codes follow declaration order, so getType(getTypeInter(t)) returns t for every
     * constant. A null argument throws NullPointerException at the switch.
     */
    public static int getTypeInter(FileOrderType type) {
        switch (type) {
            case NAME_ASC:
                return 0;
            case NAME_DESC:
                return 1;
            case TIME_ASC:
                return 2;
            case TIME_DESC:
                return 3;
            case SIZE_ASC:
                return 4;
            case SIZE_DESC:
                return 5;
            case DURATION_ASC:
                return 6;
            case DURATION_DESC:
                return 7;
            default:
                return 0;
        }
    }
}
