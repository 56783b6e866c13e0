/*
 * Abstract observable count holder: setCount stores the value, notifies observers and returns this
 * for chaining.
 */
package com.tordefen.application.models;

import android.view.View;

import java.util.Observable;

public abstract class Slider extends Observable {
    private int count = 0;

    public Slider(View v) {
    }

    public int getCount() {
        return count;
    }

    public Slider setCount(int _count) {
        count = _count;
        setChanged();
        notifyObservers();
        return this;
    }
}
