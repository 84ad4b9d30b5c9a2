/*
 * Keeps a fixed table of action kinds, each keyed by a small integer constant and tied to a view
 * id, a string resource and a drawable resource. Icon objects pair one such key with a minute, a
 * volume, a memo and an animation flag, and look up their drawable from the table when built. The
 * static helpers convert between keys, view ids, drawables and strings. Four of them walk the
 * table with get(i) for i from 0 to size-1, so they rely on the keys being exactly 0 to size-1.
 */
package org.galnelia.daneko;

import java.util.LinkedHashMap;

public class Icon {
    /**
     * Key into mResources, one of the constants below.
     */
    public Integer id;
    public int minute;
    public Float volume;
    /**
     * Drawable resource looked up from id when the Icon is built.
     */
    public Integer drawable;
    public String memo;
    /**
     * Set only by the five-argument constructor, and false otherwise.
     */
    public boolean animation;

    /**
     * id must be a key of mResources; otherwise get returns null and reading drawable throws.
     * animation stays false here.
     */
    public Icon(Integer id, int minute, Float volume, String memo) {
        this.id = id;
        this.minute = minute;
        this.volume = volume;
        this.memo = memo;
        drawable = mResources.get(id).drawable;
    }

    /**
     * Same lookup as the four-argument constructor, additionally setting animation.
     */
    public Icon(Integer id, int minute, Float volume, String memo, boolean animation) {
        this.id = id;
        this.minute = minute;
        this.volume = volume;
        this.animation = animation;
        this.memo = memo;
        drawable = mResources.get(id).drawable;
    }

    /**
     * Returns string resources ordered by key, not by insertion. Entry 0 is BABY_FOOD's string
     * because BABY_FOOD is key 0, even though NURSE was inserted first.
     */
    public static Integer[] getStrings() {
        Integer[] list = new Integer[mResources.size()];
        for (int i=0; i<mResources.size(); i++) {
            list[i] = mResources.get(i).string;
        }
        return list;
    }

    /**
     * Returns keys in insertion order, so the first entries are NURSE 9, MILK 7 and BABY_FOOD 0,
     * unlike the key order used by getStrings.
     */
    public static int[] getKeys() {
        int key = 0;
        int[] rank = new int[mResources.size()];
        for (int k : mResources.keySet()) {
            rank[key++] = k;
        }
        return rank;
    }

    /**
     * An unknown key makes get return null, and reading drawable then throws a
     * NullPointerException.
     */
    public static int getDrawable(int key) {
        return mResources.get(key).drawable;
    }

    /**
     * Returns the first key whose drawable matches, or -1 if none does. The scan by key number
     * covers every entry only while the keys are 0 to size-1.
     */
    public static int getKeyFromDrawable(int drawable) {
        for (int i=0; i<mResources.size(); i++) {
            if (mResources.get(i).drawable == drawable)
                return i;
        }
        return -1;
    }

    /**
     * Same scan as getKeyFromDrawable, matching the view id instead.
     */
    public static int getKeyFromId(int id) {
        for (int i=0; i<mResources.size(); i++) {
            if (mResources.get(i).id == id)
                return i;
        }
        return -1;
    }

    public static int size() {
        return mResources.size();
    }

    /**
     * Inverse of getKeyFromId for known keys; an unknown key throws, as in getDrawable.
     */
    public static int getId(int key) {
        return mResources.get(key).id;
    }

    /**
     * The view id, string resource and drawable resource values for one key.
     */
    private static class Resource {
        public int id;
        public int string;
        public int drawable;

        public Resource(int id, int string, int drawable) {
            this.id = id;
            this.string = string;
            this.drawable = drawable;
        }
    }

    /**
     * Returns the string resource for a drawable, or -1 when none matches.
     */
    public static int getStringFromDrawable(int drawable) {
        for (int i=0; i<mResources.size(); i++) {
            Resource r = mResources.get(i);
            if (drawable == r.drawable)
                return r.string;
        }
        return -1;
    }


    /**
     * Keys of mResources. Their values cover 0 to 27 with no gap, which the get(i) loops above
     * need, so a new key must take the next value, 28. Declaration order differs from both value
     * order and insertion order.
     */
    public static final int NURSE               =  9;
    public static final int MILK                =  7;
    public static final int BABY_FOOD           =  0;
    public static final int SNACK               = 14;
    public static final int SLEEP               = 10;
    public static final int WAKE                = 11;
    public static final int WALK                = 12;
    public static final int BATH                =  1;
    public static final int DIAPER              =  3;
    public static final int NORMAL              =  8;
    public static final int LOOSE               =  5;
    public static final int TOILET_TRAINING     = 15;
    public static final int MEDICINE            =  6;
    public static final int FEVER               =  4;
    public static final int CLINIC              =  2;
    public static final int VACCINATION         = 13;
    public static final int FACE_WASHING        = 16;
    public static final int DENTAL_BRUSHING     = 17;
    public static final int CHANGE_CLOTHES      = 18;
    public static final int FRETFUL             = 19;
    public static final int PLAYING_OUTSIDE     = 20;
    public static final int PLAYING_INSIDE      = 22;
    public static final int OUTING              = 21;
    public static final int MISC                = 23;
    public static final int DRINK               = 24;

    public static final int NURSERY_KINDERGARTEN= 25;
    public static final int GO_HOME             = 26;
    public static final int PLAYING_WITH_WATER  = 27;

    /**
     * LinkedHashMapでリソースを定義する.
     * カスタマイズしたい場合にはこの部分を変更すれば良い.
     */
    private static final LinkedHashMap<Integer, Resource> mResources
    = new LinkedHashMap<Integer, Resource>() {
        // The anonymous subclass inherits Serializable from HashMap, so it declares its own
        // serialVersionUID.
        private static final long serialVersionUID = 1L;

        {
            // This initializer runs once, when the static field is created, and fills all 28
            // entries. Insertion order here sets the order getKeys returns; for example,
            // PLAYING_INSIDE (22) goes in before PLAYING_OUTSIDE (20) and OUTING (21).
            put(NURSE, new Resource(R.id.action_nurse, R.string.action_nurse, R.drawable.action_nurse));
            put(MILK, new Resource(R.id.action_milk, R.string.action_milk, R.drawable.action_milk));
            put(BABY_FOOD, new Resource(R.id.action_baby_food, R.string.action_baby_food, R.drawable.action_baby_food));
            put(SNACK, new Resource(R.id.action_snack, R.string.action_snack, R.drawable.action_snack));
            put(SLEEP, new Resource(R.id.action_sleep, R.string.action_sleep, R.drawable.action_sleep));
            put(WAKE,  new Resource(R.id.action_wake, R.string.action_wake, R.drawable.action_wake));
            put(WALK, new Resource(R.id.action_walk, R.string.action_walk, R.drawable.action_walk));
            put(BATH, new Resource(R.id.action_bath, R.string.action_bath, R.drawable.action_bath));
            put(DIAPER, new Resource(R.id.action_diaper, R.string.action_diaper, R.drawable.action_diaper));
            put(NORMAL, new Resource(R.id.action_normal, R.string.action_normal, R.drawable.action_normal));
            put(LOOSE, new Resource(R.id.action_loose, R.string.action_loose, R.drawable.action_loose));
            put(TOILET_TRAINING, new Resource(R.id.action_toilet_training, R.string.action_toilet_training, R.drawable.action_toilet_training));
            put(MEDICINE, new Resource(R.id.action_medicine, R.string.action_medicine, R.drawable.action_medicine));
            put(FEVER, new Resource(R.id.action_fever, R.string.action_fever, R.drawable.action_fever));
            put(CLINIC, new Resource(R.id.action_clinic, R.string.action_clinic, R.drawable.action_clinic));
            put(VACCINATION, new Resource(R.id.action_vaccination, R.string.action_vaccination, R.drawable.action_vaccination));
            put(FACE_WASHING, new Resource(R.id.action_face_washing, R.string.action_face_washing, R.drawable.action_face_washing));
            put(DENTAL_BRUSHING, new Resource(R.id.action_dental_brushing, R.string.action_dental_brushing, R.drawable.action_dental_brushing));
            put(CHANGE_CLOTHES, new Resource(R.id.action_change_of_clothes, R.string.action_change_of_clothes, R.drawable.action_change_of_clothes));
            put(FRETFUL, new Resource(R.id.action_fretful, R.string.action_fretful, R.drawable.action_fretful));
            put(PLAYING_INSIDE, new Resource(R.id.action_playing_inside, R.string.action_playing_inside, R.drawable.action_playing_inside));
            put(PLAYING_OUTSIDE, new Resource(R.id.action_playing_outside, R.string.action_playing_outside, R.drawable.action_playing_outside));
            put(OUTING, new Resource(R.id.action_outing, R.string.action_outing, R.drawable.action_outing));
            put(MISC, new Resource(R.id.action_misc, R.string.action_misc, R.drawable.action_misc));
            put(DRINK, new Resource(R.id.action_drink, R.string.action_drink, R.drawable.action_drink));
            put(NURSERY_KINDERGARTEN, new Resource(R.id.action_nursery_kindergarten, R.string.action_nursery_kindergarten, R.drawable.action_nursery_kindergarten));
            put(GO_HOME, new Resource(R.id.action_go_home, R.string.action_go_home, R.drawable.action_go_home));
            put(PLAYING_WITH_WATER, new Resource(R.id.action_playing_with_water, R.string.action_playing_with_water, R.drawable.action_playing_with_water));
        }
    };
}
