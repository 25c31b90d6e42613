package welletix.com.myselftapeapp.Models;

import java.io.Serializable;

/**
 * The user's account: names, email, email consent and the id of the device that stored it. Stored
 * as Gson JSON by SettingsSingleton and passed whole in Bundles, so every field is Serializable.
 */
public class LoginCredentials implements Serializable {

    private String firstName;
    private String lastName;
    private String email;
    /**
     * 1 yes, 0 no, -1 neither box ticked. Starts null until a box is chosen.
     */
    private Integer isEmailConsent;
    /**
     * Read directly by SplashActivity to compare with this device's id.
     */
    public String deviceId;


    public LoginCredentials() {
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer isEmailConsent() {
        return isEmailConsent;
    }

    public void setIsEmailConsent(Integer emailConsent) {
        isEmailConsent = emailConsent;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
