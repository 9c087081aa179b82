/*
 * Downloads an OTA description XML from a URL and condenses it into a JSON object. parseUrl reads
 * the whole response as UTF-8 text and parses it with JDOM. It then walks each Model child of the
 * root and stores the board name, the package count and a list of package version IDs. Any
 * exception is printed and yields null.
 */
package org.eclipse.fenveren.standalone.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ParseOtaxml {

    public static JSONObject parseUrl(String xmlUrl) {
    	JSONObject xmlConfig = new JSONObject();
        try {
            URL url = new URL(xmlUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            // Lines are joined without newlines, which does not affect the markup but runs
            // together text that spanned several lines.
            BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while((line = br.readLine()) != null) {
                sb.append(line);
            }
            System.out.println(sb);
            SAXBuilder saxBuilder = new SAXBuilder();  
            // do not resolve external entities from the downloaded document
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document d = saxBuilder.build(new StringReader(sb.toString()));
            Element root = d.getRootElement();
            // The keys are overwritten on each pass, so with two Model elements the result holds
            // only the second one's values.
            List list =  root.getChildren("Model");
            for (int i = 0; i < list.size(); i++) {
                Element model = (Element)list.get(i);
                String modelID = model.getChildText("ModelID");
                xmlConfig.put("boardname", modelID);
                // Stored as raw text and not checked against the actual number of Package
                // elements.
                String packagenum = model.getChildText("NumberOfOTAPackage");
                xmlConfig.put("pkgnum", packagenum);
                List packageList = model.getChildren("Package");
                List pkgVersions = new ArrayList();
                System.out.print(packageList.size());
                for (int j = 0; j < packageList.size(); j++) {
                    Element pkg = (Element)packageList.get(j);
                    String pkgVersion = pkg.getChildText("VersionID");
                    System.out.print(pkgVersion);
                    // A Package without VersionID adds null here, because getChildText returns
                    // null for a missing child.
                    pkgVersions.add(pkgVersion);
                }
                xmlConfig.put("versions", pkgVersions);
            }
            conn.disconnect();
            return xmlConfig;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception; a document with no Model elements instead returns an
        // empty object.
        return null;
    }
}
