package com.lornebex.android.Data;

/**
 * Carries the HTTP response code of a failed request.
 */
public class HttpResponseException extends Exception {

  public int httpResponseCode;

  /**
   * Package-private, so only classes in this package can raise it.
   */
  HttpResponseException(int httpResponseCode) {
    this.httpResponseCode = httpResponseCode;
  }
}
