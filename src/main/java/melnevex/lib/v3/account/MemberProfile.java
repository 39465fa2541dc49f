/*
 * Parses a member profile, including loyalty-card points and dates, from JSON with lenient opt
 * reads, and writes it back with toJson using the same keys and date patterns. The constructor
 * fills each field once: missing strings become empty, missing numbers zero and missing booleans
 * false. The registration time uses the device's default time zone, while the card dates use UTC
 * at day precision. toJson formats each date with its matching pattern, so a round trip gives back
 * the same text.
 */
package melnevex.lib.v3.account;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Member profile read from and written back to JSON.
 */
public class MemberProfile {
    private static final String emailKey = "Email";
    private static final String firstNameKey = "FirstName";
    private static final String lastNameKey = "LastName";
    private static final String isTestKey = "IsTest";
    private static final String registerDateKey = "RegisDate";
    private static final String isCardUserKey = "IsThe1CardUser";
    private static final String cardNumberKey = "The1CardNumber";
    private static final String cardRewardPointsKey = "The1CardCurrentRewardPoints";
    private static final String cardLastUpdateKey = "The1CardLastUpdate";
    private static final String cardExpireDateKey = "The1CardPointExpireDate";
    private static final String cardExpiringPointsKey = "The1CardExpiringPoints";
    private String email;
    private String firstName;
    private String lastName;
    private boolean testAccount;
    private Date registerDate;
    private boolean cardUser;
    private String cardNumber;
    private int rewardPoints;
    private Date lastUpdate;
    private Date expireDate;
    private int expiringPoints;


    public MemberProfile(JSONObject jsonData) {
        email = jsonData.optString(emailKey);
        firstName = jsonData.optString(firstNameKey);
        lastName = jsonData.optString(lastNameKey);
        testAccount = jsonData.optBoolean(isTestKey);
        // optString returns an empty string for a missing key, which makes the parse below throw.
        // The exception is only printed, and registerDate stays null.
        String registerDate = jsonData.optString(registerDateKey);

        // No time zone is set, so this pattern reads, and later writes, in the device's default
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        try {
            this.registerDate = sdf.parse(registerDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        cardUser = jsonData.optBoolean(isCardUserKey);
        cardNumber = jsonData.optString(cardNumberKey);
        rewardPoints = jsonData.optInt(cardRewardPointsKey);

        // The two-argument optString returns the fallback only when the key is absent. The
        // equals("null") branch covers a value that comes through as the literal text null,
        // mapping it to the same fallback.
        String cardlastUpdateStr = jsonData.optString(cardLastUpdateKey, "2011/07/01");
        if (cardlastUpdateStr == null) {
            cardlastUpdateStr = "2011/07/01";
        } else if (cardlastUpdateStr.equals("null")) {
            cardlastUpdateStr = "2011/07/01";
        }

        String cardExpireDateStr = jsonData.optString(cardExpireDateKey, "2011/07/01");
        if (cardExpireDateStr == null) {
            cardExpireDateStr = "2011/07/01";
        } else if (cardExpireDateStr.equals("null")) {
            cardExpireDateStr = "2011/07/01";
        }

        SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd");
        // UTC keeps these day-only dates from shifting by the device's zone offset when toJson
        // formats them back.
        format2.setTimeZone(TimeZone.getTimeZone("UTC"));
        // One try covers both parses. If the last-update string fails, expireDate is never
        // attempted and stays null.
        try {
            lastUpdate = format2.parse(cardlastUpdateStr);
            expireDate = format2.parse(cardExpireDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        expiringPoints = jsonData.optInt(cardExpiringPointsKey);

    }

    /**
     * Builds a fresh JSONObject on each call. A JSONException from put is printed, and the partly
     * filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(emailKey, email);
            json.put(firstNameKey, firstName);
            json.put(lastNameKey, lastName);
            json.put(isTestKey, testAccount);

            // Same pattern and default zone as the constructor, so a parsed registration time
            // formats back to the same text.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // registerDate is null when its source text was missing or unparseable, and the key is
            // then left out of the output.
            if (registerDate != null) {
                String dateStr = sdf.format(registerDate);
                json.put(registerDateKey, dateStr);
            }

            json.put(isCardUserKey, cardUser);
            json.put(cardNumberKey, cardNumber);
            json.put(cardRewardPointsKey, rewardPoints);

            // UTC again, matching the constructor, so a date read as a given day formats back to
            // that same day string.
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd");
            sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));

            String lastUpdateStr = sdf2.format(lastUpdate);
            String expireDateStr = sdf2.format(expireDate);

            json.put(cardLastUpdateKey, lastUpdateStr);
            json.put(cardExpireDateKey, expireDateStr);

            json.put(cardExpiringPointsKey, expiringPoints);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public boolean isTest() {
        return testAccount;
    }

    public Date getRegisDate() {
        return registerDate;
    }

    public boolean isCardUser() {
        return cardUser;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public int getRewardPoints() {
        return rewardPoints;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public int getExpiringPoints() {
        return expiringPoints;
    }
}
