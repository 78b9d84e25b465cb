/*
 * Callback that returns either a result of type T or the exception.
 */
package com.elratra.emailsecure.controller;

public interface DataCallback<T> {

    void success(T data);

    void error(Exception e);

}
