/*
 * Result codes that the plugin puts under errcode in its callback replies, each paired with a
 * number.
 */
package com.velvavio.dmhub.cordova.sdk;

enum Code {
    SUCCESS(0),
    PARAM_ERROR(101),
    RECORD_NOT_EXIST(102),
    NO_INIT(103);

    private int code;


    Code(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
