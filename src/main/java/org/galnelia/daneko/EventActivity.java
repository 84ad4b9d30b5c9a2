package org.galnelia.daneko;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Picks the action of an event, with its hour (one of "vhours"), minute, volume and memo. A new
 * event gets "hour" as the row's hour; a change gets hour*100+minute and the old values. The
 * result is the launching intent with the choice put in, so the caller's extras come back too.
 */
public class EventActivity extends ActionBarActivity {
    private ArrayList<Integer> mHours;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandlerImpl)) {
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerImpl(this));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setSubtitle(Title.get(getApplicationContext()));
        bar.setBackgroundDrawable(Title.getBackgroundDrawable(getApplicationContext()));

        Intent it = getIntent();
        boolean change = it.hasExtra("oldTime");
        int time = it.getIntExtra("hour", 0);
        int hour = change ? time / 100 : time;
        Logger.v("--- BEGIN EventActivity#onCreate ---  hour=" + time + "  change=" + change);

        mHours = it.getIntegerArrayListExtra("vhours");
        if (mHours == null) {
            mHours = new ArrayList<Integer>();
            for (int i = 0; i < 24; i++)
                mHours.add(i);
        }
        ArrayList<String> labels = new ArrayList<String>();
        for (int h : mHours)
            labels.add(String.format("%02d:00", h));
        Spinner hours = (Spinner) findViewById(R.id.event_hour);
        hours.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        if (mHours.contains(hour))
            hours.setSelection(mHours.indexOf(hour));

        String[] minutes = new String[60];
        for (int m = 0; m < 60; m++)
            minutes[m] = String.format(":%02d", m);
        Spinner minute = (Spinner) findViewById(R.id.event_minute);
        minute.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, minutes));

        if (change) {
            minute.setSelection(time % 100);
            ((EditText) findViewById(R.id.event_memo)).setText(it.getStringExtra("memo"));
            int oldId = it.getIntExtra("oldId", -1);
            float volume = it.getFloatExtra("oldVolume", 0f);
            if (oldId == R.id.action_vaccination)
                ((Spinner) findViewById(R.id.event_vaccination)).setSelection((int) volume);
            else if (volume > 0)
                ((EditText) findViewById(R.id.event_volume)).setText(Float.toString(volume).replaceAll("\\.0+$", ""));
            findViewById(oldId).setSelected(true);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAction(v.getId());
            }
        };
        for (int key : Icon.getKeys())
            findViewById(Icon.getId(key)).setOnClickListener(listener);
    }

    /**
     * Milk and fever carry the typed value, vaccination the index into vaccination_short, the
     * other actions no volume.
     */
    private void onClickAction(int id) {
        float volume = 0f;
        if (id == R.id.action_vaccination) {
            volume = ((Spinner) findViewById(R.id.event_vaccination)).getSelectedItemPosition();
        } else if (id == R.id.action_milk || id == R.id.action_fever) {
            try {
                volume = Float.parseFloat(((EditText) findViewById(R.id.event_volume)).getText().toString());
            } catch (NumberFormatException e) {
                volume = 0f;
            }
        }
        String memo = ((EditText) findViewById(R.id.event_memo)).getText().toString().trim();

        Intent it = getIntent();
        it.putExtra("id", id);
        it.putExtra("hour", mHours.get(((Spinner) findViewById(R.id.event_hour)).getSelectedItemPosition()));
        it.putExtra("minute", ((Spinner) findViewById(R.id.event_minute)).getSelectedItemPosition());
        it.putExtra("volume", volume);
        it.putExtra("memo", memo.length() > 0 ? memo : null);
        Logger.v("  result  id=" + Integer.toHexString(id) + "  hour=" + it.getIntExtra("hour", -1)
                + "  minute=" + it.getIntExtra("minute", -1) + "  volume=" + volume);
        setResult(RESULT_OK, it);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }
}
