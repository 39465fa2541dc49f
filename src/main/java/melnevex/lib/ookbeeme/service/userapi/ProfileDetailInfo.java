package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

import melnevex.lib.AppUtils;

/**
 * Profile model. Jackson reads it from the API, and Gson writes and reads it through toJson and
 * the String constructor.
 */
public class ProfileDetailInfo {

    /**
     * Shared mutable instance, so setters called on GUEST change it for every holder. Birth parts
     * of -1 mark that no date is set.
     */
    public static ProfileDetailInfo GUEST = new ProfileDetailInfo("Guest", "", true);

    @JsonProperty("emailAddress")
    private String email;

    @JsonProperty("birthYear")
    private int birthYear;

    @JsonProperty("birthMonth")
    private int birthMonth;

    @JsonProperty("birthDay")
    private int birthDay;

    @JsonProperty("isVerified")
    private boolean verified;

    @JsonProperty("isDevice")
    private boolean device;

    @JsonProperty("profileImageUrl")
    private String profileImageUrl;

    @JsonProperty("registrationDate")
    private String registrationDate;

    @JsonProperty("firstName")
    private String firstName;

    @JsonProperty("lastName")
    private String lastName;

    @JsonProperty("gender")
    private String gender;

    @JsonProperty("dateOfBirth")
    private String dateOfBirth;

    @JsonProperty("mobilePhoneNumber")
    private String mobilePhoneNumber;

    /**
     * Jackson needs the no-argument constructor.
     */
    public ProfileDetailInfo() {
    }

    @Override
    public String toString() {
        return "ProfileDetailInfo{" +
                "mEmailAddress='" + email + '\'' +
                ", mBirthYear=" + birthYear +
                ", mBirthMonth=" + birthMonth +
                ", mBirthDay=" + birthDay +
                ", mIsVerified=" + verified +
                ", mIsDevice=" + device +
                ", mProfileImageUrl='" + profileImageUrl + '\'' +
                ", mRegistrationDate='" + registrationDate + '\'' +
                ", mFirstName='" + firstName + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mGender='" + gender + '\'' +
                ", mDateOfBirth='" + dateOfBirth + '\'' +
                ", mMobilePhoneNumber='" + mobilePhoneNumber + '\'' +
                '}';
    }

    /**
     * Returns the user's email address.
     *
     * @return emailAddress
     */
    public String getEmail() {
        return email == null ? "" : email;
    }

    /**
     * Returns the user's birth year.
     *
     * @return birthYear
     */
    public int getBirthYear() {
        return birthYear;
    }

    /**
     * Returns the user's birth month.
     *
     * @return birthMonth
     */
    public int getBirthMonth() {
        return birthMonth;
    }

    /**
     * Returns the user's birth day.
     *
     * @return birthDay
     */
    public int getBirthDay() {
        return birthDay;
    }

    /**
     * Returns the whether the user's verified
     *
     * @return isVerified
     */
    public boolean isVerified() {
        return verified;
    }

    /**
     * Returns the whether the user's using device
     *
     * @return isDevice
     */
    public boolean isDevice() {
        return device;
    }

    /**
     * Returns the user's profile image.
     *
     * @return profileImageUrl
     */
    public String getProfileImageUrl() {
        return profileImageUrl == null ? "" : profileImageUrl;
    }

    /**
     * set the user's profile image.
     *
     * @param profileImageUrl profile image url
     */
    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    /**
     * Returns the user's registration date.
     *
     * @return mRegistrationDate
     */
    public String getRegistrationDate() {
        return registrationDate == null ? "" : registrationDate;
    }

    /**
     * Returns the user's first name
     *
     * @return firstName
     */
    public String getFirstName() {
        // A missing name becomes "n/a", not an empty string, so with both names missing
        // getFullName gives "n/a  n/a".
        return firstName == null ? "n/a" : firstName;
    }

    /**
     * Returns the user's last name
     *
     * @return lastName
     */
    public String getLastName() {
        return lastName == null ? "n/a" : lastName;
    }

    /**
     * Returns the user's full name
     *
     * @return full name
     */
    public String getFullName() {
        // Joins with two spaces: "Ann" and "Lee" give "Ann  Lee".
        return this.getFirstName() + "  " + this.getLastName();
    }

    /**
     * Returns the user's gender
     *
     * @return gender
     */
    public String getGender() {
        return gender == null ? "" : gender;
    }

    /**
     * Returns the user's date of birth in format yyyy-MM-dd
     *
     * @return date of birth in yyyy-MM-dd
     */
    public String getFormattedDateOfBirth() {
        // Only a value containing "T" is passed through AppUtils.formatStoredDate. Any other value
        // is returned unchanged, so it is yyyy-MM-dd only if it was stored that way.
        if (dateOfBirth == null) {
            return "";
        } else {
            if (dateOfBirth.contains("T")) {
                String datePart = dateOfBirth.split("T")[0];
                // format string to yyyy-MM-dd
                return AppUtils.formatStoredDate(dateOfBirth, "yyyy-MM-dd");
            } else {
                return dateOfBirth;
            }
        }
    }

    /**
     * Returns the user's mobile phone number
     *
     * @return mobile phone number, ex. 0XXXXXXXXX
     */
    public String getMobilePhoneNumber() {
        return mobilePhoneNumber == null ? "" : mobilePhoneNumber;
    }

    public void setDateOfBirth(String date){
        dateOfBirth = date;
    }

    public void setGender(String gender){
        this.gender = gender;
    }

    public void setLastName(String name){
        lastName = name;
    }

    public void setFirstName(String name){
        firstName = name;
    }

    public void setMobilePhoneNumber(String number){
        mobilePhoneNumber = number;
    }

    public String toJson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Copies through the getters, so null strings become "" (or "n/a" for names) and dateOfBirth
     * is reformatted. A round trip is not exact.
     */
    public ProfileDetailInfo(String json){
        Gson gson = new Gson();
        ProfileDetailInfo info = gson.fromJson(json,ProfileDetailInfo.class);

        this.email = info.getEmail();
        this.birthYear = info.getBirthYear();
        this.birthMonth = info.getBirthMonth();
        this.birthDay = info.getBirthDay();
        this.verified = info.isVerified();
        this.device = info.isDevice();
        this.profileImageUrl = info.getProfileImageUrl();
        this.registrationDate = info.getRegistrationDate();
        this.firstName = info.getFirstName();
        this.lastName = info.getLastName();
        this.gender = info.getGender();
        this.dateOfBirth = info.getFormattedDateOfBirth();
        this.mobilePhoneNumber = info.getMobilePhoneNumber();

    }

    /**
     * With isGuest false, every field keeps its default: null strings, 0 ints and false.
     */
    public ProfileDetailInfo(String firstName,String lastName,boolean isGuest){
        if(isGuest){
            this.email = "";
            this.birthYear = -1;
            this.birthMonth = -1;
            this.birthDay = -1;
            this.verified = false;
            this.device = false;
            this.profileImageUrl = "";
            this.registrationDate = "";
            this.firstName = firstName;
            this.lastName = lastName;
            this.gender = "";
            this.dateOfBirth = "";
            this.mobilePhoneNumber = "";
        }
    }

}
