/*
 * Checks this host's licenses against a local license service and raises the agent limit to match.
 * A lazily created singleton derives a license ID from the MAC address. verifyWithActiveInfo
 * fetches the license list for that ID over HTTP and checks each entry's authCode by rebuilding it
 * with verifyPnWithActiveInfo. The counts of entries that pass are added up and passed to
 * ClientRegistryAdvImpl. timerVerifyLicense repeats this check on a background thread.
 */
package org.eclipse.fenveren.standalone.utils;

import java.util.HashMap;
import java.util.Map;

import fenveren.server.mqtt.impl.ClientRegistryAdvImpl;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyEnsaasLicense {
    /**
     * Both values are read once at class load and are null if the environment variable is unset.
     */
    public static String PARTNUMBER = System.getenv("pn");
    public static String ADDPARTNUMBER = System.getenv("addpn");
    private String appname = "AppHub";
    private String licenseID = "";
    private String licenseUrl = "http://127.0.0.1:8081";
    private static VerifyEnsaasLicense instance;

    private static final Logger LOG = LoggerFactory
            .getLogger(VerifyEnsaasLicense.class);

    private final String ACTIVEINFO = "NvrfcprMnn7rJEemIEfgAZTqKFrvhqVjIsJSvrqlu5g=";

    /**
     * licenseID stays the empty string if SystemUtil.getMac returns null.
     */
    public VerifyEnsaasLicense() {
        String mac = SystemUtil.getMac();
        if (mac != null) {
            licenseID = DigestUtils.md5Hex(mac);
        }
    }

    public String getLicenseID() {
        return licenseID;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized VerifyEnsaasLicense getInstance() {
        if (instance == null) {
            instance = new VerifyEnsaasLicense();
        }
        return instance;
    }

    public boolean verifyWithActiveInfo() {
        String licenseInfo = getLicenseInfoByAppName();

        System.out.println("licenseInfo:" + licenseInfo);
        if (StringUtils.isBlank(licenseInfo)) {
            LOG.error("get licenseinfo error");
            return false;
        }

        try {
            // Any parse error, missing key or non-numeric count jumps to the catch below, so the
            // agent limit is not updated even if earlier entries passed.
            JSONObject licenseInfoJson = JSONObject.fromObject(licenseInfo);
            JSONArray licenseInfoArray = licenseInfoJson.getJSONArray("resources");

            int maxCount = 0;

            // get all licenseInfo
            for (int i = 0; i < licenseInfoArray.size(); i++) {
                JSONObject licenseObj = JSONObject.fromObject(licenseInfoArray.get(i).toString());
                String pn = licenseObj.getString("pn");
                String count = licenseObj.getString("number");
                String authcode = licenseObj.getString("authCode");
                String expireTimestamp = licenseObj.getString("expireTimestamp");

                if (verifyPnWithActiveInfo(pn, authcode, ACTIVEINFO, count, expireTimestamp)) {
                    // Only verified entries add to the total. For example, passing entries with
                    // numbers 2 and 3 give maxCount 5, and the limit is set to 250.
                    maxCount += Integer.valueOf(count).intValue();
                    VerifyWpLicense.level = 1;
                }
            }
            // If no entry passes, setMaxAgent is not called and the existing limit is kept.
            if (maxCount != 0){
                ClientRegistryAdvImpl.setMaxAgent(maxCount*50);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rebuilds the expected four-part code from the entry fields and licenseID, then compares it
     * with the given code. Each part reads one digit from a fixed position in the matching segment
     * of the given code. That digit is an offset into a 32-character MD5 hex string. A non-digit
     * there throws NumberFormatException, which the caller's catch handles.
     */
    private boolean verifyPnWithActiveInfo(String pn, String authCode, String activeInfo, String number, String expireTimestamp) {
        String[] authCodeArray = authCode.split("-");
        if (authCodeArray.length != 4) {
            LOG.error("authCodeArray length is not 4");
            return false;
        }

        // part one
        String str1 = String.format("%s+%s+%s", pn, number, activeInfo);
        String str1Md5 = DigestUtils.md5Hex(str1);
        String randNum1 = authCodeArray[0].substring(3, 4);

        // With a digit of 5, p1 is MD5 characters 5 to 7 followed by "5". Offsets 0 to 9 stay
        // within the 32 characters.
        String p1 = str1Md5.substring(Integer.valueOf(randNum1).intValue(), Integer.valueOf(randNum1).intValue() + 3);


        p1 = String.format("%s%s", p1, randNum1);

        // part two
        String randNum2 = authCodeArray[1].substring(2, 3);
        String p2 = str1Md5.substring(Integer.valueOf(randNum2).intValue(), Integer.valueOf(randNum2).intValue() + 2);
        // The suffix is (32 - digit) % 10. For example, digit 7 gives 25 % 10 = 5, so p2 is two
        // hex characters, then "7", then "5".
        p2 = String.format("%s%s%s", p2, randNum2, (str1Md5.length() - Integer.valueOf(randNum2).intValue()) % 10);

        // part three
        String str2 = String.format("%s+%s+%s", licenseID, expireTimestamp, activeInfo);
        String str2Md5 = DigestUtils.md5Hex(str2);
        String randNum3 = authCodeArray[2].substring(3, 4);
        String p3 = str2Md5.substring(Integer.valueOf(randNum3).intValue(), Integer.valueOf(randNum3).intValue() + 3);
        p3 = String.format("%s%s", p3, randNum3);

        // part four

        String randNum4 = authCodeArray[3].substring(2, 3);
        String p4 = str2Md5.substring(Integer.valueOf(randNum4).intValue(), Integer.valueOf(randNum4).intValue() + 2);
        p4 = String.format("%s%s%s", p4, randNum4, (str2Md5.length() - Integer.valueOf(randNum4).intValue()) % 10);

        String authcode1 = String.format("%s-%s-%s-%s", p1, p2, p3, p4);
        if (authcode1.equals(authCode)) {
            return true;
        } else {
            System.out.println("authcode:" + authCode + "##verify failed");

            return false;
        }
    }

    /**
     * Starts a thread that never ends. It runs the check, then sleeps 60*60*1000 = 3,600,000 ms.
     * An interrupt during sleep is only printed, and the loop continues.
     */
    public void timerVerifyLicense() {
        try {
            new Thread() {
                @Override
                public void run() {
                    while (true) {
                        verifyWithActiveInfo();
                        long PERIOD_DAY = 60 * 60 * 1000;
                        try {
                            sleep(PERIOD_DAY);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                ;
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET request with no extra headers. Returns null on any exception, which the caller
     * treats as blank.
     */
    private String getLicenseInfoByAppName() {
        try {
            String urlPatch = licenseUrl + "/v1/api/ensaasService/" + appname + "/licenseId/" + licenseID;
            System.out.println("licenseInfourl=" + urlPatch);
            Map<String, String> setHeader = new HashMap<String, String>();
            return HttpUtil.doGet(urlPatch, setHeader);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
