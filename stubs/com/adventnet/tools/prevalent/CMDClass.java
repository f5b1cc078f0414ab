/*
 * Replacement for the licence-file reader: lists the user names of a licence file in file order.
 */
package com.adventnet.tools.prevalent;

import java.util.Vector;

public class CMDClass {

    public Vector<String> getUserList(String file) throws Exception {
        return new Vector<String>(new InputFileParser(file).getDataClass().users.keySet());
    }
}
