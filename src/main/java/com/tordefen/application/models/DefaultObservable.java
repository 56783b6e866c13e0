/*
 * Lazily created, shared Observable for simple subscriptions.
 */
package com.tordefen.application.models;

import java.util.Observable;

/**
 * Общий обсервер для не сложных операций по подписке
 */
public class DefaultObservable extends Observable {
    private static DefaultObservable instance;

    public static synchronized DefaultObservable getInstance() {
        if(instance == null) {
            instance = new DefaultObservable();
        }
        return instance;
    }

    /**
     * java.util.Observable notifies observers only after setChanged, so both calls are needed;
     * observers receive a null argument.
     */
    public void setChanges() {
        setChanged();
        notifyObservers();
    }
}
