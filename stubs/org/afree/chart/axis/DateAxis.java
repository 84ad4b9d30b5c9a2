// Stand-in for AFreeChart (org.afree), which no registry serves: only what GraphView calls.
package org.afree.chart.axis;

import java.text.DateFormat;
import java.util.Date;

public class DateAxis extends ValueAxis {
    private DateFormat mFormat = DateFormat.getDateInstance();

    public DateAxis(String label) {
        super(label);
    }

    public void setDateFormatOverride(DateFormat format) {
        mFormat = format;
    }

    public String format(long millis) {
        return mFormat.format(new Date(millis));
    }
}
