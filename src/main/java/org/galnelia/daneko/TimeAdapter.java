/*
 * Feeds a ListView with one row per hour, each showing the hour, a set of icon slots and an
 * optional photo. Each Time keeps an hour's icons in a synchronized list, plus a photo path and a
 * cached composed Bitmap. getView reuses or inflates a row, clears recycled icon slots, fills one
 * slot per icon and forwards icon clicks to the hosting MainActivity. When an hour has a photo but
 * no cached bitmap, getView shows the bare frame and starts AsyncUpdatePhotoIconTask. That task
 * crops and scales the photo under the frame in the background and stores the result back on the
 * Time.
 */
package org.galnelia.daneko;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TimeAdapter extends ArrayAdapter<TimeAdapter.Time> {
    /**
     * The same list handed to the superclass; getView reads rows from it by position, and the
     * photo task uses it to cache a composed bitmap on the right Time.
     */
    private List<Time> mItems;
    /**
     * Decoded once in the constructor. Its width and height set the size of every composed photo
     * icon, it is drawn over each photo, and half its size is the pivot of the icon spin.
     */
    private Bitmap mPhotoFrame;
    /**
     * Zero until the first vaccination label is drawn, then that label's original pixel size;
     * vaccination labels are drawn smaller than it and other volume labels are set back to it.
     */
    private float mTextSize;

    public List<Time> getItems() {
        return mItems;
    }

    public static class Time {
        private int mHour;
        /**
         * Icons of this hour. The animated addIcon keeps them ordered by minute, while the plain
         * addIcon only appends.
         */
        private List<Icon> mIcon = Collections.synchronizedList(new ArrayList<Icon>());
        private String mPhoto;
        /**
         * Composed photo icon cached by AsyncUpdatePhotoIconTask; null until a load for the
         * current photo path finishes, after which getView reuses it instead of loading again.
         */
        private Bitmap mBitmap;

        public Time(int hour) {
            mHour = hour;
        }

        public int getHour() {
            return mHour;
        }

        /**
         * Appends without sorting and returns the new count, e.g. 3 after adding to an hour that
         * held two icons.
         */
        public int addIcon(int resource, int minute, float volume, String memo) {
            mIcon.add(new Icon(resource, minute, volume, memo));
            return mIcon.size();
        }

        /**
         * Appends, then sorts by minute. Collections.sort is stable, so icons with equal minutes
         * keep their insertion order. Returns the new count.
         */
        public int addIcon(int resource, int minute, float volume, String memo, boolean animation) {
            mIcon.add(new Icon(resource, minute, volume, memo, animation));
            Collections.sort(mIcon, new Comparator<Icon>() {
                @Override
                public int compare(Icon o1, Icon o2) {
                    return o1.minute - o2.minute;
                }
            });
            return mIcon.size();
        }

        public Icon getIcon(int pos) {
            return mIcon.get(pos);
        }

        public int getIconCount() {
            return mIcon.size();
        }

        public Icon removeIcon(int index) {
            return mIcon.remove(index);
        }

        /**
         * Builds a copy in which only the icon at index replace is swapped for a new one, then
         * installs the copy as a fresh synchronized list. The other icons keep their places, and
         * the list is not re-sorted by minute. An index outside 0..size-1 gives an unchanged copy.
         */
        public void replaceIcon(int replace, int id, int minute, float volume, String memo,
                boolean animation) {
            List<Icon> work = new ArrayList<Icon>();
            for (int i = 0; i < mIcon.size(); i++) {
                if (i == replace) {
                    work.add(new Icon(id, minute, volume, memo, animation));
                }
                else {
                    work.add(mIcon.get(i));
                }
            }
            mIcon = Collections.synchronizedList(work);
        }

        public int iconSize() {
            return mIcon.size();
        }

        public void setPhoto(String photo) {
            mPhoto = photo;
        }

        public String getPhoto() {
            return mPhoto;
        }

        public void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }
    }

    /**
     * Loads one hour's photo off the UI thread. The params are the position (Integer), the file
     * path (String) and the target ImageView, in that order.
     */
    private class AsyncUpdatePhotoIconTask extends AsyncTask<Object, Void, Bitmap> {
        private int mPosition;
        private ImageView mPhoto;

        @Override
        protected Bitmap doInBackground(Object... params) {
            mPosition = (Integer) params[0];
            String path = (String) params[1];
            mPhoto = (ImageView) params[2];
            Logger.v("  loading... [" + mPosition + "]  path=" + path);

            // The output is exactly frame-sized, so the photo is stretched to fill it and the
            // frame drawn last covers its border.
            Bitmap bitmap = Bitmap.createBitmap(mPhotoFrame.getWidth(), mPhotoFrame.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas offScreen = new Canvas(bitmap);

            int layoutWidth = mPhotoFrame.getWidth();
            int layoutHeight = mPhotoFrame.getHeight();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size; an outWidth below 1 means the file could
            // not be decoded, and null is returned.
            options.inJustDecodeBounds = true;
            Bitmap photo = BitmapFactory.decodeFile(path, options);

            if (options.outWidth < 1) {
                Logger.e("  can't read image file  [" + mPosition + "] " + path);
                return null;
            }

            // Picks the largest power of two not above the height ratio, so the decoded height
            // stays at least about the frame height. E.g. a 1000 px high photo and a 120 px frame
            // give rate 8 by integer division: inSampleSize goes 1, 2, 4, 8 and stops because 16 >
            // 8. A rate of 5 gives 4, and a photo shorter than the frame gives rate 0 and no
            // sampling.
            int rate = options.outHeight / layoutHeight;
            options.inSampleSize = 1;
            // Keeps the decoder from adding density scaling, so the bitmap is reduced only by
            // inSampleSize.
            options.inScaled = false;
            while (options.inSampleSize * 2 <= rate)
                options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;

            // After this decode, outWidth and outHeight hold the sampled size, which the crop
            // rectangles below rely on.
            photo = BitmapFactory.decodeFile(path, options);
            if (photo != null && !photo.isRecycled()) {
                // Trims 20 px from both ends of the longer side: left and right for landscape, top
                // and bottom otherwise, squares included. The rest is stretched to the frame, so
                // the aspect ratio is not kept.
                if (options.outWidth > options.outHeight) {
                    offScreen.drawBitmap(
                            photo,
                            new Rect(
                                    // crop left,top
                                    20,
                                    0,
                                    // crop right,bottom
                                    options.outWidth - 20,
                                    options.outHeight),
                            // paste left,top,right,bottom
                            new Rect(0, 0, layoutWidth, layoutHeight), null);
                }
                else {
                    offScreen.drawBitmap(
                            photo,
                            new Rect(
                                    // crop left,top
                                    0,
                                    20,
                                    // crop right,bottom
                                    options.outWidth,
                                    options.outHeight - 20),
                            // paste left,top,right,bottom
                            new Rect(0, 0, layoutWidth, layoutHeight), null);
                }
                // The frame is drawn last so it lies over the photo's edges.
                offScreen.drawBitmap(mPhotoFrame, 0, 0, null);

                // cache bitmap, unless the hour's photo has changed meanwhile
                if (path.equals(mItems.get(mPosition).getPhoto()))
                    mItems.get(mPosition).setBitmap(bitmap);
            }
            Logger.v(
                    "             [" + mPosition + "] " + options.outWidth + "x"
                            + options.outHeight + " -> " + bitmap.getWidth() + "x"
                            + bitmap.getHeight());
            // If the second decode gave no bitmap, the blank frame-sized bitmap is returned and
            // nothing is cached.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Sets the bitmap only if the image view's parent still carries this task's position
            // as its tag. getView retags each row with the position it shows, so a row recycled
            // meanwhile for another hour keeps its own image.
            if (((Integer) ((ViewGroup) mPhoto.getParent()).getTag()) == mPosition) {
                mPhoto.setImageBitmap(bitmap);
            }
        }
    }

    public TimeAdapter(Context context, int textViewResourceId, List<Time> items) {
        super(context, textViewResourceId, items);
        Logger.v("--- BEGIN TimeAdapter ---  items.size=" + items.size());

        mItems = items;
        mPhotoFrame = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.photo_frame);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        {
            ListView listView = (ListView) parent;
            // When row 23 is being built or is the last visible row, the day note next to the list
            // is hidden. Otherwise the day text, the day photo and the note are shown again, but
            // only if the text is non-empty or the photo carries a tag. These three views are
            // looked up in the list's parent.
            if (position == 23 || listView.getLastVisiblePosition() == 23) {
                ((ViewGroup) parent.getParent()).findViewById(R.id.main_day_note).setVisibility(
                        ImageView.INVISIBLE);
            }
            else {
                TextView text = (TextView) ((ViewGroup) parent.getParent())
                        .findViewById(R.id.main_day_text);
                ImageView photo = (ImageView) ((ViewGroup) parent.getParent())
                        .findViewById(R.id.main_day_photo);
                if (text.getText().length() > 0 || photo.getTag() != null) {
                    text.setVisibility(ImageView.VISIBLE);
                    photo.setVisibility(ImageView.VISIBLE);
                    ((ViewGroup) parent.getParent()).findViewById(R.id.main_day_note)
                            .setVisibility(ImageView.VISIBLE);
                }
            }
        }

        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.main_list, null);
        }
        else {
            // A recycled row still shows its previous hour's icons, so each slot's icon, memo mark
            // and two labels are cleared first. Every slot must hold four children in this order:
            // icon, memo mark, volume label, time label.
            ViewGroup iconView = (ViewGroup) view.findViewById(R.id.main_icons);
            for (int i = 0; i < iconView.getChildCount(); i++) {
                ViewGroup layout = (ViewGroup) iconView.getChildAt(i);

                ImageView icon = (ImageView) layout.getChildAt(0);
                icon.setImageBitmap(null);
                icon.destroyDrawingCache();

                ImageView memo = (ImageView) layout.getChildAt(1);
                memo.setVisibility(ImageView.INVISIBLE);
                memo.setTag(null);

                TextView textView = (TextView) layout.getChildAt(2);
                textView.setText(null);
                textView.setBackgroundColor(Color.TRANSPARENT);

                textView = (TextView) layout.getChildAt(3);
                textView.setText(null);
                textView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // Records which position this row now shows; AsyncUpdatePhotoIconTask checks it before
        // setting a photo.
        view.setTag(position);

        final Time item = mItems.get(position);

        TextView timeView = (TextView) view.findViewById(R.id.main_hour);
        timeView.setText(String.format("%02d:00", item.getHour()));

        // icons
        ViewGroup iconView = (ViewGroup) view.findViewById(R.id.main_icons);
        // Hides the second half of the slots, e.g. slots 4 to 7 out of 8. The first half keep
        // their earlier visibility, and the loop below makes one slot visible per icon.
        for (int i = iconView.getChildCount() / 2; i < iconView.getChildCount(); i++) {
            ViewGroup layout = (ViewGroup) iconView.getChildAt(i);
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
        }
        for (int i = 0; i < item.iconSize(); i++) {
            final ViewGroup layout = (ViewGroup) iconView.getChildAt(i);
            // Icons beyond the number of slots are not shown.
            if (layout == null) {
                continue;
            }

            layout.setVisibility(View.VISIBLE);

            ImageView icon = (ImageView) layout.getChildAt(0);
            final Icon entry = item.getIcon(i);

            boolean memo = entry.memo != null;
            // The memo text is stored as the memo mark's tag; on a recycled slot that tag was
            // cleared above.
            if (memo) {
                ImageView memoIcon = (ImageView) layout.getChildAt(1);
                memoIcon.setTag(entry.memo);
            }

            // Spins the icon from 90 to 360 degrees in one second with an overshoot, around a
            // point half the frame's width and height into the icon. The memo mark and both labels
            // stay hidden until the spin ends.
            if (entry.animation) {
                layout.getChildAt(1).setVisibility(ImageView.INVISIBLE);
                layout.getChildAt(2).setVisibility(ImageView.INVISIBLE);
                layout.getChildAt(3).setVisibility(ImageView.INVISIBLE);

                RotateAnimation anim = new RotateAnimation(90.0f,
                        360.0f, mPhotoFrame.getWidth() / 2.0f, mPhotoFrame.getHeight() / 2.0f);
                anim.setDuration(1 * 1000);
                anim.setInterpolator(new OvershootInterpolator());

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (memo) {
                            layout.getChildAt(1).setVisibility(ImageView.VISIBLE);
                        }
                        layout.getChildAt(2).setVisibility(ImageView.VISIBLE);
                        layout.getChildAt(3).setVisibility(ImageView.VISIBLE);
                    }
                });
                icon.startAnimation(anim);
                // Cleared so later redraws of this row show the icon without spinning.
                entry.animation = false;
            }
            else {
                if (memo) {
                    layout.getChildAt(1).setVisibility(ImageView.VISIBLE);
                }
            }

            final int resource = entry.drawable;
            icon.setImageResource(resource);

            icon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Logger.v("--- BEGIN TimeAdapter#onLongClick ---  " + v.getClass().getName());

                    // The drawable resource travels to MainActivity in the view's tag. The context
                    // must be a MainActivity, or this cast fails.
                    v.setTag(resource);
                    ((MainActivity) getContext()).onLongClickIcon(v);

                    return true;
                }
            });
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.v("--- BEGIN TimeAdapter#onClick ---  " + v.getClass().getName()
                            + " position = " + position);

                    v.setTag(resource);
                    ((MainActivity) getContext()).onClickIcon(v, position);
                }
            });

            float volume = entry.volume;
            // For a vaccination, volume holds the index into vaccination_short.
            if (entry.id == Icon.VACCINATION) {
                TextView textView = (TextView) layout.getChildAt(2);
                // The first vaccination label fixes mTextSize from the view's current size.
                // Vaccination labels use 88% of it, e.g. 40 px becomes 35.2 px, and later volume
                // labels are set back to the full size because a recycled label may still carry
                // the smaller one.
                if (mTextSize == 0.0f) {
                    mTextSize = textView.getTextSize();
                }
                String[] vaccination_short = getContext().getResources().getStringArray(
                        R.array.vaccination_short);
                textView.setText(vaccination_short[(int) ((float) entry.volume)]);
                textView.setBackgroundColor(Color.argb(128, 64, 64, 64)); // gray
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize * 0.88f);
            }
            else if (volume > 0) {
                TextView textView = (TextView) layout.getChildAt(2);
                // Under the US locale the float is shown as is, e.g. 2.0. Elsewhere a trailing
                // point and its zeros are dropped, so 2.0 shows as 2 and 2.5 stays 2.5.
                if (Locale.getDefault().equals(Locale.US)) {
                    textView.setText(Float.toString(volume));
                }
                else {
                    textView.setText(Float.toString(volume).replaceAll("\\.0+$", ""));
                }
                textView.setBackgroundColor(Color.argb(128, 64, 64, 64)); // gray
                if (mTextSize > 0.0f) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                }
            }

            // Minute 0 leaves the time label empty; otherwise hour 8 with minute 5 shows 08:05.
            if (entry.minute > 0) {
                TextView textView = (TextView) layout.getChildAt(3);
                textView.setText(String.format("%02d:%02d", item.getHour(), entry.minute));
                textView.setBackgroundColor(Color.argb(95, 255, 255, 255)); // white
            }
        }

        // photo
        ImageView photoIcon = (ImageView) view.findViewById(R.id.main_icons_photo);
        // A cached composed bitmap is reused as is. Without one, the bare frame is shown while the
        // task loads; an hour with no photo gets no image.
        if (item.getPhoto() != null) {
            if (item.getBitmap() != null) {
                Logger.v("  cache hit  [" + position + "] " + item.getPhoto());
                photoIcon.setImageBitmap(item.getBitmap());
            }
            else {
                photoIcon.setImageBitmap(mPhotoFrame);
                photoIcon.setTag(position);
                new AsyncUpdatePhotoIconTask().execute(position, item.getPhoto(), photoIcon);
            }
        }
        else {
            photoIcon.setImageBitmap(null);
        }
        return view;
    }
}
