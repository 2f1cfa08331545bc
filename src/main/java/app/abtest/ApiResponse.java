/*
 * Holds a postJson result: its status code and the body when one was read.
 */
package app.abtest;

public class ApiResponse<T> {
    public int code;
    public T body;

    public ApiResponse(int code, T body) {
        this.code = code;
        this.body = body;
    }
}
