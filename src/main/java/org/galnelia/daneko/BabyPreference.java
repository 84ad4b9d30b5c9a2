package org.galnelia.daneko;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Calendar;
import java.util.Date;

/**
 * Edits one baby slot. Its key is baby_name_N; it stores baby_name_N (String),
 * baby_birthday_N (long, midnight of the day in milliseconds) and baby_sex_N (int, 0 boy, 1
 * girl).
 */
public class BabyPreference extends DialogPreference {
    private EditText mName;
    private DatePicker mBirthday;
    private RadioGroup mSex;

    public BabyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String key(String name) {
        return getKey().replace("baby_name", name);
    }

    @Override
    protected View onCreateDialogView() {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        mName = new EditText(context);
        mName.setSingleLine(true);
        mName.setHint(R.string.preference_baby_name);
        layout.addView(mName);

        mSex = new RadioGroup(context);
        mSex.setOrientation(RadioGroup.HORIZONTAL);
        RadioButton boy = new RadioButton(context);
        boy.setText(R.string.preference_boy);
        RadioButton girl = new RadioButton(context);
        girl.setText(R.string.preference_girl);
        mSex.addView(boy);
        mSex.addView(girl);
        layout.addView(mSex);

        mBirthday = new DatePicker(context);
        mBirthday.setCalendarViewShown(false);
        layout.addView(mBirthday);
        return layout;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        SharedPreferences pref = getSharedPreferences();
        mName.setText(pref.getString(getKey(), ""));
        int sex = pref.getInt(key("baby_sex"), -1);
        if (sex != -1)
            mSex.check(mSex.getChildAt(sex).getId());
        Calendar cal = Calendar.getInstance();
        long birthday = pref.getLong(key("baby_birthday"), 0);
        if (birthday > 0)
            cal.setTimeInMillis(birthday);
        mBirthday.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult)
            return;
        String name = mName.getText().toString().trim();
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(mBirthday.getYear(), mBirthday.getMonth(), mBirthday.getDayOfMonth());
        int checked = mSex.getCheckedRadioButtonId();
        int sex = checked == -1 ? -1 : mSex.indexOfChild(mSex.findViewById(checked));

        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putString(getKey(), name);
        edit.putLong(key("baby_birthday"), cal.getTimeInMillis());
        edit.putInt(key("baby_sex"), sex);
        edit.commit();
        if (name.length() > 0)
            setSummary(String.format("%s  (%s)", name, DateFormat.getDateFormat(getContext()).format(new Date(cal.getTimeInMillis()))));
        else
            setSummary(R.string.preference_baby_summary);
    }
}
