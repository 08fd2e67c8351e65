package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

/**
 * 替身（stand-in）：af-v4 系统的统一返回结果，这里只有本模块用到的成员
 */
public class R<T> {

    private final int code;

    private final String msg;

    private final T data;

    private R(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * 由云端返回的 {code, msg, data} 构造
     */
    @SuppressWarnings("unchecked")
    public static <T> R<T> build(JSONObject result) {
        return new R<>(result.getInt("code"), result.optString("msg"), (T) result.opt("data"));
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "R{code=" + code + ", msg='" + msg + "'}";
    }
}
