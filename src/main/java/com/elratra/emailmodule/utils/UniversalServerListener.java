/*
 * Generic callback for a server operation: success, or an error text.
 */
package com.elratra.emailmodule.utils;

public interface UniversalServerListener {

    void success();
    void error(String message);
}
