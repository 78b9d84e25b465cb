/*
 * Callback for an operation that ends with a string answer or an exception.
 */
package com.elratra.emailmodule.utils;

public interface OkErrorListener {
    
    void succeeded(String ans);
    void failed(Exception e);
}
