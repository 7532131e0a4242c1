/*
 * Known device model strings, each with a test that compares without regard to case.
 */
package com.lenovo.ssww.smartstorage.constant;

public class ProductModels {

    /**
     * PC端 atlas 终端对应mode值
     */
    // mini5笔记本
    public static final String MODEL_MINI5_NB = "LPC-NB";
    // mini5台式机
    public static final String MODEL_MINI5_DT = "LPC-DT";
    // mini5
    public static final String MODEL_MINI5 = "LPC-STD";

    /**
     * Null gives false rather than throwing, because the constant is the receiver; "lpc-std" gives
     * true.
     */
    public static boolean isModelMini5(String model) {
        return MODEL_MINI5.equalsIgnoreCase(model);
    }

    public static boolean isModelNb(String model) {
        return MODEL_MINI5_NB.equalsIgnoreCase(model);
    }

    public static boolean isModelDt(String model) {
        return MODEL_MINI5_DT.equalsIgnoreCase(model);
    }
}
