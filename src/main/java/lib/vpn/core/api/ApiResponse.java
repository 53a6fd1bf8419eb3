/*
 * Gson fills these fields by name from the reply's JSON; there are no setters.
 */
package lib.vpn.core.api;

public class ApiResponse<T> {
    private boolean success;
    private String message;
    private T data;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public T getData() { return data; }
}
