/*
 * Holds a process-wide list behind a lazily created singleton. The list is static, so every
 * instance shares it.
 */
package app.media2;

import java.util.ArrayList;
import java.util.List;

public class ListCache<T> {

    public static ArrayList items = new ArrayList();

    public static ListCache instance;

    public static ListCache getInstance() {
        synchronized (ListCache.class) {
            if (instance == null) {
                instance = new ListCache();
            }
        }
        return instance;
    }

    public void setItems(List<T> list) {

        // The contents are replaced in place, so a list already returned by getItems reflects the
        // new items.
        items.clear();

        items.addAll(list);
    }

    public ArrayList<T> getItems() {
        return items;
    }
}
