package com.elratra.filechooser;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elratra.emailsecure.activities.UniversalFullScreenActivity;
import com.elratra.emailsecure.fragments.swiping.FragmentAddKeyManually;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;

import static com.elratra.TestSupport.idle;
import static com.elratra.TestSupport.start;
import static com.elratra.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file chooser as the app opens it: load mode hands the tapped file back to the fragment that
 * asked, save mode creates the named file.
 */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    private File folder;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        folder = Environment.getExternalStorageDirectory();
    }

    @Test
    public void loadModeReturnsTappedFileToAskingFragment() throws Exception {
        String key = "-----BEGIN PGP PUBLIC KEY BLOCK-----\nmQENBF\n-----END PGP PUBLIC KEY BLOCK-----";
        FileWriter writer = new FileWriter(new File(folder, "key.asc"));
        writer.write(key);
        writer.close();
        Activity asking = start(UniversalFullScreenActivity.class,
                new Intent().putExtra("FRAGMENT_CLASS_NAME", FragmentAddKeyManually.class.getName()));
        asking.findViewById(com.elratra.emailsecure.R.id.fragment_add_key_manually_from_file_bt).performClick();
        Intent chooserIntent = shadowOf(asking).getNextStartedActivityForResult().intent;

        FileChooserActivity chooser = open(chooserIntent);
        ListView list = (ListView) chooser.findViewById(R.id.files_list_lv);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("key.asc".equals(((TextView) row.findViewById(R.id.file_list_item_filename_tv)).getText().toString())) {
                row.performClick();
            }
        }

        assertTrue(chooser.isFinishing());
        ShadowActivity shadowChooser = shadowOf(chooser);
        shadowOf(asking).receiveResult(chooserIntent, shadowChooser.getResultCode(), shadowChooser.getResultIntent());
        idle();
        assertEquals(key, ((EditText) asking.findViewById(com.elratra.emailsecure.R.id.fragment_add_key_manually_key_field_et)).getText().toString());
    }

    @Test
    public void saveModeCreatesNamedFile() throws Exception {
        FileChooserActivity chooser = open(new Intent(RuntimeEnvironment.getApplication(), FileChooserActivity.class)
                .putExtra(FileChooserActivity.MODE, FileChooserActivity.SAVE_FILE_FRAGMENT)
                .putExtra(FileChooserActivity.FILE_NAME, "public.txt"));
        chooser.findViewById(R.id.save_file_fragment_bt).performClick();

        File file = new File(folder, "public.txt");
        assertTrue(file.isFile());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(FileChooserActivity.FILE_CREATED, result.getStringExtra(FileChooserActivity.ACTION));
        assertEquals(file.getPath(), result.getStringExtra(FileChooserActivity.ANSWER));

        // a cleared path has no folder to make, and creating it fails
        ((EditText) chooser.findViewById(R.id.save_file_fragment_header_et)).setText("");
        chooser.findViewById(R.id.save_file_fragment_bt).performClick();
        assertEquals(FileChooserActivity.ERROR_ACTION, shadowOf(chooser).getResultIntent().getStringExtra(FileChooserActivity.ACTION));
    }

    /** Opens the chooser and waits until its folder is listed on screen. */
    private FileChooserActivity open(Intent intent) throws Exception {
        FileChooserActivity chooser = start(FileChooserActivity.class, intent);
        waitFor(() -> {
            ListView list = (ListView) chooser.findViewById(R.id.files_list_lv);
            return list != null && list.getCount() > 0 && list.getChildCount() == list.getCount();
        });
        return chooser;
    }
}
