/*
 * Reply body of t_starter.php; the value comes from the JSON key t_starter, not starter as the
 * accessor names suggest.
 */
package me.pelberen.messanger.response;

public class StarterResponse extends BasicResponse {

    private static final long serialVersionUID = 1L;

    private String t_starter;

    public String getStarter() {
        return t_starter;
    }

    public void setStarter(String starter) {
        this.t_starter = starter;
    }
}
