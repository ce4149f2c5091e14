/*
 * Reply body of delmsg.php; its one extra field is read from the JSON key moremsg.
 */
package me.pelberen.messanger.response;

public class DelMsgResponse extends BasicResponse {

    private static final long serialVersionUID = 1L;

    private Integer moremsg;

    public Integer getMoremsg() {
        return moremsg;
    }

    public void setMoremsg(Integer moremsg) {
        this.moremsg = moremsg;
    }

}
