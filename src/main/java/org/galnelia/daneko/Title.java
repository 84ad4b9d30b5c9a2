/*
 * Derives a title and a background colour for the selected baby from shared preferences, but only
 * when more than one baby is registered. Both methods read baby_selected_index (default 0). The
 * title comes from baby_name_<index>, and the colour from that index together with
 * baby_sex_<index>.
 */
package org.galnelia.daneko;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;

public class Title {
    public static String get(Context context) {
        String title = "";
        Babies babies = new Babies(context);

        if (babies.size() > 1) {
            SharedPreferences pref = context.getApplicationContext().getSharedPreferences(
                    SettingActivity.SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);
            int index = pref.getInt("baby_selected_index", 0);
            title = pref.getString(String.format("baby_name_%d", index), "");
        }
        // Empty when there are fewer than two babies or no name is stored for the selected index.
        return title;
    }

    public static ColorDrawable getBackgroundDrawable(Context context) {
        ColorDrawable background = null;
        Babies babies = new Babies(context);
        if (babies.size() > 1) {
            SharedPreferences pref = context.getApplicationContext().getSharedPreferences(
                    SettingActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE);
            int index = pref.getInt(
                    "baby_selected_index", 0);
            int sex = pref.getInt(String.format("baby_sex_%d",
                    index), -1);

            Logger.v("* index=" + index + "  sex=" + sex);

            // Sex 0 gives blue for index 1 and green for index 2. Any other sex, including the -1
            // default, gives pink for index 1 and yellow for index 2. Index 0 or any other index
            // returns null, as does having fewer than two babies.
            if (sex == 0 && index == 1) {
                background = new ColorDrawable(0xFFCFEEFF); // light blue
            }
            else if (sex == 0 && index == 2) {
                background = new ColorDrawable(0xFFCCFF99); // light green
            }
            else if (index == 1) {
                background = new ColorDrawable(0xFFFFD9FF); // light pink
            }
            else if (index == 2) {
                background = new ColorDrawable(0xFFFFF2A2); // light yellow
            }
        }
        return background;
    }
}
