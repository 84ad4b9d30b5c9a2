/*
 * Shows a baby's height and weight history in three action-bar tabs (height graph, weight graph,
 * history list) and edits it through a dialog. Rows come from the measurement table, filtered by
 * the baby index held in shared preferences. setHistory loads them newest first into mHistory,
 * which the tab fragments read and the dialog handlers change in place. Each add, edit or delete
 * is written to the database first; then mHistory is patched, resorted with NewestFirstComparator,
 * and the visible tab is redrawn. Editing relies on mPosition pointing at the chosen entry before
 * dialog 186 is shown.
 */
package org.galnelia.daneko;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class GraphActivity extends ActionBarActivity {

    /**
     * Creates its fragment on the first selection and afterwards only attaches or detaches it, so
     * each tab keeps one fragment instance while the listener lives.
     */
    private class TabListener<T extends Fragment> implements ActionBar.TabListener {
        private final Activity  mActivity;
        private final String    mTag;
        private final Class<T>  mClass;
        private Fragment        mFragment;

        public TabListener(Activity activity, String tag, Class<T> clz) {
            mActivity = activity;
            mTag      = tag;
            mClass    = clz;
            // A fragment that the fragment manager restored with a re-created activity is
            // removed, so that selecting the tab adds one fresh fragment with the history.
            Fragment restored = getSupportFragmentManager().findFragmentByTag(tag);
            if (restored != null)
                getSupportFragmentManager().beginTransaction().remove(restored).commit();
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            Logger.v("--- BEGIN TabListener#onoTabselected ---  tab=" + mClass.getName());
            // On first selection the fragment is built and added to the container that onCreate
            // chose for this API level. The history is then reloaded from the database so mHistory
            // is filled for the new fragment.
            if (mFragment == null) {
                mFragment = Fragment.instantiate(mActivity, mClass.getName());
                if (Build.VERSION.SDK_INT < 11) {
                    ft.add(R.id.graph_main, mFragment, mTag);
                } else {
                    ft.add(android.R.id.content, mFragment, mTag);
                }
                setHistory();
            } else {
                // Later selections reuse the detached fragment without reloading mHistory, so
                // changes made through the dialogs are kept.
                ft.attach(mFragment);
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            Logger.v("--- BEGIN TabListener#onTabUnselected ---  tab=" + tab.getText());
            if (mFragment != null) {
                ft.detach(mFragment);
                mFragment.getView().setVisibility(View.GONE);
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

    /**
     * Orders measurements by date, descending, the same order that setHistory's query returns. For
     * example, with dates 100 and 200, compare(100, 200) gives 1, so 200 sorts first. Equal dates
     * give 0, and Collections.sort is stable, so such entries keep their relative order.
     */
    public static class NewestFirstComparator implements Comparator<Measurement>, Serializable {
        private static final long serialVersionUID = -3017143510382823607L;

        @Override
        public int compare(Measurement arg0, Measurement arg1) {
            return (arg0.getDate() == arg1.getDate()) ? 0
                                                      : ((arg0.getDate() < arg1.getDate()) ? 1
                                                                                           : -1);
        }
    }

    /**
     * Pixel size of the fragment container, taken in onWindowFocusChanged. Both width and height
     * stay 0 until that first measurement.
     */
    public  int                      height;
    /**
     * Shared with the tab fragments and cleared and refilled in place rather than reassigned. Its
     * order is kept newest first by setHistory and by each resort after a dialog change.
     */
    public  List<Measurement>        mHistory   = new ArrayList<Measurement>();
    /**
     * Index into mHistory of the entry that edit dialog 186 and its delete button act on. It must
     * be a valid index whenever that dialog is shown or prepared.
     */
    public  int                      mPosition;
    public  int                      width;

    /**
     * Hides the soft keyboard whenever focus on the attached view changes, whether focus is gained
     * or lost. It is attached to the dialog buttons.
     */
    private View.OnFocusChangeListener focusChangeListener =
                                         new View.OnFocusChangeListener() {
                                             @Override
                                             public void onFocusChange(View view, boolean hasFocus) {
                                                 InputMethodManager imm =
                                                     (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                                 imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                             }
                                         };

    /**
     * Returns the selected baby as a string for the SQL bind arguments. It gives "0" when the
     * preference has never been set.
     */
    private String getBabySelectedIndex() {
        return Integer.toString(getApplicationContext()
                                   .getSharedPreferences(SettingActivity.SHARED_PREFERENCES,
                                                         MODE_PRIVATE)
                                   .getInt("baby_selected_index", 0));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.v("--- BEGIN GraphActivity#onCreate ---");
        // The instanceof check keeps a re-created activity from installing a second handler over
        // the first.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandlerImpl)) {
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerImpl(this));
        }
        super.onCreate(savedInstanceState);

        // This lookup serves only the log line below. Levels outside 8 to 17 log the fallback text
        // instead of a name.
        SparseArray<String> apiLevel = new SparseArray<String>();
        apiLevel.put( 8, "FROYO"                  );
        apiLevel.put( 9, "GINGERBREAD"            );
        apiLevel.put(10, "GINGERBREAD_MR1"        );
        apiLevel.put(11, "HONEYCOMB"              );
        apiLevel.put(12, "HONEYCOMB_MR1"          );
        apiLevel.put(13, "HONEYCOMB_MR2"          );
        apiLevel.put(14, "ICE_CREAM_SANDWICH"     );
        apiLevel.put(15, "ICE_CREAM_SANDWICH_MR1" );
        apiLevel.put(16, "JELLY_BEAN"             );
        apiLevel.put(17, "JELLY_BEAN_MR1"         );
        String vcode = apiLevel.get(Build.VERSION.SDK_INT);
        Logger.v("  API Level " + Build.VERSION.SDK_INT + " (" + ((vcode != null) ? vcode : "unkown") + ")");

        // Below API 11 the graph_main layout provides the fragment container; from API 11 on, the
        // window's content view is used directly. TabListener and onWindowFocusChanged choose the
        // same container with the same test.
        if (Build.VERSION.SDK_INT < 11) {
            Logger.v("  content view=graph_main");
            setContentView(R.layout.graph_main);
        }

        ActionBar bar = getSupportActionBar();
        bar.setTitle(R.string.graph_title);
        bar.setSubtitle(Title.get(getApplicationContext()));
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setBackgroundDrawable(Title.getBackgroundDrawable(getApplicationContext()));

        // The order in which tabs are added fixes their positions: 0 height, 1 weight, 2 history.
        // onWindowFocusChanged and the add dialog's switch depend on these positions.
        bar.addTab(bar.newTab()
                      .setText(getString(R.string.graph_tab_height))
                      .setTabListener(new TabListener<GraphHeightFragment>(this,
                                                                           "Height",
                                                                           GraphHeightFragment.class)));
        bar.addTab(bar.newTab()
                      .setText(getString(R.string.graph_tab_weight))
                      .setTabListener(new TabListener<GraphWeightFragment>(this,
                                                                           "Weight",
                                                                           GraphWeightFragment.class)));
        bar.addTab(bar.newTab()
                      .setText(getString(R.string.graph_tab_history))
                      .setTabListener(new TabListener<HistoryFragment>(this,
                                                                       "History",
                                                                       HistoryFragment.class)));
    }

    /**
     * Replaces mHistory with the selected baby's rows, newest date first. A stored 0 stands for a
     * missing height or weight, because the dialogs save "0" for an empty field. An empty result
     * leaves mHistory empty, since isAfterLast is already true after moveToFirst. The cursor,
     * database and helper are all closed before returning.
     */
    private void setHistory() {
        SQLite         helper = new SQLite(this);
        SQLiteDatabase rd     = helper.getReadableDatabase();
        Cursor         c      = rd.rawQuery("select date, height, weight from measurement where id=? order by date desc",
                                            new String[] { getBabySelectedIndex() });
        c.moveToFirst();
        mHistory.clear();
        while (! c.isAfterLast()) {
            mHistory.add(new Measurement(c.getLong(0), c.getFloat(1), c.getFloat(2)));
            c.moveToNext();
        }
        c.close();
        rd.close();
        helper.close();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.v("--- BEGIN onWindowFocusChanged ---  ");
        // Nothing is measured on the history tab, position 2, because it shows a list rather than
        // a graph.
        if ((getSupportActionBar().getSelectedTab() != null)
                && (getSupportActionBar().getSelectedTab().getPosition() == 2)) {
            return;
        }
        ViewGroup vg;
        if (Build.VERSION.SDK_INT < 11) {
            vg = (ViewGroup)findViewById(R.id.graph_main);
        } else {
            vg = (ViewGroup)findViewById(android.R.id.content);
        }
        // GraphHeightFragment reads these sizes when it builds its view, and a graph already on
        // screen gets them here. gv is null when no graph view is present.
        width  = vg.getWidth();
        height = vg.getHeight();

        GraphView gv =(GraphView)findViewById(R.id.graph_height_weight);
        if (gv != null) {
            gv.setRect(width, height);
        }
        Logger.v("  " + width + "x" + height);
    }

    /**
     * Builds the dialog for id 186 (edit) or 286 (add) once. Later showDialog calls reuse the same
     * dialog and pass only through onPrepareDialog, which refreshes its fields. Any other id
     * returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Logger.v("--- BEGIN GraphActivity#onCreateDialog ---");
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.graph_dialog);
        ((TextView)dialog.findViewById(R.id.graph_dialog_unit_of_height)).setText(Unit.getHeight());
        ((TextView)dialog.findViewById(R.id.graph_dialog_unit_of_weight)).setText(Unit.getWeight());

        Button cancel = (Button)dialog.findViewById(R.id.graph_dialog_cancel);
        cancel.setOnFocusChangeListener(focusChangeListener);
        // A final copy of the dialog, so the anonymous listeners below can reach it.
        final Dialog dialog1 = dialog;
        cancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.cancel();
            }
        });

        Button change = (Button)dialog.findViewById(R.id.graph_dialog_change);
        // 186: edit an existing history entry
        if (id == 186) {
            // Fills the picker and fields from the entry at mPosition. A height or weight of 0 or
            // less is left blank, because 0 stands for not entered.
            Measurement m = mHistory.get(mPosition);
            Calendar    cal = Calendar.getInstance();
            cal.clear();
            cal.setTimeInMillis(m.getDate());
            DatePicker datepicker = (DatePicker)dialog.findViewById(R.id.graph_dialog_date);
            datepicker.init(cal.get(Calendar.YEAR),
                            cal.get(Calendar.MONTH),
                            cal.get(Calendar.DAY_OF_MONTH),
                            null);
            if (m.getHeight() > 0.0f) {
                ((TextView)dialog.findViewById(R.id.graph_dialog_height)).setText(Float.toString(m.getHeight()));
            }
            if (m.getWeight() > 0.0f) {
                ((TextView)dialog.findViewById(R.id.graph_dialog_weight)).setText(Float.toString(m.getWeight()));
            }
            change.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePicker datepicker = (DatePicker)dialog1.findViewById(R.id.graph_dialog_date);
                    Calendar cal = Calendar.getInstance();

                    // Calling clear() before setting year, month and day makes millis the picked
                    // day at 00:00:00.000 in the default time zone. Entries for the same day
                    // therefore match exactly by date.
                    cal.clear();
                    cal.set(Calendar.YEAR, datepicker.getYear());
                    cal.set(Calendar.MONTH, datepicker.getMonth());
                    cal.set(Calendar.DATE, datepicker.getDayOfMonth());
                    long    millis = cal.getTimeInMillis();

                    String  height = ((TextView)dialog1.findViewById(R.id.graph_dialog_height)).getText().toString();
                    String  weight = ((TextView)dialog1.findViewById(R.id.graph_dialog_weight)).getText().toString();

                    if ((height.length() == 0) && (weight.length() == 0)) {
                        Toast.makeText(getApplicationContext(), R.string.dialog_measurement_error_not_entered, Toast.LENGTH_LONG)
                             .show();
                        return;
                    }
                    // When only one field is empty it becomes "0", the value stored for a missing
                    // measurement. For example, height "" and weight "7.5" store height 0 and
                    // weight 7.5.
                    if (height.length() == 0) {
                        height = "0";
                    } else if (weight.length() == 0) {
                        weight = "0";
                    }
                    // validate returns -1 for unparsable text, and any negative number is also
                    // refused. For example, "-3" parses to -3.0 and shows the height error.
                    float   dh = validate(height);
                    if (dh < 0.0f) {
                        Toast.makeText(getApplicationContext(), R.string.dialog_measurement_error_height, Toast.LENGTH_LONG)
                             .show();
                        return;
                    }
                    float   dw = validate(weight);
                    if (dw < 0) {
                        Toast.makeText(getApplicationContext(), R.string.dialog_measurement_error_weight, Toast.LENGTH_LONG)
                             .show();
                        return;
                    }

                    SQLite         helper = new SQLite(getApplicationContext());
                    SQLiteDatabase wd     = helper.getWritableDatabase();
                    // The old row is deleted first. mHistory.remove(mPosition) runs while the
                    // arguments are built, so the edited entry is already out of the list before
                    // the date-conflict search below. If the date was not changed, the insert
                    // finds no existing row.
                    wd.execSQL("delete from measurement where id=? and date=?",
                               new Object[] { getBabySelectedIndex(), mHistory.remove(mPosition).getDate() });
                    // If the insert breaks a constraint because a row already exists for this baby
                    // and the new date, that row is overwritten with the new values. Its list
                    // entry is then dropped, so the list ends up with a single entry for that
                    // date.
                    try {
                        wd.execSQL("insert into measurement (id, date, height, weight) values (?, ?, ?, ?)",
                                    new Object[] { getBabySelectedIndex(), millis, height, weight });
                    } catch (SQLiteConstraintException e) {
                        wd.execSQL("update measurement set height=?, weight=? where id=? and date=?",
                                   new Object[] { height, weight, getBabySelectedIndex(), millis });
                        // drop the entry already recorded for that date
                        int i = 0;
                        for (; i < mHistory.size(); i++) {
                            if (mHistory.get(i).getDate() == millis) {
                                break;
                            }
                        }
                        // i equals the size when no entry has that date, and then nothing is
                        // removed.
                        if (i < mHistory.size()) mHistory.remove(i);
                    }
                    wd.close();
                    helper.close();
                    // The entry is added back with the validated numbers, and the resort puts it
                    // in its date position, which may differ from its old index.
                    mHistory.add(new Measurement(millis, dh, dw));
                    Collections.sort(mHistory, new NewestFirstComparator());
                    ((ListView)findViewById(R.id.graph_history)).invalidateViews();
                    dialog1.dismiss();
                }
            });
            // Deletes the database row for the entry at mPosition and removes that entry from
            // mHistory. The removed Measurement is kept for the log line.
            Button delete = (Button)dialog.findViewById(R.id.graph_dialog_delete);
            delete.setOnFocusChangeListener(focusChangeListener);
            delete.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SQLite         helper = new SQLite(getApplicationContext());
                    SQLiteDatabase wd     = helper.getWritableDatabase();
                    Measurement    m      = mHistory.remove(mPosition);
                    wd.execSQL("delete from measurement where id=? and date=?",
                               new Object[] { getBabySelectedIndex(), m.getDate() });
                    wd.close();
                    helper.close();
                    Logger.v(String.format("  Remove  position=%d date=%d height=%s weight=%s",
                                           mPosition,
                                           m.getDate(),
                                           m.getHeight(),
                                           m.getWeight()));
                    ((ListView)findViewById(R.id.graph_history)).invalidateViews();
                    dialog1.dismiss();
                }
            });
        // 286: add a new entry
        } else if (id == 286) {
            ((Button)dialog.findViewById(R.id.graph_dialog_delete)).setVisibility(View.GONE);
            // The picker starts on today. onPrepareDialog does not reset it, so a reused add
            // dialog opens on the last day chosen.
            Calendar cal = Calendar.getInstance();
            DatePicker datepicker = (DatePicker)dialog.findViewById(R.id.graph_dialog_date);
            datepicker.init(cal.get(Calendar.YEAR),
                            cal.get(Calendar.MONTH),
                            cal.get(Calendar.DAY_OF_MONTH),
                            null);
            TextView height = (TextView)dialog.findViewById(R.id.graph_dialog_height);
            // This listener only logs focus changes on the height field; it does not hide the
            // keyboard.
            height.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Logger.v("--- BEGIN onFocusChange ---  hasFocus=" + hasFocus);
                }
            });
            change.setText(R.string.graph_tab_history_dialog_add);
            change.setOnFocusChangeListener(focusChangeListener);
            change.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePicker datepicker = (DatePicker)dialog1.findViewById(R.id.graph_dialog_date);
                    Calendar cal = Calendar.getInstance();
                    cal.clear();
                    cal.set(Calendar.YEAR, datepicker.getYear());
                    cal.set(Calendar.MONTH, datepicker.getMonth());
                    cal.set(Calendar.DATE, datepicker.getDayOfMonth());
                    String  height = ((TextView)dialog1.findViewById(R.id.graph_dialog_height)).getText().toString();
                    String  weight = ((TextView)dialog1.findViewById(R.id.graph_dialog_weight)).getText().toString();
                    if ((height.length() == 0) && (weight.length() == 0)) {
                        Toast.makeText(getApplicationContext(), R.string.dialog_measurement_error_not_entered, Toast.LENGTH_LONG)
                             .show();
                        return;
                    }
                    if (height.length() == 0) {
                        height = "0";
                    } else if (weight.length() == 0) {
                        weight = "0";
                    }
                    // These are the same checks as in the edit handler. The text is parsed again
                    // when the entry is built below, and that parse cannot fail because validate
                    // has already accepted it.
                    if (validate(height) < 0.0f) {
                        Toast.makeText(getApplicationContext(), R.string.dialog_measurement_error_height, Toast.LENGTH_LONG)
                             .show();
                        return;
                    } else if (validate(weight) < 0.0f) {
                        Toast.makeText(getApplicationContext(), R.string.dialog_measurement_error_weight, Toast.LENGTH_LONG)
                             .show();
                        return;
                    }
                    SQLite         helper = new SQLite(getApplicationContext());
                    SQLiteDatabase wd     = helper.getWritableDatabase();
                    // An existing row for this baby and day is updated in place, and its list
                    // entry is removed so that the entry added below replaces it.
                    try {
                        wd.execSQL("insert into measurement (id, date, height, weight) values (?, ?, ?, ?)",
                                   new Object[] { getBabySelectedIndex(), cal.getTimeInMillis(), height, weight });
                    } catch (SQLiteConstraintException e) {
                        wd.execSQL("update measurement set height=?, weight=? where id=? and date=?",
                                   new Object[] { height, weight, getBabySelectedIndex(), cal.getTimeInMillis() });
                        // drop the entry already recorded for that date
                        for (Iterator<Measurement> i = mHistory.iterator(); i.hasNext(); ) {
                            if (i.next().getDate() == cal.getTimeInMillis()) {
                                i.remove();
                                break;
                            }
                        }
                    }
                    wd.close();
                    helper.close();
                    mHistory.add(new Measurement(cal.getTimeInMillis(),
                                                 Float.parseFloat(height),
                                                 Float.parseFloat(weight)));
                    Collections.sort(mHistory, new NewestFirstComparator());

                    GraphView gv = (GraphView)findViewById(R.id.graph_height_weight);
                    // Redraws the tab now showing: a graph labelled with that tab's unit, or the
                    // history list.
                    switch (getSupportActionBar().getSelectedTab().getPosition()) {
                        case 0:
                            gv.setMeasurement(mHistory, getString(Unit.getHeight()));
                            gv.invalidate();
                            break;
                        case 1:
                            gv.setMeasurement(mHistory, getString(Unit.getWeight()));
                            gv.invalidate();
                            break;
                        case 2:
                            ((ListView)findViewById(R.id.graph_history)).invalidateViews();
                            break;
                    }
                    dialog1.dismiss();
                }
            });
        } else {
            dialog = null;
        }
        return dialog;
    }

    /**
     * Runs before every showing of a cached dialog, because the reused dialog still holds the text
     * from last time. For an edit it reloads the fields from the current mPosition and blanks any
     * value of 0 or less. For an add it empties both fields.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        if (id == 186) {
            Measurement m = mHistory.get(mPosition);
            Calendar    cal = Calendar.getInstance();
            cal.clear();
            cal.setTimeInMillis(m.getDate());
            DatePicker datepicker = (DatePicker)dialog.findViewById(R.id.graph_dialog_date);
            datepicker.init(cal.get(Calendar.YEAR),
                            cal.get(Calendar.MONTH),
                            cal.get(Calendar.DAY_OF_MONTH),
                            null);
            if (m.getHeight() > 0.0f) {
                ((TextView)dialog.findViewById(R.id.graph_dialog_height)).setText(Float.toString(m.getHeight()));
            } else {
                ((TextView)dialog.findViewById(R.id.graph_dialog_height)).setText("");
            }
            if (m.getWeight() > 0.0f) {
                ((TextView)dialog.findViewById(R.id.graph_dialog_weight)).setText(Float.toString(m.getWeight()));
            } else {
                ((TextView)dialog.findViewById(R.id.graph_dialog_weight)).setText("");
            }
        } else if (id == 286) {
            ((EditText)dialog.findViewById(R.id.graph_dialog_height)).setText("");
            ((EditText)dialog.findViewById(R.id.graph_dialog_weight)).setText("");
        }
    }

    /**
     * Turns field text into a measurement. Empty text gives 0, unparsable text gives -1, and
     * anything else gives its parsed value, which may itself be negative. For example, "" gives 0,
     * "abc" gives -1 and "52.3" gives 52.3. Callers treat any negative result as invalid.
     */
    private float validate(String value) {
        float ret;

        if (value.length() == 0) {
            ret = 0.0f;
        } else {
            ret = -1.0f;
            try {
                ret = Float.parseFloat(value);
            } catch (NumberFormatException e) {
            }
        }
        return ret;
    }

    /**
     * Opens the add dialog, the same as the menu's add item.
     */
    public void onClickNew(View view) {
        showDialog(286);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.graph, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.graph_menu_add) {
            showDialog(286);
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every item is reported as handled, including ids this method does not check.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only mPosition is kept across re-creation; mHistory is not put in the bundle.
        outState.putInt("Position", mPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mPosition = savedInstanceState.getInt("Position");
        // The history is rebuilt from the database, because the bundle holds only the position.
        setHistory();
    }
}
