/*
 * ApiClient.send makes exactly one of these calls per request: onFailure or onResponse, never
 * both.
 */
package lib.vpn.core.api;

/** Called on the main thread; T is the type of the response's data. */
public interface ApiCallback<T> {
    void onFailure();

    void onResponse(ApiResponse<T> response);
}
