/*
 * Holds the badge counters of the main menu and their total; each counter is a numeric string
 * keyed by item gid. Every setter skips input that changes nothing. Otherwise it updates the map,
 * recomputes the total and notifies observers.
 */
package com.tordefen.application.models;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Результаты обновления меню бара
 */
public class MainMenu extends Observable {
    private HashMap<String, String> indicators = new HashMap<>();
    private int count;

    private static MainMenu instance;

    public static synchronized MainMenu getInstance() {
        if(instance == null) {
            instance = new MainMenu();
        }
        return instance;
    }

    /**
     * Sums every indicator: {a=2, b=3} gives 5. Each value must parse with Integer.parseInt, or
     * NumberFormatException is thrown.
     */
    private void recalcCount() {
        count = 0;
        for(Map.Entry<String, String> entry : indicators.entrySet()) {
            count += Integer.parseInt(entry.getValue());
        }
    }

    public String getIndicator(String gid) {
        if(indicators.containsKey(gid)) {
            return indicators.get(gid);
        }
        // An unknown gid yields an empty string, not 0.
        return "";
    }

    public void setIndicator(String gid, String count) {
        // Equal strings mean no change, so observers are not notified; 2 and 02 count as
        // different.
        if(indicators.containsKey(gid) && indicators.get(gid).equals(count)) {
            return;
        }
        indicators.put(gid, count);
        recalcCount();

        setChanged();
        notifyObservers();
    }

    public void setIndicators(HashMap<String, String> indicators) {
        if(!isChanged(indicators)) return;

        // Keeps the passed map itself, not a copy.
        this.indicators = indicators;
        recalcCount();

        setChanged();
        notifyObservers();
    }

    public void clearIndicator(String gid) {
        if(!indicators.containsKey(gid)) {
            return;
        }

        indicators.remove(gid);

        recalcCount();

        setChanged();
        notifyObservers();
    }

    public void clearIndicators() {
        if(indicators.size() == 0) return;

        indicators.clear();
        recalcCount();

        setChanged();
        notifyObservers();
    }

    public int getCount() {
        return count;
    }

    private boolean isChanged(HashMap<String, String> newIndicators) {
        // The map counts as changed when the sizes differ, or when any new key is missing or has a
        // different string value. With equal sizes this check covers every key.
        if(indicators.size() != newIndicators.size()) {
            return true;
        } else {
            for(Map.Entry<String, String> entry : newIndicators.entrySet()) {
                String key = entry.getKey();
                if(!indicators.containsKey(key) || !indicators.get(key).equals(entry.getValue())) {
                    return true;
                }
            }
        }

        return false;
    }
}
