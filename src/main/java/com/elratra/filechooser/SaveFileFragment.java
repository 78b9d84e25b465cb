/*
 * Save-mode chooser that shows the directory listing with an editable destination path built from
 * the current folder and the requested file name. Pressing the button reports an existing path as
 * clicked. Otherwise it creates the file along with any missing parent folders and reports it as
 * created, or reports the IOException message as an error.
 */
package com.elratra.filechooser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;

public class SaveFileFragment extends BaseFragment {
    private String fileName;

    private EditText save_file_fragment_header_et;
    private Button save_file_fragment_bt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.save_file_fragment, null, false);
        initFields(view);
        return view;
    }

    @Override
    protected void newPath(String path) {
        super.newPath(path);
        // Rebuilt after every listing, e.g. folder "/sdcard/Docs" and file name "a.txt" give
        // "/sdcard/Docs/a.txt".
        save_file_fragment_header_et.setText(path + File.separator + fileName);
    }

    @Override
    protected void putFilename(String fileName) {
        super.putFilename(fileName);
        this.fileName = fileName;
    }

    @Override
    protected void initFields(View view) {
        // These views must be found before super.initFields, which calls initActions below, and
        // that uses the button.
        save_file_fragment_header_et = (EditText) view.findViewById(R.id.save_file_fragment_header_et);
        save_file_fragment_bt = (Button) view.findViewById(R.id.save_file_fragment_bt);
        initHeader(view, View.VISIBLE, View.VISIBLE, View.INVISIBLE, getResources().getString(R.string.save_file));
        super.initFields(view);
    }

    @Override
    protected void initActions() {
        save_file_fragment_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File dest = new File(save_file_fragment_header_et.getText().toString());
                // Any existing path, even a directory, is reported through fileClicked and nothing
                // is created.
                if (dest.exists()) {
                    fragmentListener.fileClicked(dest.getPath());
                } else {
                    // The mkdirs result is ignored; a failure shows up as an IOException from
                    // createNewFile, as does an empty or folderless path, which has no parent.
                    if (dest.getParentFile() != null) {
                        dest.getParentFile().mkdirs();
                    }
                    try {
                        dest.createNewFile();
                    } catch (IOException e) {
                        fragmentListener.error(e.getMessage());
                        return;
                    }
                    fragmentListener.fileCreated(dest.getPath());
                }
            }
        });
        // Called last, so the first listing starts only after the button is wired.
        super.initActions();
    }
}
