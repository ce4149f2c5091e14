/*
 * Reply body of agb.php, carrying one agblink string beside the inherited response fields.
 */
package me.pelberen.messanger.response;

public class AgbResponse extends BasicResponse {

    private static final long serialVersionUID = 1L;

    private String agblink;

    public String getAgblink() {
        return agblink;
    }

    public void setAgblink(String agblink) {
        this.agblink = agblink;
    }

}
