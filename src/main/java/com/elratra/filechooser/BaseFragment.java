/*
 * Abstract fragment that lists one directory for a file chooser. It reads the folder on a
 * background thread, sorts the entries, then swaps them into the list adapter on the main thread
 * through a Handler. A subclass's onCreateView must call initFields, which builds the adapter and
 * starts the first listing from the PATH argument or the external storage root. Tapping a folder
 * lists that folder, and tapping a file reports it to the hosting activity, which must implement
 * FragmentListener. Subclasses hook in through putFilename, newPath and the header button
 * callbacks.
 */
package com.elratra.filechooser;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public abstract class BaseFragment extends Fragment {

    public static final String PATH = "PATH";
    public static final String FILE_NAME = "FILE_NAME";
    private static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * Taken from the hosting activity in onCreate; the cast throws if that activity is not a
     * FragmentListener.
     */
    protected FragmentListener fragmentListener;
    /**
     * Last path requested, kept so folderSelected() can retry it after storage permission is
     * granted.
     */
    protected String currentPath;
    protected ListView load_file_fragment_lv;
    protected ImageView header_template_left_iv;
    protected ImageView header_template_right_iv;
    protected AttachmentAdapter attachmentAdapter;
    /**
     * Backing list shared with the adapter; it is replaced only inside a Runnable posted to the
     * main-thread handler.
     */
    protected LinkedList<FileListItem> fileListItems;
    protected Handler handler;
    protected Class tag;

    protected ImageView file_chooser_progress_dialog_template_iv;
    protected TextView file_chooser_progress_dialog_template_tv;
    protected LinearLayout file_chooser_progress_dialog_template_ll;
    protected ProgressBar file_chooser_progress_dialog_template_progressBar;

    /**
     * Picks the unit by the integer base-1024 logarithm, e.g. 1536 gives log10(1536)/log10(1024) ≈
     * 1.06, so group 1, and 1536/1024 = 1.5, giving "1.5 kB". Zero or negative sizes return "0"
     * with no unit, which also keeps log10 away from zero.
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        tag = getClass();
        handler = new Handler();
        fragmentListener = (FragmentListener) getActivity();
        super.onCreate(savedInstanceState);
    }

    protected void initFields(final View view) {
        // Must be created before the adapter, whose constructor passes this list to ArrayAdapter.
        fileListItems = new LinkedList<>();
        load_file_fragment_lv = (ListView) view.findViewById(R.id.files_list_lv);
        attachmentAdapter = new AttachmentAdapter(getActivity(), R.layout.file_list_item);
        initProgressDialog(view);
        // Runs last because it sets the adapter on the list view and starts the listing.
        initActions();
    }

    protected void initActions() {
        load_file_fragment_lv.setAdapter(attachmentAdapter);

        // The external storage root is the default; a non-null PATH argument replaces it.
        String path = Environment.getExternalStorageDirectory().toString();
        if (getArguments() != null) {
            String tempPath = getArguments().getString(PATH);
            if (tempPath != null) {
                path = tempPath;
            }
            String fileName = getArguments().getString(FILE_NAME);
            if (fileName != null) {
                // Handled before the listing starts, so a subclass already holds the name when
                // newPath fires.
                putFilename(fileName);
            }
        }
        folderSelected(path);
    }

    protected void putFilename(String fileName) {
    }

    /**
     * Entry point for the hosting activity to repeat the listing of currentPath once permission is
     * granted.
     */
    public void folderSelected() {
        folderSelected(currentPath);
    }

    /**
     * currentPath is stored first so a retry after a permission request lists this same folder. On
     * Android M and above with write permission denied, this only requests the permission and
     * lists nothing.
     */
    private void folderSelected(final String path) {
        currentPath = path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, FileChooserActivity.PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            } else {
                // The file system is read off the main thread; any failure is logged and shown in
                // the progress panel.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            createList(path);
                        } catch (Exception e) {
                            CoreFileChooser.writeLogError(TAG, e);
                            progressDialogWriteError(e.getMessage());
                        }
                    }
                }).start();
            }
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        createList(path);
                    } catch (Exception e) {
                        CoreFileChooser.writeLogError(TAG, e);
                        progressDialogWriteError(e.getMessage());
                    }
                }
            }).start();
        }
    }

    /**
     * Builds the sorted entries for path into a temporary list, then publishes them on the main
     * thread.
     */
    private void createList(final String path) throws Exception {
        final File f = new File(path);
        File[] files = f.listFiles();

        // If listing /storage/emulated returns null, the listing starts again from the file system
        // root.
        if (files == null && "/storage/emulated".equals(path)) {
            createList("/");
        } else {
            final LinkedList<FileListItem> tempFileListItems = new LinkedList<FileListItem>();
            // At "/" getParentFile() returns null, so the probe below throws, the exception is
            // logged, and the root gets no ".." entry.
            try {
                // Only add the ".." entry when the parent directory exists and is readable
                f.getParentFile().list();
                FileListItem fileListItem = new FileListItem();
                fileListItem.setName("..");
                fileListItem.setFilesize("");
                fileListItem.setParentDirButton(true);
                fileListItem.setPath(f.getParentFile().getPath());
                tempFileListItems.add(fileListItem);

            } catch (Exception e) {
                CoreFileChooser.writeLogError(TAG, e);
            }

            // files is null when the path is not a readable directory; the resulting exception goes
            // to the caller's catch and is shown as an error.
            for (int i = 0; i < files.length; i++) {
                FileListItem fileListItem = new FileListItem();
                fileListItem.setName(files[i].getName());
                fileListItem.setPath(files[i].getPath());
                // Only files get a size text and the file flag; directories get an empty size.
                if (files[i].isFile()) {
                    fileListItem.setFile(true);
                    fileListItem.setFilesize(readableFileSize(files[i].length()));
                } else {
                    fileListItem.setFilesize("");
                }

                tempFileListItems.add(fileListItem);
            }
            // Orders ".." first, then folders before files, then names without regard to case;
            // e.g. [b.txt, Docs, .., a.txt] becomes [.., Docs, a.txt, b.txt].
            Collections.sort(tempFileListItems, new Comparator<FileListItem>() {
                @Override
                public int compare(FileListItem o1, FileListItem o2) {
                    int i = 1;
                    if (o1.isParentDirButton() || !o2.isParentDirButton()) {
                        if (o1.isParentDirButton() && !o2.isParentDirButton()) {
                            i = -1;
                        } else if (o1.isFile() && !o2.isFile()) {
                            i = 1;
                        } else if (!o1.isFile() && o2.isFile()) {
                            i = -1;
                        } else {
                            i = o1.getName().compareToIgnoreCase(o2.getName());
                        }
                    }
                    return i;
                }
            });

            // Swapping the prepared list in on the main thread means the adapter's list never
            // changes while it is built off-thread; the view scrolls to the top, the panel hides
            // and subclasses learn the new path.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fileListItems.clear();
                    fileListItems.addAll(tempFileListItems);
                    attachmentAdapter.notifyDataSetChanged();
                    load_file_fragment_lv.setSelection(0);
                    progressDialogHide();
                    newPath(path);
                }
            });
        }
    }

    /**
     * Hook called on the main thread after each successful listing; no-op here.
     */
    protected void newPath(String path) {
    }

    /**
     * Finds the header views, sets their text and visibility and sends clicks to the overridable
     * callbacks. Any failure is logged, which can leave the header fields null.
     */
    protected void initHeader(View view, int leftButtonVisibility, int headerTextVisibility, int rightButtonVisibility, String headerText) {
        try {
            header_template_left_iv = (ImageView) view.findViewById(R.id.file_chooser_header_template_left_iv);
            header_template_right_iv = (ImageView) view.findViewById(R.id.file_chooser_header_template_right_iv);
            TextView header_template_tv = (TextView) view.findViewById(R.id.file_chooser_header_template_tv);
            header_template_tv.setText(headerText);

            header_template_left_iv.setVisibility(leftButtonVisibility);
            header_template_left_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    headerLeftButtonClicked();
                }
            });

            header_template_right_iv.setVisibility(rightButtonVisibility);
            header_template_right_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    headerRightButtonClicked(v);
                }
            });

            header_template_tv.setVisibility(headerTextVisibility);

        } catch (Exception e) {
            CoreFileChooser.writeLogError(TAG, e);
        }
    }

    /**
     * The default left button closes the hosting activity.
     */
    protected void headerLeftButtonClicked() {
        try {
            getActivity().finish();
        } catch (Exception e) {
            CoreFileChooser.writeLogError(TAG, e);
        }
    }

    protected void headerRightButtonClicked(View view) {
    }

    protected void initProgressDialog(View view) {
        file_chooser_progress_dialog_template_ll = (LinearLayout) view.findViewById(R.id.file_chooser_progress_dialog_template_ll);
        file_chooser_progress_dialog_template_ll.setVisibility(View.GONE);
        file_chooser_progress_dialog_template_tv = (TextView) view.findViewById(R.id.file_chooser_progress_dialog_template_tv);
        file_chooser_progress_dialog_template_progressBar = (ProgressBar) view.findViewById(R.id.file_chooser_progress_dialog_template_progressBar);
        file_chooser_progress_dialog_template_iv = (ImageView) view.findViewById(R.id.file_chooser_progress_dialog_template_iv);
    }

    /**
     * A null message falls back to the please_wait string. The text change and each visibility
     * change are posted to the handler, so they apply in order on the main thread.
     */
    protected void progressDialogShow(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (message == null) {
                    file_chooser_progress_dialog_template_tv.setText(getResources().getString(R.string.please_wait));
                } else {
                    file_chooser_progress_dialog_template_tv.setText(message);
                }
                progressDialogVisibility(View.VISIBLE);
                progressDialogBarVisibility(View.VISIBLE);
                progressDialogIconVisibility(View.GONE);
            }
        });
    }

    /**
     * Posted through the handler, so the background listing thread can call it.
     */
    protected void progressDialogHide() {
        progressDialogVisibility(View.GONE);
    }

    private void progressDialogVisibility(final int visibility) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                file_chooser_progress_dialog_template_ll.setVisibility(visibility);
            }
        });
    }

    private void progressDialogIconVisibility(final int visibility) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                file_chooser_progress_dialog_template_iv.setVisibility(visibility);
            }
        });
    }

    private void progressDialogBarVisibility(final int visibility) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                file_chooser_progress_dialog_template_progressBar.setVisibility(visibility);
            }
        });
    }

    /**
     * Switches the panel to its error state: the bar is hidden while keeping its space, and the
     * icon and message are shown. Each step is posted, so the listing thread can call this.
     */
    protected void progressDialogWriteError(final String message) {
        progressDialogBarVisibility(View.INVISIBLE);
        progressDialogVisibility(View.VISIBLE);
        progressDialogIconVisibility(View.VISIBLE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                file_chooser_progress_dialog_template_tv.setText(message);
            }
        });
    }

    /**
     * Adapter over fileListItems; getCount reads the field directly, so it always reflects the
     * current list.
     */
    class AttachmentAdapter extends ArrayAdapter<FileListItem> {
        private Context context;
        private int resource;

        public AttachmentAdapter(Context context, int resource) {
            super(context, resource, fileListItems);
            this.resource = resource;
            this.context = context;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return fileListItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // A new row is inflated on every call; convertView is never reused.
            final View view = layoutInflater.inflate(resource, null);
            RelativeLayout file_list_item_rl;
            TextView file_list_item_filename_tv;
            TextView file_list_item_filesize_tv;
            ImageView iconView;
            final FileListItem fileListItem = fileListItems.get(position);
            file_list_item_filename_tv = (TextView) view.findViewById(R.id.file_list_item_filename_tv);
            file_list_item_filesize_tv = (TextView) view.findViewById(R.id.file_list_item_filesize_tv);
            iconView = (ImageView) view.findViewById(R.id.file_list_item_iv);
            file_list_item_rl = (RelativeLayout) view.findViewById(R.id.file_list_item_rl);

            file_list_item_filename_tv.setText(fileListItem.getName());
            file_list_item_filesize_tv.setText(fileListItem.getFilesize());

            // The ".." row keeps whatever icon the row layout defines.
            if (!fileListItem.isParentDirButton()) {
                if (fileListItem.isFile()) {
                    iconView.setImageResource(R.drawable.file_manager_file);
                } else {
                    iconView.setImageResource(R.drawable.file_manager_folder_icon);
                }
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Files go to the host activity; folders, including "..", are listed in place.
                    if (fileListItem.isFile()) {
                        fragmentListener.fileClicked(fileListItem.getPath());
                    } else {
                        folderSelected(fileListItem.getPath());
                    }
                }
            });
            return view;
        }
    }

}
