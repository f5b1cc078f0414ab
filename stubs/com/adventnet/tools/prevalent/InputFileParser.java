/*
 * Replacement for the licence-file reader. It parses a licence file with the JDK's DOM parser, in
 * this project's own plain format:
 *   <License><User name="admin" licenseType="Evaluation" expiryDate="2027-01-31"/></License>
 * It only reads the file: it makes no licence and passes no check.
 */
package com.adventnet.tools.prevalent;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InputFileParser {

    private final DataClass dataClass = new DataClass();

    public InputFileParser(String file) throws Exception {
        NodeList users = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getElementsByTagName("User");
        for (int i = 0; i < users.getLength(); i++) {
            Element user = (Element) users.item(i);
            String expiryDate = user.hasAttribute("expiryDate") ? user.getAttribute("expiryDate") : null;
            dataClass.users.put(user.getAttribute("name"), new User(user.getAttribute("licenseType"), expiryDate));
        }
    }

    public DataClass getDataClass() {
        return dataClass;
    }
}
