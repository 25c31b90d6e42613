/*
 * Holds the data for one navigation drawer row: a title, an icon resource and three optional
 * counts that NavDrawerListAdapter reads to fill a badge or a ticket-count view. The counts are
 * boxed Integers that start as null, while the title starts empty and the icon starts at zero.
 */
package welletix.com.myselftapeapp.Navigation;

public class NavDrawerItem {
    private String title = "";
    private int icon;
    /**
     * The adapter reads this only for the row at position 7, the projects count only at position 2
     * and the encoded count only at position 3.
     */
    private Integer numberOfTickets;
    private Integer numberOfEncodedSelfTapes;
    private Integer numberOfProjects;

    public NavDrawerItem() {
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public Integer getNumberOfTickets() {
        return numberOfTickets;
    }

    public void setNumberOfTickets(Integer numberOfTickets) {
        this.numberOfTickets = numberOfTickets;
    }

    public Integer getNumberOfEncodedSelfTapes() {
        return numberOfEncodedSelfTapes;
    }

    public void setNumberOfEncodedSelfTapes(Integer numberOfEncodedSelfTapes) {
        this.numberOfEncodedSelfTapes = numberOfEncodedSelfTapes;
    }

    public Integer getNumberOfProjects() {
        return numberOfProjects;
    }

    public void setNumberOfProjects(Integer numberOfProjects) {
        this.numberOfProjects = numberOfProjects;
    }
}
