/*
 * Holds a process-wide static list of strings, created once with the class.
 */
package app.registry;

import java.util.ArrayList;

public final class AppListHolder {
    public static AppListHolder instance;
    public static final ArrayList<String> items = new ArrayList<>();
}
