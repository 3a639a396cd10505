package com.app.ral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: runs the app under Robolectric from Welcome, printing each screen.
 * -Dpref.KEY=VALUE seeds a stored setting (true and false as booleans); -Dseconds=N is how long
 * it runs (60 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("pref.")) {
                String value = System.getProperty(name);
                // The key is the name after "pref.", so -Dpref.token=x seeds token. Only exact
                // true or false become Booleans; numbers stay Strings.
                host.seed(name.substring(5), value.matches("true|false") ? (Object) Boolean.valueOf(value) : value);
            }
        }
        host.start(Welcome.class, null);
        // The condition never holds, so it always runs the whole span: the default 60 gives 60000
        // ms.
        host.runUntil(Long.getLong("seconds", 60) * 1000, () -> false);
        host.close();
    }
}
