package com.beltavia.worldscenic.task;

/**
 * Outcome of an HttpAsyncTask: code 100 with the response body in data.
 */
public class Result {

    public int code;

    public String data;

    public Result(int code, String data) {
        this.code = code;
        this.data = data;
    }
}
