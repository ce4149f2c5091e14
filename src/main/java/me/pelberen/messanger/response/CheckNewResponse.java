/*
 * Reply body of checknew.php; the JSON key new_msg fills the field behind getNewMsg, which stays
 * null when that key is absent.
 */
package me.pelberen.messanger.response;

public class CheckNewResponse extends BasicResponse {


    private static final long serialVersionUID = 1L;

    private Integer new_msg;

    public Integer getNewMsg() {
        return new_msg;
    }

    public void setNewMsg(Integer new_msg) {
        this.new_msg = new_msg;
    }

}
