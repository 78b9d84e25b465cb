package com.elratra.emailsecure.fragments.swiping;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elratra.emailmodule.ConnectionManagerI;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.activities.BaseAppCompatActivity;
import com.elratra.emailsecure.activities.DialogActivity;
import com.elratra.emailsecure.activities.GlassActivity;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.database.PrefsManager;
import com.elratra.emailsecure.model.AppBean;
import com.elratra.emailsecure.model.Core;
import com.elratra.gpgmodule.GPGManagerI;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("rawtypes")
public abstract class BaseSwipingFragment extends Fragment {

    private static final String TAG = BaseSwipingFragment.class.getSimpleName();

    private Core core;
    private boolean alive;
    protected Handler handler;
    private Context appContext;
    protected int uniqueId;
    protected Class tag;
    protected BaseAppCompatActivity baseAppCompatActivity;
    protected HashMap<String, String> pgpPasswordsMap;
    protected PrefsManager prefsManager;
    protected DbHelper dbHelper;
    protected ConnectionManagerI connectionManagerI;
    protected GPGManagerI gpgManagerI;
    protected AppBean appBean;
    protected RelativeLayout header_template_left_rl, header_template_right_rl,header_template_aditional_rl;
    protected TextView header_template_tv;
    protected LinearLayout header_template_ll;

    protected LinearLayout progress_dialog_template_ll;
    protected TextView progress_dialog_template_tv;
    protected ProgressBar progress_dialog_template_progressBar;
    protected ImageView progress_dialog_template_iv;


    public BaseSwipingFragment() {
        super();
    }

    /**
     * Sets mail parameters
     *
     * @param appBean
     */
    public void setAppBean(AppBean appBean) {
        this.appBean = appBean;
    }

    /**
     *
     * Gets fistly Activity, in which this Fragment is located now, else gets
     * that Activity, in which this Fragment was created (can be <b>null<b/>
     * when onCreate() return value).
     *
     * @return that Activity, that this Fragment located
     */
    public BaseAppCompatActivity getCurrentActivity() {
        // Prefers the activity Core reports as current and falls back to getActivity(); the result
        // can be null when neither is available.
        BaseAppCompatActivity activity;

        if (core != null) {
            activity = core.getCurrentActivity();

            if (activity == null) {
                activity = (BaseAppCompatActivity) getActivity();
            }
        } else {
            activity = (BaseAppCompatActivity) getActivity();
        }

        return activity;
    }

    /**
     * Hides soft keyboard in case of this is open
     */
    public void hideSoftKeyboard(Activity activity) {

        try {
            // The input service comes from getActivity() while focus comes from the argument;
            // either being null ends in the catch and is only logged.
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // check if no view has focus:
            View v = activity.getCurrentFocus();
            // With no focused view there is no window token, so there is nothing to hide.
            if (v != null) {
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }

    }

    /**
     * @return application context
     */
    public Context getAppContext() {
        return appContext;
    }

    /**
     * Sets hash map with passwords for each pgp account
     *
     * @param pgpPasswordsMap hash map of passwords
     */
    public void setPgpPasswordsMap(HashMap<String, String> pgpPasswordsMap) {
        this.pgpPasswordsMap = pgpPasswordsMap;
    }

    /**
     * @return connection Manager interface for this class
     */
    public ConnectionManagerI getConnectionManagerI() {
        return connectionManagerI;
    }

    /**
     * Sets connection manager interface for this class (where connection goes to mail server)
     *
     * @param connectionManagerI connection manager interface
     */
    public void setConnectionManagerI(ConnectionManagerI connectionManagerI) {
        this.connectionManagerI = connectionManagerI;
    }

    /**
     * @return true until this fragment is destroyed
     */
    public boolean isAlive() {
        return alive;
    }

    /**
     * Sets Preferences Manager for application
     *
     * @param prefsManager preferences Manager, which should write data to SharedPreferences
     */
    public void setPrefsManager(PrefsManager prefsManager) {
        this.prefsManager = prefsManager;
    }

    /**
     * Sets crypto manager for encryption actions
     *
     * @param gpgManagerI crypto manager
     */
    public void setGpgManagerI(GPGManagerI gpgManagerI) {
        this.gpgManagerI = gpgManagerI;
    }

    /**
     * @return unique id for this fragment.
     */
    public int getUniqueId() {
        return uniqueId;
    }

    /**
     * @param uniqueId sets unique id for this fragment.
     */
    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * set database helper
     *
     * @param dbHelper database helper
     */
    public void setDbHelper(DbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runtime class of the concrete subclass, not this abstract base.
        tag = getClass();
        // Assumes the application object is a Core; any other Application makes this cast throw.
        core = (Core) getActivity().getApplicationContext();
        appContext = core;
        handler = new Handler();
        // Registers this fragment with Core; alive is set true only after registration.
        core.addToSwipingFragmentsMap(this);
        alive = true;
        baseAppCompatActivity = (BaseAppCompatActivity) getActivity();
        // Fields are set before super.onCreate, so they are ready for any callback that it
        // triggers.
        super.onCreate(savedInstanceState);
    }


    /**
     * Interface to show pop up view
     */
    protected interface PopupShower {
        /**
         * @param popupLayout layout which was showed
         * @param popupWindow popup window on which was setted layout
         */
        public void success(View popupLayout, PopupWindow popupWindow);
    }


    /**
     * Binds the shared header views, sets their visibility and click handlers, and always hides
     * the additional button; a missing view is logged rather than thrown.
     */
    protected void initHeader(View view, int leftButtonVisibility,
                              int headerTextVisibility, int rightButtonVisibility,
                              String headerText) {
        try {
            header_template_ll = (LinearLayout) view
                    .findViewById(R.id.header_template_ll);
            header_template_left_rl = (RelativeLayout) view
                    .findViewById(R.id.header_template_left_rl);
            header_template_right_rl = (RelativeLayout) view
                    .findViewById(R.id.header_template_right_rl);
            header_template_aditional_rl = (RelativeLayout) view
                    .findViewById(R.id.header_template_aditional_rl);
            header_template_tv = (TextView) view
                    .findViewById(R.id.header_template_tv);
            header_template_tv.setText(headerText);
            header_template_left_rl.setVisibility(leftButtonVisibility);
            header_template_left_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    headerLeftButtonClicked();
                }
            });
            header_template_right_rl.setVisibility(rightButtonVisibility);
            header_template_right_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    headerRightButtonClicked(v);
                }
            });

            // The additional header button always starts hidden, whatever the arguments say.
            header_template_aditional_rl.setVisibility(View.GONE);

            header_template_ll.setVisibility(headerTextVisibility);
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
    }

    /**
     * Returns all listeners, which located inside Core class
     * by {@code Class listener} parameter
     *
     * @param listener class of listener
     * @return ArrayList of Objects, which can be 0 or more objects, that implements this listener;
     * but returns whatever type of Object must be checked before using
     */
    protected <T> ArrayList<T> getListenerByClass(Class<T> listener) {
        // Any failure in the Core lookup gives an empty list, so callers can iterate without a
        // null check.
        ArrayList list;

        try {
            list = core.getListenerByClass(listener);
        } catch (Exception e) {
            list = new ArrayList();
        }

        return list;
    }

    /**
     * Method called, when was clicked left button on application header
     */
    public void headerLeftButtonClicked() {
        // Default left-button action closes the hosting activity; subclasses may override.
        try {
            getActivity().finish();
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
    }

    /**
     * Method called, when was clicked right button on application header
     *
     * @param v - View, from what this button is
     */
    protected void headerRightButtonClicked(View v) {

    }

    /**
     * Recreates fragment: replaces old
     * fragment with new instance of this same fragment; with old arguments.
     */
    @SuppressWarnings("unchecked")
    protected void recreateFragment() throws Exception {
        BaseAppCompatActivity baseAppCompatActivity = (BaseAppCompatActivity) getActivity();
        // Reloads the runtime class by name so the new instance has the same concrete type; it
        // needs a public no-arg constructor or getConstructor throws.
        Class clazz = Class.forName(getClass().getName());
        Constructor ctor = clazz.getConstructor();
        BaseSwipingFragment baseFragment = (BaseSwipingFragment) ctor.newInstance();

        // The same arguments Bundle is handed to the new instance.
        Bundle bundle = getArguments();
        baseFragment.setArguments(bundle);

        // Replaces inside this fragment's parent container, so getView() must be non-null and
        // attached.
        baseAppCompatActivity.fragmentsReplacer(((ViewGroup) getView()
                .getParent()).getId(), baseFragment);
    }

    /**
     * Shows popup on UI Thread next to the given view.
     *
     * @param button      for this this popup window appears
     * @param resource    parameter, which stands for layout, that will be shown in pop up window
     * @param popupShower receives the shown layout and popup window
     */
    @SuppressWarnings("deprecation")
    protected void showPopup(final View button, final int resource,
                             final PopupShower popupShower) {

        // Posted through the handler so views and the window are touched on the thread that
        // created the handler in onCreate.
        handler.post(new Runnable() {

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void run() {

                int[] location = new int[2];
                // Get the x, y location and store it in the location[] array
                // location[0] = x, location[1] = y.
                button.getLocationOnScreen(location);
                // Initialize the Point with x, and y positions
                Point point = new Point(); // 'point' is the anchor to show the
                // pop-up.
                point.x = location[0];
                // The popup is anchored at the button's absolute screen coordinates, not relative
                // to its parent.
                point.y = location[1];
                Context context = getActivity();
                // Create layout inflator object to inflate pop up window layout
                LayoutInflater layoutInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflate pop up window layout
                @SuppressLint("InflateParams")
                View layout = layoutInflater.inflate(resource, null);
                // Create a popup window
                PopupWindow popupWindow = new PopupWindow(context);
                popupWindow.setContentView(layout);
                // Set height and width for pop up window
                popupWindow
                        .setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
                popupWindow
                        .setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                // Inflated view can be focusable.
                popupWindow.setFocusable(true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(
                        Color.WHITE));
                float density = getCurrentActivity().getResources()
                        .getDisplayMetrics().density;
                // 20dp converted to pixels, e.g. density 2.0 gives an elevation of 40.
                int elevation =
                        (int) (density * 20.0F);
                // setElevation exists only from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    popupWindow.setElevation(elevation);
                }
                // Offsets are raw pixels, not scaled by density, so the gap in dp differs across
                // screens.
                int OFFSET_X = -20;
                int OFFSET_Y = 50;
                // Displaying the popup at the specified location, + offsets.
                popupWindow.showAtLocation(layout, Gravity.NO_GRAVITY,
                        point.x + OFFSET_X, point.y
                                + OFFSET_Y);

                // The callback runs only after the popup is shown, so it can fill views or dismiss
                // the window.
                popupShower.success(layout, popupWindow);

            }

        });
    }


    /**
     * Must run before any progress method, since they dereference these fields; the overlay starts
     * hidden.
     */
    protected void initProgressDialog(View view) {
        progress_dialog_template_ll = (LinearLayout) view
                .findViewById(R.id.progress_dialog_template_ll);
        progress_dialog_template_ll.setVisibility(View.GONE);
        progress_dialog_template_tv = (TextView) view
                .findViewById(R.id.progress_dialog_template_tv);
        progress_dialog_template_progressBar = (ProgressBar) view
                .findViewById(R.id.progress_dialog_template_progressBar);
        progress_dialog_template_iv = (ImageView) view
                .findViewById(R.id.progress_dialog_template_iv);
    }

    /**
     * A null message shows the spinner with the default text; a non-null message is shown as a
     * warning dialog and the overlay is hidden instead of showing progress.
     */
    protected void progressDialogShow(boolean glass, final String message) {

        if (glass) {
            // The glass activity is started before the overlay is updated; both are posted, so
            // they run in posting order.
            startGlassActivity();
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    hideSoftKeyboard(getActivity());
                } catch (Exception e) {
                    Core.writeLogError(TAG, e);
                }
                if (message == null) {
                    progress_dialog_template_tv
                            .setText(getCurrentActivity().getResources()
                                    .getString(R.string.please_wait));
                    progressDialogVisibility(View.VISIBLE);
                    progressDialogBarVisibility(View.VISIBLE);
                    progressDialogIconVisibility(View.GONE);
                } else {
                    showErrorDialog(getCurrentActivity().getResources()
                            .getString(R.string.warning), message);
                    // Hiding also finishes any glass activity started above.
                    progressDialogHide();
                }
            }
        });

    }

    /**
     * The dialog is built at once but shown through the handler, and only while the fragment is
     * alive, so a destroyed fragment never opens it.
     */
    private void showErrorDialog(String title, String message) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(
                getCurrentActivity());
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(getCurrentActivity().getResources()
                        .getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    // Empty listener: the close button only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

        handler.post(new Runnable() {
            public void run() {
                if (isAlive()) {
                    try {
                        alert.show();
                    } catch (Exception e) {
                        Core.writeLogError(TAG, e);
                    }
                }

            }
        });
    }

    private void startGlassActivity() {

        handler.post(new Runnable() {

            @Override
            public void run() {
                startActivity(new Intent(getActivity(), GlassActivity.class));
            }
        });

    }

    /**
     * hides progress dialog
     */
    protected void progressDialogHide() {

        progressDialogVisibility(View.GONE);
        stopGlassActivity();
    }

    /**
     * Finishes whichever GlassActivity instance Core has registered; does nothing if none is
     * found.
     */
    private void stopGlassActivity() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                Activity activity = core.getActivitiesMap().get(
                        GlassActivity.class);
                if (activity != null) {
                    activity.finish();
                }
            }
        });

    }

    /**
     * These visibility helpers post to the handler, so they are safe to call from background
     * threads.
     */
    private void progressDialogVisibility(final int visibility) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                progress_dialog_template_ll.setVisibility(visibility);

            }
        });

    }

    private void progressDialogIconVisibility(final int visibility) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                progress_dialog_template_iv.setVisibility(visibility);

            }
        });

    }

    private void progressDialogBarVisibility(final int visibility) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                progress_dialog_template_progressBar.setVisibility(visibility);

            }
        });

    }

    /**
     * Shows an error dialog and hides progress; used for validation failures as well.
     */
    protected void progressDialogWriteError(String error) {
        showErrorDialog(getCurrentActivity().getResources().getString(
                R.string.error), error);
        progressDialogHide();
    }

    /**
     * shows toast with some message
     *
     * @param str - message to show
     */
    protected void showToast(final String str) {
        // Any visible progress is cleared before the toast appears.
        progressDialogHide();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getActivity(), str, Toast.LENGTH_LONG)
                            .show();
                } catch (Exception e) {
                    Core.writeLogError(TAG, e);
                }

            }
        });
    }

    /**
     * shows dialog with some massage
     *
     * @param message message to show
     */
    protected void showMessage(String message) {
        showErrorDialog(
                getCurrentActivity().getResources().getString(R.string.warning),
                message);
    }

    /**
     * Starts file chooser
     *
     * @param fileName file name passed to the file chooser
     */
    protected void startFileChooser(String fileName) {
        ((BaseAppCompatActivity) getActivity()).startFileChooser(this,
                fileName);
    }

    /**
     * this method gets string with path to file, that was created by user
     *
     * @param fileName path to file, that was created by user
     */
    public void createdFile(String fileName) {

    }

    /**
     * this method gets string with path to file, that was choosed by user
     *
     * @param fileName path to file, that was choosed by user
     */
    public void chosedFile(String fileName) {

    }

    /**
     * this method gets exception, that was thrown by file chooser
     *
     * @param ex exception thrown by file chooser
     */
    public void fileChooserException(Exception ex) {
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cleared before super so posted dialogs see the fragment as dead.
        alive = false;
        super.onDestroy();
    }

    /**
     * Method called, when back button on phone will be clicked
     */
    public void onBackPressed() {
        // Default back handling closes the whole activity.
        getActivity().finish();
    }

    /**
     * After click on some switcher this switcher will be disabled on 2 seconds
     * for not fast repeating click on switcher.
     *
     * @param view for this view does not allow repeat click
     */
    protected void pauseBetweenClick(final View view) {

        // The view is disabled for two seconds on a throwaway thread; re-enabling is posted back
        // through the handler.
        enablingSwitcher(view, false);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // An interrupt cuts the wait short, but the view is still re-enabled.
                    TimeUnit.SECONDS.sleep(2);
                } catch (InterruptedException e) {
                    Core.writeLogError(TAG, e);
                }
                enablingSwitcher(view, true);
            }
        }).start();

    }

    /**
     * enables/disables views
     *
     * @param view    - view to enable/disable
     * @param enabled if true - view will be enabled
     */
    protected void enablingSwitcher(final View view, final boolean enabled) {

        handler.post(new Runnable() {
            public void run() {
                try {
                    view.setEnabled(enabled);
                } catch (Exception e) {
                    Core.writeLogError(TAG, e);
                }
            }
        });

    }

    /**
     * Launches fragment to ask pgp password
     *
     * @param accountId such accounts for whose was entered wrong password
     */
    protected void launchAskPassword(final String accountId) {

        // DialogActivity loads the fragment named in FRAGMENT_CLASS_NAME and gets accountId under
        // the key given by STRING_DATA_KEY.
        handler.post(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(getCurrentActivity(), DialogActivity.class);
                intent.putExtra("FRAGMENT_CLASS_NAME", FragmentAskPgpPassword.class.getName());
                intent.putExtra("STRING_DATA", accountId);
                intent.putExtra("STRING_DATA_KEY", "ACCOUNT_ID");
                getCurrentActivity().startActivity(intent);
            }
        });
    }

}
