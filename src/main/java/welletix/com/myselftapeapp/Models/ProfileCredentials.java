/*
 * Stores an actor's representation settings: agency and agent names, an agency phone number, a
 * phone number for unrepresented use, and flags for HD recording and representation. Values go in
 * and out through accessors with no checks. The copy constructor duplicates all seven fields, so a
 * caller can edit a copy without touching the source.
 */
package welletix.com.myselftapeapp.Models;

import java.io.Serializable;

public class ProfileCredentials implements Serializable {

    private String agencyName;
    private String agentFirstName;
    private String agentLastName;
    private String agencyPhonenNumber;
    private String unrepresentedPhonenNumber;
    /**
     * Both flags are boxed and stay null until a setter is called.
     */
    private Boolean isHdRecording;
    private Boolean isRepresented;


    public ProfileCredentials() {
    }

    /**
     * Copies references field by field. Strings and Booleans are immutable, so later setter calls
     * on either object do not affect the other. Passing null throws NullPointerException on the
     * first field read.
     */
    public ProfileCredentials(ProfileCredentials profileCredentials) {

        this.agencyName = profileCredentials.agencyName;
        this.agentFirstName = profileCredentials.agentFirstName;
        this.agentLastName = profileCredentials.agentLastName;
        this.agencyPhonenNumber = profileCredentials.agencyPhonenNumber;
        this.unrepresentedPhonenNumber = profileCredentials.unrepresentedPhonenNumber;
        this.isHdRecording = profileCredentials.isHdRecording;
        this.isRepresented = profileCredentials.isRepresented;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public String getAgentFirstName() {
        return agentFirstName;
    }

    public String getAgentLastName() {
        return agentLastName;
    }

    public String getAgencyPhonenNumber() {
        return agencyPhonenNumber;
    }

    /**
     * Unboxes the stored Boolean, so it needs a prior setIsHdRecording call; getIsHdRecording
     * returns the boxed value as stored, null included.
     */
    public boolean isHdRecording() {
        return isHdRecording;
    }

    public void setAgencyName(String agencyName) {
        this.agencyName = agencyName;
    }

    public void setAgentFirstName(String agentFirstName) {
        this.agentFirstName = agentFirstName;
    }

    public void setAgentLastName(String agentLastName) {
        this.agentLastName = agentLastName;
    }

    public void setAgencyPhonenNumber(String agencyPhonenNumber) {
        this.agencyPhonenNumber = agencyPhonenNumber;
    }

    public String getUnrepresentedPhonenNumber() {
        return unrepresentedPhonenNumber;
    }

    public void setUnrepresentedPhonenNumber(String unrepresentedPhonenNumber) {
        this.unrepresentedPhonenNumber = unrepresentedPhonenNumber;
    }

    /**
     * Takes a primitive that is autoboxed, so this setter can never store null, unlike
     * setIsRepresented.
     */
    public void setIsHdRecording(boolean HdRecording) {
        isHdRecording = HdRecording;
    }

    public Boolean getIsHdRecording() {
        return isHdRecording;
    }

    public Boolean getIsRepresented() {
        return isRepresented;
    }

    public void setIsRepresented(Boolean represented) {
        isRepresented = represented;
    }
}
