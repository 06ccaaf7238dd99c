package fenbetec.uhrart.com.fenbetec;

import android.content.Context;
import android.widget.TextClock;

/**
 * Text clock that the watch faces lay out and draw over their dial.
 */
public class MyTextClock extends TextClock {

    public MyTextClock(Context context) {
        super(context);
    }
}
