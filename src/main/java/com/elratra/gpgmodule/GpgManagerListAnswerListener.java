package com.elratra.gpgmodule;

import java.util.List;

/**
 * Answer of a keyserver search: one element per hit, or the error.
 */
public interface GpgManagerListAnswerListener {
    /**
     * answer holds one string per keyserver hit.
     */
    void resultOk(List<String> answer);

    void resultError(Exception e);
}
