/*
 * Keeps a static list of AppInfo entries and a current selection that starts null.
 */
package app.registry;

import app.model.AppInfo;

import java.util.ArrayList;

public final class AppRegistry {
    public static AppRegistry instance;
    public static final ArrayList<AppInfo> apps = new ArrayList<>();
    public static AppInfo currentApp = null;

    public static AppRegistry getInstance() {
        // The three entries are added only when instance is first created, so later calls return
        // the same object without adding duplicates.
        if (instance == null) {
            instance = new AppRegistry();
            ArrayList<AppInfo> list = apps;
            list.add(new AppInfo(5734, "df", "com.dofun.recorder", 2385));
            list.add(new AppInfo(5734, "fv", "com.fvsm.camera", 2385));
            list.add(new AppInfo(258, "fvg", "com.soldeno.remote.tablet", 4817));
        }

        return instance;
    }
}
