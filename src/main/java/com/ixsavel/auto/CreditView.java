package com.ixsavel.auto;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/** Редът с надписа за авторите (R.string.credit) в долната част на екраните. */
public class CreditView extends TextView {

    public CreditView(Context c) {
        super(c);
        setText(R.string.credit);
        setTextColor(Glass.MUTED);
        setTextSize(13);
        setGravity(Gravity.CENTER);
    }
}
