/*
 * Builds a registration body from the constructor's values and posts it in one call, returning the
 * server's reply read as UserResultRequest. The plain password is only held in a field until
 * loadDataFromNetwork hashes it.
 */
package melnevex.lib.ookbeeme.service.userapi;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import melnevex.lib.HashUtils;
import melnevex.lib.ookbeeme.service.EtagSpiceRequest;
import melnevex.lib.ookbeeme.service.UserResultRequest;

/**
 * Registers a new account. Like the sign-in requests it never posts the password: it sends
 * sha256Hex(password|lower(userName)), the first round of the sign-in hash, which the server keeps to
 * check later sign-ins.
 */
public class MelnevexRegisterRequest extends EtagSpiceRequest<UserResultRequest> {
    private String userName;
    private String firstName;
    private String lastName;
    private String password;
    private String email;
    private String gender;
    private String appCode;
    private String dateOfBirth;
    private String phoneNumber;

    public MelnevexRegisterRequest(String url, String userName, String firstName, String lastName, String password,
                                   String email, String gender, String appCode, String dateOfBirth, String phoneNumber) {
        super(url, UserResultRequest.class);
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.password = password;
        this.email = email;
        this.gender = gender;
        this.appCode = appCode;
        this.dateOfBirth = dateOfBirth;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public UserResultRequest loadDataFromNetwork() throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("userName", userName);
        body.put("firstName", firstName);
        body.put("lastName", lastName);
        // The hash input is the password, a pipe and the lower-cased user name: password "pw" with
        // user name "Alice" hashes the UTF-8 bytes of "pw|alice", so names differing only in case
        // give the same hash. A null userName throws NullPointerException here, before anything is
        // sent.
        body.put("passwordHash", HashUtils.toHex(MessageDigest.getInstance("SHA-256")
                .digest((password + "|" + userName.toLowerCase()).getBytes("UTF-8"))));
        body.put("email", email);
        body.put("gender", gender);
        body.put("appCode", appCode);
        body.put("dateOfBirth", dateOfBirth);
        // The phone number goes out under the key mobilePhoneNumber, not under the constructor's
        // parameter name.
        body.put("mobilePhoneNumber", phoneNumber);
        return getCustomHeaderRest().postForObject(getUrl(), body, UserResultRequest.class);
    }
}
