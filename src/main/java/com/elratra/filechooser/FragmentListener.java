/*
 * Callbacks a chooser fragment uses to report a picked, created or existing file, or an error, to
 * its host.
 */
package com.elratra.filechooser;

public interface FragmentListener {
    void fileClicked(String path);
    void fileCreated(String filePath);
    void fileExists(String filePath);
    void error(String error);
}
