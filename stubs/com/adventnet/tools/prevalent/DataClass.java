/*
 * Replacement for the licence-file reader: the users of a parsed licence file, in file order.
 */
package com.adventnet.tools.prevalent;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataClass {

    final Map<String, User> users = new LinkedHashMap<String, User>();

    public User getUserObject(String name) {
        return users.get(name);
    }
}
